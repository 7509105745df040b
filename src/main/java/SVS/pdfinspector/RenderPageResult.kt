/*
 * Renders one page to a bitmap at twice its crop-box size, parses its content stream and returns
 * both with a PageTransform recording crop box, rotation and scale.
 */
package SVS.pdfinspector

import SVS.pdfinspector.engine.ContentStreamEngine
import SVS.pdfinspector.engine.ParsedPage
import SVS.pdfinspector.ui.PageTransform

import android.graphics.Bitmap

import com.tom_roush.pdfbox.pdmodel.PDDocument

suspend fun PdfDocumentViewModel.renderPageResult(doc: PDDocument, index: Int): Triple<Bitmap?, ParsedPage?, PageTransform?> {
    val page = doc.getPage(index)
    val cropBox = page.cropBox
    // Normalises rotation into 0..359, so -90 becomes 270.
    val rotation = ((page.rotation % 360) + 360) % 360
    val dispW = Math.round(cropBox.width * 2f)
    val dispH = Math.round(cropBox.height * 2f)
    // Quarter turns swap the bitmap sides: a 612x792 crop box at rotation 90 gives a 1584x1224
    // bitmap.
    val bitmapW = if (rotation == 90 || rotation == 270) dispH else dispW
    val bitmapH = if (rotation == 90 || rotation == 270) dispW else dispH

    val bitmap = renderPageBitmap(index, bitmapW, bitmapH)
    val parsed = ContentStreamEngine.parse(page)
    val transform = PageTransform(
        cropBoxLlx = cropBox.lowerLeftX,
        cropBoxLly = cropBox.lowerLeftY,
        widthPt = cropBox.width,
        heightPt = cropBox.height,
        rotationDegrees = rotation,
        scale = 2f
    )
    return Triple(bitmap, parsed, transform)
}
