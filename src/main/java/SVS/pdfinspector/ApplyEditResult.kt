/*
 * Applies one element edit to a page through ElementEditor, snapshotting the page beforehand and
 * pushing that snapshot as an undo entry only when the edit reports Applied.
 */
package SVS.pdfinspector

import SVS.pdfinspector.engine.DrawNode
import SVS.pdfinspector.engine.EditRequest
import SVS.pdfinspector.engine.EditResult
import SVS.pdfinspector.engine.ElementEditor
import SVS.pdfinspector.engine.ParsedPage

import com.tom_roush.pdfbox.pdmodel.PDDocument

suspend fun PdfDocumentViewModel.applyEditResult(
    doc: PDDocument,
    pageIndex: Int,
    node: DrawNode,
    request: EditRequest,
    parsedPage: ParsedPage
): EditResult {
    val page = doc.getPage(pageIndex)
    // A missing snapshot falls back to an empty array.
    val stateBefore = ElementEditor.snapshot(page) ?: ByteArray(0)
    val font = resolveSubstitute(doc, node, request)
    val result = ElementEditor.editElement(doc, page, parsedPage.tokens, node, request, font)
    if (result is EditResult.Applied) {
        pushUndo(pageIndex, stateBefore)
        // The embeddedFonts flag is raised only when a substitute font was actually resolved for
        // an applied edit.
        if (font != null) embeddedFonts = true
    }
    return result
}
