/*
 * Reads a picked file fully into memory, writes a copy to working.pdf in the cache directory and
 * loads the PDF from those bytes.
 */
package SVS.pdfinspector

import android.content.Context
import android.net.Uri

import com.tom_roush.pdfbox.pdmodel.PDDocument

import java.io.File

suspend fun loadDocumentFile(context: Context, uri: Uri): Pair<PDDocument, File> {
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IllegalArgumentException("Cannot open the selected file")
    val workingFile = File(context.cacheDir, "working.pdf").also { it.writeBytes(bytes) }
    return PDDocument.load(bytes) to workingFile
}
