package SVS.pdfinspector

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Swallows every pointer event so input never reaches the content underneath.
suspend fun AwaitPointerEventScope.consumePointerEvents(){
    // Never returns; it ends only when the enclosing pointer-input coroutine is cancelled.
    while(true){awaitPointerEvent().changes.forEach{it.consume()}}
}
