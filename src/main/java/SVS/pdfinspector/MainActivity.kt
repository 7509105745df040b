/*
 * Wires the single screen. onCreate initialises PdfBox-Android, fetches PdfDocumentViewModel and
 * builds a Compose tree that re-reads the view model's state on every emission. All document work
 * goes through the view model: pickers feed it URIs, and buttons call its actions. Workspace draws
 * the rendered page with scrolling, double-tap zoom and a red box around the selected node, and
 * puts the element dock over it. Purely visual choices such as fit mode, dock side, dock size and
 * full screen live in composition state, not in the view model.
 */
package SVS.pdfinspector

import SVS.pdfinspector.ui.*
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.*
import androidx.activity.result.contract.ActivityResultContracts.*
import androidx.compose.foundation.*
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.*
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.core.view.*
import androidx.lifecycle.ViewModelProvider
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import kotlinx.coroutines.launch

/**
 * The array is the MIME filter that OpenDocument passes to the system picker, so only PDF
 * documents are offered.
 */
fun pickPdf(launcher:ManagedActivityResultLauncher<Array<String>,Uri?>)=launcher.launch(arrayOf("application/pdf"))

class MainActivity:ComponentActivity(){
    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState)
        // PdfBox-Android must be initialised with a context before it loads its bundled resources
        // such as fonts, so this comes before any document is opened.
        PDFBoxResourceLoader.init(applicationContext)
        // ViewModelProvider returns the same instance across configuration changes, so an open
        // document and its undo history survive activity recreation.
        val viewModel=ViewModelProvider(this)[PdfDocumentViewModel::class.java]
        setContent{MaterialTheme{
            val state by viewModel.state.collectAsState()
            // Both launchers yield null when the user cancels, and ?.let then does nothing.
            val openLauncher=rememberLauncherForActivityResult(OpenDocument()){it?.let{viewModel.open(this,it)}}
            val saveLauncher=rememberLauncherForActivityResult(CreateDocument("application/pdf")){it?.let{viewModel.save(this,it)}}
            // These are held with remember rather than in the view model, so they reset to their
            // defaults when the activity is recreated.
            val fullscreen=remember{mutableStateOf(false)};val fitMode=remember{mutableStateOf(FitMode.NONE)};val showSettings=remember{mutableStateOf(false)}
            val dock=remember{mutableStateOf(Dock.BOTTOM)};val transparent=remember{mutableStateOf(false)};var size by remember{mutableStateOf(240f)}
            // The effect is keyed on fullscreen.value, so it runs again on each toggle and hides
            // or shows the status and navigation bars to match.
            LaunchedEffect(fullscreen.value){WindowCompat.getInsetsController(window,window.decorView).run{val bars=WindowInsetsCompat.Type.systemBars();if(fullscreen.value)hide(bars) else show(bars)}}
            // Both content helpers return composables that are invoked at once; Scaffold's
            // PaddingValues go to the workspace. The dock size is clamped, so with size 590, a +30
            // resize gives 600, not 620.
            Scaffold(topBar={InspectorToolbarContent(state,state.selected?.text?:"",viewModel,this,openLauncher,saveLauncher,fullscreen,fitMode,showSettings)()}){InspectorWorkspaceContent(viewModel,state,size,{size=(size+it).coerceIn(80f,600f)},dock,transparent,fitMode)(it)}
            // A null value means nothing has been imported yet, so no result line shows until the
            // first import finishes.
            val scope=rememberCoroutineScope();var imported by remember{mutableStateOf<Boolean?>(null)}
            val fontLauncher=rememberLauncherForActivityResult(OpenDocument()){it?.let{scope.launch{imported=importFontFromUri(viewModel.fontCatalog,it)}}}
            // The font list is read from the catalog directory on every recomposition, so a newly
            // imported file appears without further bookkeeping.
            if(showSettings.value)AlertDialog({showSettings.value=false},{TextButton({fontLauncher.launch(arrayOf("*/*"))}){Text("Import font")}},text={Column{imported?.let{Text(if(it)"Font imported" else "Not a TrueType font")};viewModel.fontCatalog.fonts.forEach{Text(it.name)}}})
        }}
    }
}

/**
 * Draws the page bitmap and the dock above it. Taps, resizing and edits are passed on to the view
 * model or to the callbacks.
 */
@Composable fun Workspace(viewModel:PdfDocumentViewModel,state:PdfUiState,dock:Dock,transparent:Boolean,sizeDp:Float,onResize:(Float)->Unit,fitMode:FitMode,onFitReset:()->Unit,onToggleDock:()->Unit,onToggleTransparent:()->Unit){
    val density=LocalDensity.current.density
    val scope=rememberCoroutineScope()
    Box(Modifier.fillMaxSize()){
        state.bitmap?.let{bitmap->
            var zoom by remember(bitmap){mutableStateOf<ImageBitmap?>(null)}
            val w=bitmap.width;val h=bitmap.height
            var scroll=Modifier.fillMaxSize()
            // Scrolling is turned off along the axis the image is fitted to; for example, with fit
            // width only vertical scrolling remains.
            if(fitMode!=FitMode.WIDTH)scroll=scroll.horizontalScroll(rememberScrollState())
            if(fitMode!=FitMode.HEIGHT)scroll=scroll.verticalScroll(rememberScrollState())
            // pointerInput is keyed on state, so the gesture handler restarts with each new state
            // and always reads the current page index.
            val fit=when(fitMode){FitMode.WIDTH->Modifier.fillMaxWidth();FitMode.HEIGHT->Modifier.fillMaxHeight();FitMode.NONE->Modifier}.pointerInput(state){detectTapGestures(onDoubleTap={p->
                val at=p*(w/size.width.toFloat());val left=(at.x-w/4f).coerceIn(0f,w/2f);val top=(at.y-h/4f).coerceIn(0f,h/2f)
                if(zoom!=null)zoom=null else scope.launch{zoom=viewModel.renderRegionBitmap(state.pageIndex,Rect(left,top,left+w/2f,top+h/2f),w,h);if(zoom!=null)onFitReset()}
            })}.drawWithContent{drawContent();val box=state.selected?.let{state.transform!!.map(it.bounds)};if(zoom==null&&box!=null)drawRect(Color.Red,box.topLeft*(size.width/w),box.size*(size.width/w),style=Stroke(2.dp.toPx()))}
            // The asImageBitmap wrapper is remembered per bitmap, so it is not rebuilt on every
            // recomposition.
            Box(scroll){Image(zoom?:remember(bitmap){bitmap.asImageBitmap()},"Page",fit)}
        }
        // The drag delta arrives in pixels. It is negated and converted to dp because the dock is
        // anchored at the bottom or end, so dragging up or left grows it: at density 2, a 100 px
        // upward drag becomes onResize(50f).
        InspectorDock(dock,transparent,sizeDp.dp,{onResize(-it/density)},Modifier.align(if(dock==Dock.BOTTOM)Alignment.BottomCenter else Alignment.CenterEnd)){
            var text by remember{mutableStateOf("")}
            // Pointer events are consumed inside the dock, so taps there do not reach the page
            // image beneath it.
            Column(Modifier.fillMaxSize().pointerInput(Unit){awaitPointerEventScope{consumePointerEvents()}}){
                Row{TextButton(onToggleDock){Text("Move dock")};TextButton(onToggleTransparent){Text("See-through")}}
                state.message?.let{Text(it)}
                // The field is not reset when the selection changes, so Apply sends whatever was
                // last typed to the currently selected node.
                Row{OutlinedTextField(text,{text=it},Modifier.weight(1f));TextButton({viewModel.edit(text)}){Text("Apply")};TextButton(viewModel::delete){Text("Delete")}}
                // Each row shows the node's kind and text, for example "text Hello", and tapping a
                // row selects that node for the box, Copy, Apply and Delete.
                LazyColumn{items(state.parsed?.nodes?:emptyList()){node->Text("${node.kind} ${node.text?:""}",Modifier.fillMaxWidth().clickable{viewModel.select(node)}.padding(6.dp))}}
            }
        }
    }
}
