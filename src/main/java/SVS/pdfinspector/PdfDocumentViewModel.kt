/*
 * Owns the open document, which exists three ways: a PDFBox PDDocument for parsing and editing, a
 * working file, and a platform PdfRenderer reading that file for bitmaps. Every action runs on a
 * one-thread worker, so actions run strictly in order. A failure only sets state.message. An edit
 * applies the change through the engine helpers, then resyncs the working file and reopens the
 * renderer. The page is then rendered and parsed again and published as a fresh PdfUiState. open
 * must run before anything else, because later actions use doc!!.
 */
package SVS.pdfinspector

import SVS.pdfinspector.engine.*
import SVS.pdfinspector.ui.PageTransform
import android.app.Application
import android.content.*
import android.graphics.*
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.lifecycle.*
import com.tom_roush.fontbox.ttf.TTFParser
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.font.*
import java.io.File
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.sync.*

class EditSnapshot(val pageIndex:Int,val content:ByteArray)

/**
 * bitmap, parsed and transform always describe pageIndex and are replaced together by show().
 * selected is a node of parsed and is cleared on every show.
 */
data class PdfUiState(val fileName:String="",val pageIndex:Int=0,val pageCount:Int=0,val dirty:Boolean=false,val canUndo:Boolean=false,val canRedo:Boolean=false,val bitmap:Bitmap?=null,val parsed:ParsedPage?=null,val transform:PageTransform?=null,val selected:DrawNode?=null,val message:String?=null)

class PdfDocumentViewModel(app:Application):AndroidViewModel(app){
    val state=MutableStateFlow(PdfUiState())
    // Guards pdfRenderer, so a render never overlaps the renderer being closed and replaced in
    // openRenderer.
    val renderMutex=Mutex()
    var pdfRenderer:PdfRenderer?=null
    var embeddedFonts=false
    // Running total of snapshot bytes held in the undo and redo stacks.
    var historyBytes=0
    val fontCatalog=FontCatalog(app)
    private var doc:PDDocument?=null
    private var file:File?=null
    private val undoStack=ArrayDeque<EditSnapshot>()
    private val redoStack=ArrayDeque<EditSnapshot>()
    // Actions run in turn off the main thread.
    private val worker=Dispatchers.IO.limitedParallelism(1)
    // Exceptions never escape; they become state.message as the exception's string. A block that
    // returns early simply ends with no message.
    private fun work(block:suspend()->Unit)=viewModelScope.launch(worker){runCatching{block()}.onFailure{e->state.update{it.copy(message="$e")}}}

    fun open(context:Context,uri:Uri)=work{
        val(loaded,working)=loadDocumentFile(context,uri)
        // The old document is closed only after the new one has loaded, so a failed open leaves
        // the previous document and state untouched.
        doc?.close();doc=loaded;file=working;embeddedFonts=false;historyBytes=0;undoStack.clear();redoStack.clear();openRenderer(working)
        // The whole state is replaced, so dirty, message, selection and the undo flags start fresh
        // before page 0 is shown.
        state.value=PdfUiState(displayName(uri),pageCount=loaded.numberOfPages);show(0)
    }
    // Out-of-range indexes are ignored, so Prev on the first page and Next on the last do nothing.
    fun showPage(index:Int)=work{if(index in 0 until state.value.pageCount)show(index)}
    // dirty keeps its current value unless given. changed() passes true, and canUndo and canRedo
    // are recomputed from the stacks each time.
    private suspend fun show(index:Int,dirty:Boolean=state.value.dirty){
        val(bitmap,parsed,transform)=renderPageResult(doc!!,index)
        state.update{it.copy(pageIndex=index,bitmap=bitmap,parsed=parsed,transform=transform,selected=null,message=null,dirty=dirty,canUndo=undoStack.isNotEmpty(),canRedo=redoStack.isNotEmpty())}
    }
    suspend fun openRenderer(working:File)=renderMutex.withLock{pdfRenderer?.close();pdfRenderer=PdfRenderer(ParcelFileDescriptor.open(working,ParcelFileDescriptor.MODE_READ_ONLY))}
    suspend fun renderPageBitmap(index:Int,w:Int,h:Int):Bitmap?=renderMutex.withLock{
        // The bitmap is erased to white first because PdfRenderer paints no page background. The
        // result is null until a renderer has been opened.
        Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888).apply{eraseColor(Color.WHITE);(pdfRenderer?:return null).openPage(index).use{it.render(this,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)}}
    }
    suspend fun renderRegion(page:Int,left:Float,top:Float,right:Float,bottom:Float,w:Int,h:Int)=doc?.let{d->d.getPage(page).cropBox.let{renderRegionBitmap(d,page,w,it.width,h,it.height,left,top)}}

    fun select(node:DrawNode)=state.update{it.copy(selected=node)}
    // Nothing is copied when there is no selection or the selected node has no text.
    fun copySelectedText(context:Context){context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("text",state.value.selected?.text?:return))}
    fun edit(text:String)=work{
        val s=state.value
        // The state is captured once at the start. No selection means a silent return, and a
        // rejection only shows its reason, leaving the page clean and the history untouched.
        when(val result=applyEditResult(doc!!,s.pageIndex,s.selected?:return@work,EditRequest(text),s.parsed!!)){is EditResult.Applied->changed(s.pageIndex);is EditResult.Rejected->state.update{it.copy(message=result.reason)}}
    }
    fun delete()=work{val s=state.value;deleteSelectedRange(doc!!,s.pageIndex,s.parsed!!,s.selected?:return@work);changed(s.pageIndex)}
    fun undo()=work{undoStack.removeLastOrNull()?.let{step(it,redoStack)}}
    fun redo()=work{redoStack.removeLastOrNull()?.let{step(it,undoStack)}}
    // The entry's bytes leave historyBytes here, and stepHistory gets the opposite stack as its
    // target.
    private suspend fun step(entry:EditSnapshot,to:ArrayDeque<EditSnapshot>){historyBytes-=entry.content.size;stepHistory(doc!!,entry.pageIndex,to,entry);changed(entry.pageIndex)}
    // The file is resynced and the renderer reopened before rendering, so the new bitmap reflects
    // the edited document, and the page is marked dirty.
    private suspend fun changed(index:Int){resyncCacheAndReopen(file!!,doc!!);show(index,true)}
    // dirty is cleared only after saveCopy returns; a failure leaves it set and shows the error.
    fun save(context:Context,uri:Uri)=work{saveCopy(context,uri,doc!!);state.update{it.copy(dirty=false)}}

    // A new edit discards redo, and its bytes leave the total. For example, with 500 bytes of undo
    // and 300 of redo, pushing 400 gives 800+400-300=900.
    fun pushUndo(pageIndex:Int,bytes:ByteArray){undoStack.addLast(EditSnapshot(pageIndex,bytes));historyBytes+=bytes.size-redoStack.sumOf{it.content.size};redoStack.clear()}
    // A page with no content stream is recorded as an empty snapshot.
    fun recordUndo(doc:PDDocument,pageIndex:Int)=pushUndo(pageIndex,ElementEditor.snapshot(doc.getPage(pageIndex))?:ByteArray(0))
    // Embedded whole: PDFBox subsets only the text it writes itself.
    fun resolveSubstitute(doc:PDDocument,node:DrawNode,request:EditRequest):PDFont?=if(runCatching{node.font!!.encode(request.text)}.isSuccess)null else fontCatalog.fonts.firstOrNull()?.inputStream()?.use{PDType0Font.load(doc,it,false)}
}

/**
 * Keeps only the part after the last '/', so a segment such as "primary:Download/a.pdf" gives
 * "a.pdf".
 */
fun displayName(uri:Uri)=uri.lastPathSegment!!.substringAfterLast('/')

class FontCatalog(private val context:Context){
    private val dir=File(context.filesDir,"fonts")
    // Listed from disk on every read, and empty when the directory does not exist yet.
    val fonts get()=dir.listFiles().orEmpty()
    suspend fun importFont(uri:Uri)=withContext(Dispatchers.IO){
        val file=File(dir.apply{mkdirs()},displayName(uri))
        // The copy is kept only if TTFParser can parse it. Anything else is deleted and gives
        // false, and a file with an existing name is overwritten.
        runCatching{file.writeBytes(context.contentResolver.openInputStream(uri)!!.use{it.readBytes()});TTFParser().parse(file).close()}.isSuccess.also{if(!it)file.delete()}
    }
}
