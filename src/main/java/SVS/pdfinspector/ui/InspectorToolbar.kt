/*
 * Builds the wrapping toolbar row and defines the fit and dock enums. PageTransform converts PDF
 * user-space points into the page bitmap's pixels, with y pointing down and the page's rotation
 * taken into account. The workspace uses it to place the selection box.
 */
package SVS.pdfinspector.ui

import android.graphics.RectF
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.*

@OptIn(ExperimentalLayoutApi::class)
@Composable fun InspectorToolbar(fileName:String,fullscreen:Boolean,pageIndex:Int,pageCount:Int,dirty:Boolean,canUndo:Boolean,canRedo:Boolean,copyText:String,onCopy:()->Unit,onFitWidth:()->Unit,onFitHeight:()->Unit,onFullscreen:()->Unit,onPrev:()->Unit,onNext:()->Unit,onUndo:()->Unit,onRedo:()->Unit,onOpen:()->Unit,onSave:()->Unit,onSettings:()->Unit){FlowRow{
    Text(if(dirty)"$fileName *" else fileName)
    if(pageCount>0)Text(" ${pageIndex+1} / $pageCount")
    // Save needs an open document; Prev and Next are always enabled, and the view model ignores
    // out-of-range pages.
    ToolButton("Open",onOpen);ToolButton("Save",onSave,pageCount>0);ToolButton("Prev",onPrev);ToolButton("Next",onNext)
    ToolButton("Undo",onUndo,canUndo);ToolButton("Redo",onRedo,canRedo);ToolButton("Copy",onCopy,copyText.isNotEmpty())
    ToolButton("Fit width",onFitWidth);ToolButton("Fit height",onFitHeight);ToolButton("Full screen",onFullscreen);ToolButton("Settings",onSettings)
}}

@Composable private fun ToolButton(label:String,onClick:()->Unit,enabled:Boolean=true)=TextButton(onClick,enabled=enabled){Text(label)}

enum class FitMode{NONE,WIDTH,HEIGHT}

enum class Dock{BOTTOM,SIDE}

/** Maps PDF user space to page-view bitmap pixels; the page turns clockwise by rotationDegrees. */
data class PageTransform(val cropBoxLlx:Float,val cropBoxLly:Float,val widthPt:Float,val heightPt:Float,val rotationDegrees:Int,val scale:Float){
    fun map(x:Float,y:Float):Offset{
        val u=x-cropBoxLlx;val v=y-cropBoxLly
        // Coordinates are taken relative to the crop box, then turned and flipped. For example, at
        // 0°, (100,700) on a 792-point-high page at scale 2 maps to (200,184).
        return when(rotationDegrees){90->Offset(v,u);180->Offset(widthPt-u,v);270->Offset(heightPt-v,widthPt-u);else->Offset(u,heightPt-v)}*scale
    }
    /**
     * Both corners are mapped, then reordered, because a rotation can swap which corner ends up
     * top-left.
     */
    fun map(r:RectF)=map(r.left,r.top).let{a->map(r.right,r.bottom).let{b->Rect(minOf(a.x,b.x),minOf(a.y,b.y),maxOf(a.x,b.x),maxOf(a.y,b.y))}}
}
