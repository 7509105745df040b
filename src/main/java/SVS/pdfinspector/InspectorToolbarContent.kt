/*
 * Renders the inspector toolbar from one captured PdfUiState, with each button either calling the
 * view model, launching the open or save picker, or setting a shared MutableState flag.
 */
package SVS.pdfinspector

import SVS.pdfinspector.ui.FitMode
import SVS.pdfinspector.ui.InspectorToolbar

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class InspectorToolbarContent(private val state:PdfUiState,private val copyText:String,private val viewModel:PdfDocumentViewModel,private val context:Context,private val openLauncher:ManagedActivityResultLauncher<Array<String>,Uri?>,private val saveLauncher:ManagedActivityResultLauncher<String,Uri?>,private val fullscreen:MutableState<Boolean>,private val fitMode:MutableState<FitMode>,private val showSettings:MutableState<Boolean>){
/**
 * Previous and next use the pageIndex held when this object was built, so index 3 asks showPage
 * for 2 or 4; saving suggests the name inspected.pdf.
 */
@Composable operator fun invoke(){InspectorToolbar(state.fileName,fullscreen.value,state.pageIndex,state.pageCount,state.dirty,state.canUndo,state.canRedo,copyText,{viewModel.copySelectedText(context)},{fitMode.value=FitMode.WIDTH},{fitMode.value=FitMode.HEIGHT},{fullscreen.value=!fullscreen.value},{viewModel.showPage(state.pageIndex-1)},{viewModel.showPage(state.pageIndex+1)},{viewModel.undo()},{viewModel.redo()},{pickPdf(openLauncher)},{saveLauncher.launch("inspected.pdf")},{showSettings.value=true})}
}
