package com.brivazo.instant

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.PhotoEditorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    /** Starts the activity that the manifest's launcher entry names, as Android does. */
    private fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(activityClass, intent).setup().get() as MainActivity
    }

    private fun MainActivity.editor(): PhotoEditor =
        MainActivity::class.java.getDeclaredField("photoEditor").let {
            it.isAccessible = true
            it.get(this) as PhotoEditor
        }

    @Test
    fun startShowsTheScreenWithTheEditorInBrushMode() {
        val activity = launch()
        val types = mapOf(
            R.id.relativeButton to RelativeLayout::class.java,
            R.id.choseButton to MaterialButton::class.java,
            R.id.photoEditorView to PhotoEditorView::class.java,
            R.id.slider1 to Slider::class.java,
            R.id.slider2 to Slider::class.java,
            R.id.btnColorPicker to MaterialButton::class.java,
            R.id.btnColorSelected to View::class.java,
            R.id.saveImage to ImageView::class.java,
            R.id.colorSelector to RelativeLayout::class.java,
            R.id.strColor to EditText::class.java,
            R.id.colorA to SeekBar::class.java,
            R.id.colorR to SeekBar::class.java,
            R.id.colorG to SeekBar::class.java,
            R.id.colorB to SeekBar::class.java,
            R.id.btnColorPreview to View::class.java,
            R.id.colorCancelBtn to Button::class.java,
            R.id.colorOkBtn to Button::class.java,
        )
        for ((id, type) in types) {
            assertTrue(type.isInstance(activity.findViewById<View>(id)))
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.colorSelector).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.relativeButton).visibility)
        val editor = activity.editor()
        assertEquals(true, editor.brushDrawableMode)
        assertEquals(14f, editor.brushSize)
        assertEquals(Color.RED, editor.brushColor)
    }
}
