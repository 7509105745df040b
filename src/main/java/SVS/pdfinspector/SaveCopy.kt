/*
 * Saves the whole document to a content URI and quietly does nothing if no stream opens.
 */
package SVS.pdfinspector

import android.content.Context
import android.net.Uri

import com.tom_roush.pdfbox.pdmodel.PDDocument

fun PdfDocumentViewModel.saveCopy(context: Context, uri: Uri, doc: PDDocument) {
    context.contentResolver.openOutputStream(uri)?.use { doc.save(it) }
}
