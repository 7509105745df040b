package SVS.pdfinspector

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Null when renderRegion returns null; rect goes as left, top, right, bottom.
 */
suspend fun PdfDocumentViewModel.renderRegionBitmap(page: Int, rect: Rect, w: Int, h: Int): ImageBitmap? =
    renderRegion(page, rect.left, rect.top, rect.right, rect.bottom, w, h)?.asImageBitmap()
