package SVS.pdfinspector

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.tom_roush.pdfbox.pdmodel.PDDocument

import kotlinx.coroutines.sync.withLock

/**
 * Null when renderRegion returns null; rect goes as left, top, right, bottom.
 */
suspend fun PdfDocumentViewModel.renderRegionBitmap(page: Int, rect: Rect, w: Int, h: Int): ImageBitmap? =
    renderRegion(page, rect.left, rect.top, rect.right, rect.bottom, w, h)?.asImageBitmap()

/**
 * Renders the part of a page starting at (`left`, `top`) at twice the scale
 * of the full page view. Only unrotated pages are handled; for rotated pages,
 * or when no renderer is open, this returns null.
 */
suspend fun PdfDocumentViewModel.renderRegionBitmap(
    doc: PDDocument,
    pageIndex: Int,
    renderedWidthPx: Int,
    pageWidthPt: Float,
    renderedHeightPx: Int,
    pageHeightPt: Float,
    left: Float,
    top: Float
): Bitmap? {
    val page = doc.getPage(pageIndex)
    val rotation = ((page.rotation % 360) + 360) % 360
    if (rotation != 0) return null

    val dpiScale = 2f
    val transform = Matrix()
    // Pixels per point times 2; e.g. 1224 px over 612 pt gives 4.
    transform.setScale(
        renderedWidthPx / pageWidthPt * dpiScale,
        renderedHeightPx / pageHeightPt * dpiScale
    )
    // The translation applies after scaling, so the offset is in output pixels at the page-view
    // scale, without the factor of 2.
    transform.postTranslate(-left * (renderedWidthPx / pageWidthPt), -top * (renderedHeightPx / pageHeightPt))

    // PdfRenderer may have only one page open at a time, so all rendering shares this lock.
    renderMutex.withLock {
        val renderer = pdfRenderer ?: return null
        val result = Bitmap.createBitmap(renderedWidthPx, renderedHeightPx, Bitmap.Config.ARGB_8888)
        // Areas the page does not paint stay white instead of transparent.
        result.eraseColor(Color.WHITE)
        val rendered = renderer.openPage(pageIndex)
        try {
            rendered.render(result, null, transform, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        } finally {
            // The page is closed even if rendering throws, so the next openPage can succeed.
            rendered.close()
        }
        return result
    }
}
