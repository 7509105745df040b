/*
 * Splits a page's content stream into tokens and runs PDFBox's graphics engine over the same page.
 * Each text-showing operator, painted path and Do becomes a DrawNode with the span of tokens that
 * draws it and its bounds in user space. ElementEditor edits by index into that token list. It
 * rewrites tokens and writes them back as a new Flate-compressed stream, marking the objects an
 * incremental save must write. Node indexes are valid only for the token list they were parsed
 * with, so after any write the page must be parsed again.
 */
package SVS.pdfinspector.engine

import android.graphics.*
import com.tom_roush.pdfbox.contentstream.PDFGraphicsStreamEngine
import com.tom_roush.pdfbox.contentstream.operator.Operator
import com.tom_roush.pdfbox.cos.*
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser
import com.tom_roush.pdfbox.pdfwriter.ContentStreamWriter
import com.tom_roush.pdfbox.pdmodel.*
import com.tom_roush.pdfbox.pdmodel.common.PDStream
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImage
import com.tom_roush.pdfbox.util.Matrix
import com.tom_roush.pdfbox.util.Vector

/** Tokens startIndex..endIndex of [ParsedPage.tokens] draw it; bounds in PDF user space. */
data class DrawNode(val kind:String,val startIndex:Int,val endIndex:Int,val bounds:RectF,val text:String?=null,val fontName:String?=null,val fontSize:Float=0f,val font:PDFont?=null)

class ParsedPage(val tokens:List<Any?>,val nodes:List<DrawNode>)

/** Turns a page's own content stream into DrawNodes: text operators, paths, each Do (not descended into). */
class ContentStreamEngine private constructor(page:PDPage,tokens:List<Any?>):PDFGraphicsStreamEngine(page){
    /**
     * Token positions of the operators, in stream order. The engine reports operators in the same
     * order, so the n-th processOperator call belongs to operatorAt[n].
     */
    private val operatorAt=tokens.indices.filter{tokens[it] is Operator}
    private var seen=0;private var pathStart=-1;private var fontName:String?=null
    private val text=StringBuilder();private val points=ArrayList<PointF>();val nodes=ArrayList<DrawNode>()

    override fun processOperator(operator:Operator,operands:MutableList<COSBase>){
        // A span runs from just after the previous operator through this one, covering its
        // operands. For tokens BT /F1 24 Tf, the Tf call gets start=1 and end=3.
        val end=operatorAt[seen];val start=if(seen==0)0 else operatorAt[seen-1]+1;seen++
        val op=operator.name;val isText=op in "Tj TJ ' \"".split(" ")
        // The resource name is kept so editElement can re-emit the original Tf after a substituted
        // font.
        if(op=="Tf")fontName=(operands.firstOrNull() as? COSName)?.name
        // A path starts at its first m or re and stays open until a painting operator ends it.
        if((op=="m"||op=="re")&&pathStart<0){pathStart=start;points.clear()}
        // Points and text are cleared so a node's bounds and text cover only its own glyphs or
        // XObject.
        if(isText||op=="Do"){points.clear();text.setLength(0)}
        // Do is not passed to super, so the XObject is never run. Its box is the unit square under
        // the current matrix, which is where an image is placed.
        if(op!="Do")super.processOperator(operator,operands) else{add(graphicsState.currentTransformationMatrix,0f,0f,1f,1f);nodes+=DrawNode("xobject",start,end,bounds())}
        // By now super has run the operator and showGlyph has filled text and points.
        if(isText)graphicsState.textState.let{nodes+=DrawNode("text",start,end,bounds(),text.toString(),fontName,it.fontSize,it.font)}
        // The node spans from the path's start to its painter, so "100 20 200 100 re f" becomes
        // one path node. n ends a path without painting it.
        if(op in "S s f F f* B B* b b* n".split(" ")&&pathStart>=0){nodes+=DrawNode("path",pathStart,end,bounds());pathStart=-1}
    }

    // The glyph's box: its advance wide, from descent to about cap height.
    override fun showGlyph(textRenderingMatrix:Matrix,font:PDFont,code:Int,displacement:Vector){text.append(font.toUnicode(code)?:"");add(textRenderingMatrix,0f,-.2f,displacement.x,.8f)}
    /**
     * Adds all four corners mapped through m, so the bounds hold under rotation or skew.
     */
    private fun add(m:Matrix,x0:Float,y0:Float,x1:Float,y1:Float){for(x in listOf(x0,x1))for(y in listOf(y0,y1))points+=m.transformPoint(x,y)}
    /**
     * With no points the bounds are an empty RectF at the origin.
     */
    private fun bounds()=if(points.isEmpty())RectF() else RectF(points.minOf{it.x},points.minOf{it.y},points.maxOf{it.x},points.maxOf{it.y})
    override fun appendRectangle(p0:PointF,p1:PointF,p2:PointF,p3:PointF){points+=listOf(p1,p2,p3,p0)}
    override fun moveTo(x:Float,y:Float){points+=PointF(x,y)}
    override fun lineTo(x:Float,y:Float)=moveTo(x,y)
    /**
     * Control points are included; a Bézier curve lies inside the hull of its control points, so
     * the bounds still enclose it.
     */
    override fun curveTo(x1:Float,y1:Float,x2:Float,y2:Float,x3:Float,y3:Float){moveTo(x1,y1);moveTo(x2,y2);moveTo(x3,y3)}
    override fun getCurrentPoint()=points.lastOrNull()?:PointF()
    /**
     * Painting and clipping record nothing, because only geometry is collected.
     */
    override fun drawImage(pdImage:PDImage){};override fun clip(windingRule:Path.FillType){};override fun closePath(){};override fun endPath(){};override fun strokePath(){}
    override fun fillPath(windingRule:Path.FillType){};override fun fillAndStrokePath(windingRule:Path.FillType){};override fun shadingFill(shadingName:COSName){}

    /**
     * A page without contents yields no tokens and no nodes. Otherwise the stream is tokenised
     * once and the engine is given those same tokens.
     */
    companion object{fun parse(page:PDPage)=(if(page.hasContents())PDFStreamParser(page).apply{parse()}.tokens else emptyList<Any?>()).let{ParsedPage(it,ContentStreamEngine(page,it).apply{processPage(page)}.nodes)}}
}

class EditRequest(val text:String)

sealed class EditResult{object Applied:EditResult();class Rejected(val reason:String):EditResult()}

object ElementEditor{
    /**
     * Returns the page's decoded content bytes, or null when it has none.
     */
    fun snapshot(page:PDPage):ByteArray?=if(page.hasContents())page.contents.use{it.readBytes()} else null
    fun restore(doc:PDDocument,page:PDPage,bytes:ByteArray)=write(doc,page,PDFStreamParser(bytes).apply{parse()}.tokens)

    /** Replaces a text node's text, in [font] with its own Tf when given. */
    fun editElement(doc:PDDocument,page:PDPage,tokens:List<Any?>,node:DrawNode,request:EditRequest,font:PDFont?):EditResult{
        // Rejected for anything but text, or for text whose node has no font when no substitute is
        // given.
        val use=(if(node.kind=="text")font?:node.font else null)?:return EditResult.Rejected("Only text can be edited")
        // An encoding failure, such as Cyrillic in a WinAnsi font, becomes a rejection carrying
        // the exception message.
        val text=try{COSString(use.encode(request.text))}catch(e:Exception){return EditResult.Rejected("${e.message}")}
        val out=tokens.toMutableList()
        // The token before the show operator holds the text. A TJ array becomes a one-string
        // array, which drops its kerning, while Tj and the quote operators take the string itself.
        out[node.endIndex-1]=if(out[node.endIndex-1] is COSArray)COSArray().apply{add(text)} else text
        val tf=Operator.getOperator("Tf");val size=COSFloat(node.fontSize)
        // The restoring Tf goes in after the show operator first, so startIndex still points at
        // the node when the substitute's Tf is inserted. For a node 5..7, the restore lands at 8
        // and the new Tf at 5.
        if(font!=null){out.addAll(node.endIndex+1,listOf(COSName.getPDFName(node.fontName),size,tf));out.addAll(node.startIndex,listOf(page.resources.add(font),size,tf))}
        write(doc,page,out);return EditResult.Applied
    }

    /**
     * Removes tokens start through end inclusive, writes the result and returns it.
     */
    fun deleteRange(doc:PDDocument,page:PDPage,tokens:List<Any?>,start:Int,end:Int)=(tokens.subList(0,start)+tokens.subList(end+1,tokens.size)).also{write(doc,page,it)}

    private fun write(doc:PDDocument,page:PDPage,tokens:List<Any?>){
        val stream=PDStream(doc);stream.createOutputStream(COSName.FLATE_DECODE).use{ContentStreamWriter(it).writeTokens(tokens)};page.setContents(stream)
        // saveIncremental writes only what is marked, along a path from the catalog.
        var node:COSDictionary?=page.cosObject
        // Marks the page and every ancestor up the Parent chain to the page tree root.
        while(node!=null){node.isNeedToBeUpdated=true;node=node.getDictionaryObject(COSName.PARENT) as? COSDictionary}
        // The catalog, the resources (which may hold a new font) and the new stream must be marked
        // too.
        for(d in listOf(doc.documentCatalog.cosObject,page.resources.cosObject,stream.cosObject))d.isNeedToBeUpdated=true
    }
}
