/*
 * Records the page's current content on the given deque, counting its bytes in historyBytes, then
 * swaps in the entry's content.
 */
package SVS.pdfinspector

import SVS.pdfinspector.engine.ElementEditor

import com.tom_roush.pdfbox.pdmodel.PDDocument

import kotlin.collections.ArrayDeque

fun PdfDocumentViewModel.stepHistory(
    doc: PDDocument,
    index: Int,
    to: ArrayDeque<EditSnapshot>,
    entry: EditSnapshot,
) {
    val current = doc.getPage(index)
    // If no snapshot is returned, an empty array is stored, which adds zero to historyBytes.
    val currentBytes = ElementEditor.snapshot(current) ?: ByteArray(0)
    to.addLast(EditSnapshot(index, currentBytes))
    historyBytes += currentBytes.size
    ElementEditor.restore(doc, current, entry.content)
}
