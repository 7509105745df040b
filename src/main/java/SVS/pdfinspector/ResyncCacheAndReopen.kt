/*
 * Writes the document back to the file, fully when embeddedFonts is set and incrementally
 * otherwise, then reopens the renderer on that file.
 */
package SVS.pdfinspector

import android.util.Log

import com.tom_roush.pdfbox.pdmodel.PDDocument

import java.io.File
import java.io.FileOutputStream

suspend fun PdfDocumentViewModel.resyncCacheAndReopen(file: File, doc: PDDocument) {
    try {
        if (embeddedFonts) {
            FileOutputStream(file).use { doc.save(it) }
        } else {
            FileOutputStream(file).use { doc.saveIncremental(it) }
        }
    } catch (e: Throwable) {
        // Any failure above is retried once as a plain full save.
        Log.w("PdfInspector", "incremental save failed, full save", e)
        FileOutputStream(file).use { doc.save(it) }
    }
    // Not reached if the fallback full save also throws, because that exception propagates out.
    openRenderer(file)
}
