// Stand-ins: PdfRenderer can't run under Robolectric, so its shadows draw with PdfBox-Android. Launch, the start:
// `mvn test -Dtest=Launch [-Dpdf=FILE]` opens FILE through Open and writes target/screen.png.
package SVS.pdfinspector

import android.graphics.*
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.File
import org.junit.Test
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.*

@Implements(PdfRenderer::class) class ShadowPdfRenderer{
    @RealObject lateinit var real:PdfRenderer
    lateinit var doc:PDDocument
    @Implementation fun __constructor__(input:ParcelFileDescriptor){doc=ParcelFileDescriptor.AutoCloseInputStream(input).use{PDDocument.load(it)}}
    @Implementation fun openPage(index:Int)=callConstructor(PdfRenderer.Page::class.java,ClassParameter.from(PdfRenderer::class.java,real),ClassParameter.from(Int::class.java,index))
    @Implementation fun close()=doc.close()
}

@Implements(PdfRenderer.Page::class) class ShadowPdfRendererPage{
    lateinit var doc:PDDocument
    var index=0
    @Implementation fun __constructor__(renderer:PdfRenderer,index:Int){doc=Shadow.extract<ShadowPdfRenderer>(renderer).doc;this.index=index}
    /**
     * The clip and mode arguments are ignored here; Android's PdfRenderer draws only inside a
     * given clip.
     */
    @Implementation fun render(destination:Bitmap,clip:Rect?,transform:Matrix?,mode:Int){
        val box=doc.getPage(index).cropBox;val turned=doc.getPage(index).rotation%180!=0
        val matrix=transform?:Matrix().apply{setScale(destination.width/(if(turned)box.height else box.width),destination.height/(if(turned)box.width else box.height))}
        val scale=matrix.mapRadius(1f)
        Canvas(destination).drawBitmap(PDFRenderer(doc).renderImage(index,scale),Matrix(matrix).apply{preScale(1/scale,1/scale)},null)
    }
    /**
     * Empty here; Android's Page.close releases the page so that another can be opened.
     */
    @Implementation fun close(){}
}

class Launch:Ui(){@Test fun launch(){System.getProperty("pdf")?.let{open(File(it))};File("target/screen.png").outputStream().use{screen().compress(Bitmap.CompressFormat.PNG,100,it)}}}
