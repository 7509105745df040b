/*
 * Forwards a font URI to the catalog, returning its success flag.
 */
package SVS.pdfinspector

import android.net.Uri

suspend fun importFontFromUri(catalog: FontCatalog, uri: Uri): Boolean {
    return catalog.importFont(uri)
}
