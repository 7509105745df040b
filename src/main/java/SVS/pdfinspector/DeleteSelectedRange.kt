/*
 * Deletes the content-stream tokens a selected node spans, recording undo for the page before the
 * deletion.
 */
package SVS.pdfinspector

import SVS.pdfinspector.engine.DrawNode
import SVS.pdfinspector.engine.ElementEditor
import SVS.pdfinspector.engine.ParsedPage

import com.tom_roush.pdfbox.pdmodel.PDDocument

suspend fun PdfDocumentViewModel.deleteSelectedRange(
    doc: PDDocument,
    pageIndex: Int,
    parsedPage: ParsedPage,
    node: DrawNode
): List<Any?> {
    recordUndo(doc, pageIndex)
    val page = doc.getPage(pageIndex)
    // The node's startIndex and endIndex bound the token range removed.
    return ElementEditor.deleteRange(doc, page, parsedPage.tokens, node.startIndex, node.endIndex)
}
