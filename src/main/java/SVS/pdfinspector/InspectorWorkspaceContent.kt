/*
 * Places the Workspace inside the scaffold's inner padding and turns its callbacks into writes on
 * the shared dock, transparency and fit-mode states, so changes reach every reader of those
 * states.
 */
package SVS.pdfinspector

import SVS.pdfinspector.ui.Dock
import SVS.pdfinspector.ui.FitMode

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class InspectorWorkspaceContent(private val viewModel:PdfDocumentViewModel,private val state:PdfUiState,private val sizeDp:Float,private val onResize:(Float)->Unit,private val dockState:MutableState<Dock>,private val transparent:MutableState<Boolean>,private val fitMode:MutableState<FitMode>){
/**
 * The dock toggle sends BOTTOM to SIDE and any other value to BOTTOM. Toggling transparency also
 * resets fit to NONE, as the plain fit callback does.
 */
@Composable operator fun invoke(inner:PaddingValues){Box(Modifier.fillMaxSize().padding(inner),contentAlignment=Alignment.TopStart){Workspace(viewModel,state,dockState.value,transparent.value,sizeDp,onResize,fitMode.value,{fitMode.value=FitMode.NONE},{dockState.value=if(dockState.value==Dock.BOTTOM)Dock.SIDE else Dock.BOTTOM},{transparent.value=!transparent.value;fitMode.value=FitMode.NONE})}}
}
