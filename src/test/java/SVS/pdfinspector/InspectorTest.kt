/*
 * Drives the real MainActivity under Robolectric with native graphics. Buttons are pressed through
 * their semantics click actions, and pickers are answered with faked activity results. The Ui base
 * builds the activity and view model, collects every compose root, and captures the screen. It
 * polls until the view model's background worker has published the awaited state. The tests build
 * a two-page PDF and check open, paging, fit modes, full screen, selection, copy, editing, font
 * substitution, undo and redo, saving, zoom and the dock.
 */
package SVS.pdfinspector

import android.content.*
import android.graphics.*
import android.net.Uri
import android.os.*
import android.view.*
import androidx.compose.ui.*
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.tom_roush.pdfbox.pdmodel.*
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*

@RunWith(RobolectricTestRunner::class)@GraphicsMode(GraphicsMode.Mode.NATIVE)@Config(qualifiers="w800dp-h1000dp")
abstract class Ui{
    // Registered before the activity is built, so every compose root, including the dialog's own
    // window, is recorded.
    val roots=ArrayList<ViewRootForTest>().also{ViewRootForTest.onViewCreatedCallback={root->it+=root}}
    val run=Robolectric.buildActivity(MainActivity::class.java).setup()
    val a=run.get()
    val vm=ViewModelProvider(a)[PdfDocumentViewModel::class.java]
    val s get()=vm.state.value
    // Compose's dispatcher and the fonts outlive the test.
    @After fun close(){vm.fontCatalog.fonts.forEach{it.delete()};run.destroy();idle()}
    // Advances the main looper in eight 20 ms steps, so posted coroutines and recompositions get
    // to run.
    fun idle()=repeat(8){shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))}
    // Polls up to 500 times, waiting at least 20 ms each time for the IO worker, and fails the
    // test if the condition never holds.
    fun until(done:()->Boolean){repeat(500){idle();if(done())return idle();Thread.sleep(20)};fail()}
    fun open(f:File){press("Open");answer(f);until{s.bitmap!=null}}
    // -1 is RESULT_OK; the result goes to whichever picker activity was launched last.
    fun answer(f:File)=shadowOf(a).run{receiveResult(nextStartedActivityForResult.intent,-1,Intent().setData(Uri.fromFile(f)))}
    fun screen()=a.window.decorView.let{v->Bitmap.createBitmap(v.width,v.height,Bitmap.Config.ARGB_8888).also{v.draw(Canvas(it))}}
    // Layout is forced first so the semantics are current, and the merged tree puts a button's
    // text in its own node.
    @OptIn(ExperimentalComposeUiApi::class) fun nodes()=roots.filter{it.view.isAttachedToWindow}.flatMap{it.measureAndLayoutForTest();it.semanticsOwner.getAllSemanticsNodes(true)}
    // Matches the bracketed text in the node config's string form, so the label must be the whole
    // text, for example " 1 / 2".
    fun node(label:String):SemanticsNode{var found:SemanticsNode?=null;until{found=nodes().firstOrNull{"[$label]" in "${it.config}"};found!=null};return found!!}
    // Pressing a disabled control fails the check rather than being silently ignored.
    fun press(label:String){node(label).config.run{check(SemanticsProperties.Disabled !in this);get(SemanticsActions.OnClick).action!!()};idle()}
}

class InspectorTest:Ui(){
    fun file(name:String)=File(a.cacheDir,name)
    fun pdf(rotation:Int=0)=file("test.pdf").also{f->PDDocument().use{d->for(t in listOf("Hello","Two")){val p=PDPage();p.rotation=rotation;d.addPage(p)
        // Each page shows its word in 24-point Helvetica at (100,700) and has a filled rectangle.
        // PDPage defaults to 612×792 points.
        PDPageContentStream(d,p).use{it.beginText();it.setFont(PDType1Font.HELVETICA,24f);it.newLineAtOffset(100f,700f);it.showText(t);it.endText();it.addRect(100f,20f,200f,100f);it.fill()}};d.save(f)}}
    fun texts()=s.parsed!!.nodes.mapNotNull{it.text}
    /**
     * Saves to saved.pdf, waits until dirty is cleared, then returns the first page's text.
     */
    fun saved()=file("saved.pdf").also{press("Save");answer(it);until{!s.dirty}}.let{f->PDDocument.load(f).use{PDFTextStripper().apply{endPage=1}.getText(it).trim()}}
    fun edit(text:String){press("text Hello");nodes().first{SemanticsProperties.EditableText in it.config}.config[SemanticsActions.SetText].action!!(AnnotatedString(text));press("Apply")}
    var time=0L
    /**
     * Action codes are 0 down, 1 up and 2 move. Events are spaced 60 ms apart on a shared clock;
     * the first y is pressed and the last released.
     */
    fun touch(x:Float,vararg ys:Float)=ys.forEachIndexed{i,y->a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0,60*time++,if(i==0)0 else if(i==ys.lastIndex)1 else 2,x,y,0));idle()}
    fun doubleTap(x:Float,y:Float)=repeat(2){touch(x,y,y)}
    fun bars()=a.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars())

    @Test fun startOpenAndPageArrows(){
        listOf("Save","Undo","Redo","Copy","Fit width","Fit height","Full screen","Settings","Move dock").forEach{node(it)}
        // Prev on page 1 changes nothing. The second Next is out of range, so after a pause the
        // label still reads " 2 / 2".
        open(pdf());node("test.pdf");node(" 1 / 2");press("Prev");press("Next");until{texts()==listOf("Two")};press("Next");Thread.sleep(200);node(" 2 / 2")
    }

    /**
     * The 90° page's bitmap is 792 points × 2 = 1584 pixels wide, because width and height swap.
     */
    @Test fun pageViewSwapsSidesOnQuarterTurns(){open(pdf(90));assertEquals(1584 to 90,s.bitmap!!.width to s.transform!!.rotationDegrees)}

    @Test fun fitWidthFitHeightAndFullScreen(){
        // Fit width fills the 800-wide window. The page is taller than wide, so fit height leaves
        // it narrower.
        open(pdf());press("Fit width");assertEquals(800,node("Page").size.width);press("Fit height");assertTrue(node("Page").size.width<800)
        press("Full screen");assertFalse(bars());press("Full screen");assertTrue(bars())
    }

    @Test fun selectCopyEditAndSaveACopy(){
        // A red pixel anywhere on screen shows the selection box was drawn.
        open(pdf());press("text Hello");assertTrue(Color.RED in screen().let{IntArray(it.width*it.height).apply{it.getPixels(this,0,it.width,0,0,it.width,it.height)}});press("Copy");assertEquals("Hello",a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // The renderer must be a new instance after the edit, and the title gains " *".
        val renderer=vm.pdfRenderer;edit("World");until{texts()==listOf("World")};node("test.pdf *");assertNotSame(renderer,vm.pdfRenderer);assertEquals("World",saved())
    }

    @Test fun deleteUndoRedo(){
        open(pdf());press("text Hello");press("Delete");until{texts().isEmpty()};assertEquals("",saved())
        // A new edit after Undo must clear the redo stack.
        press("Undo");until{s.canRedo};press("Redo");until{!s.canRedo&&texts().isEmpty()};press("Undo");until{s.canRedo};edit("World");until{!s.canRedo}
    }

    @Test fun rejectedEditAndNothingToUndoLeaveThePage(){
        // Helvetica cannot encode "Ж", so the edit is rejected. Undo with an empty stack is a
        // no-op, so the page stays unchanged, clean and without history.
        open(pdf());edit("Ж");until{s.message!=null};vm.undo();Thread.sleep(200);idle();assertEquals(listOf("Hello"),texts());assertFalse(s.canUndo||s.dirty)
    }

    @Test fun importedFontServesTextThePageFontCannotShow(){
        open(pdf());press("Settings");press("Import font");answer(file("notes.txt").apply{writeText("no font")});node("Not a TrueType font")
        // The non-font file is rejected; LiberationSans from PdfBox-Android's assets is accepted
        // and then serves the Cyrillic edit.
        press("Import font");answer(file("Liberation.ttf").apply{writeBytes(a.assets.open("com/tom_roush/pdfbox/resources/ttf/LiberationSans-Regular.ttf").readBytes())})
        node("Liberation.ttf");edit("Жук");until{texts()==listOf("Жук")};assertEquals("Жук",saved())
    }

    @Test fun doubleTapZoomsAndGoesBack(){
        // 1224 is the 612-point page width at 2 pixels per point; the zoomed image shows at that
        // pixel width.
        open(pdf());val page=screen();press("Fit width");doubleTap(150f,220f);until{node("Page").size.width==1224&&!page.sameAs(screen())};doubleTap(150f,220f);until{page.sameAs(screen())}
    }

    @Test fun dockSwallowsTapsResizesSeesThroughAndMoves(){
        // y=965 lies inside the bottom dock, so the double tap must leave the page unchanged.
        open(pdf());val page=screen();doubleTap(250f,965f);Thread.sleep(300);idle();assertTrue(page.sameAs(screen()))
        // Dragging 150 px upward from just above the dock's top edge must raise that edge by more
        // than 100.
        val top=node("Move dock").boundsInWindow.top;touch(400f,top-18,top-68,top-118,top-168,top-168);assertTrue(node("Move dock").boundsInWindow.top<top-100)
        press("Fit width");press("See-through");assertEquals(1224,node("Page").size.width);press("Move dock");assertTrue(node("Move dock").boundsInWindow.left>400)
    }
}
