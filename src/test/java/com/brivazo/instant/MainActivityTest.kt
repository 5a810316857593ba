/*
 * These Robolectric tests launch the app's launcher activity and drive it through its views.
 * Picking is simulated by answering the chooser request with a content URI whose bytes the shadow
 * content resolver serves. Drawing is simulated with dispatched touch events, and saving with an
 * output stream registered for a MediaStore item URI. The helpers must run in order: launch, then
 * pick, then drag and save, because strokes and saves need a picture in the editor. Saved PNG
 * bytes are decoded back to pixels to check colours, and editor state is read through a private
 * field by reflection.
 */
package com.brivazo.instant

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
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
import org.junit.Assert.assertFalse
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
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * Native graphics mode makes bitmap compression, decoding and canvas drawing produce real pixels,
 * which the pixel assertions depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    /** Starts the activity that the manifest's launcher entry names, as Android does. */
    private fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // The intent is null when the manifest has no launcher entry, so the !! fails the test at
        // this point.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() drives the activity through create, start and resume and makes it visible; the
        // cast throws if the launcher activity is not MainActivity.
        return Robolectric.buildActivity(activityClass, intent).setup().get() as MainActivity
    }

    /**
     * Reads the private field photoEditor by name, so renaming that field makes every caller throw
     * NoSuchFieldException.
     */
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
        // isInstance is false for null, so an id missing from the layout fails here just like a
        // view of the wrong class.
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

    /** Serves a white picture through the content resolver and answers the chooser with it. */
    private fun pick(activity: MainActivity) {
        // The width of 200 is checked later against the loaded drawable's intrinsic width.
        val picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val png = ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://pictures/white.png")
        // The supplier builds a fresh stream on each call, so the activity can open the URI more
        // than once and still read the full PNG.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        activity.findViewById<View>(R.id.choseButton).performClick()
        // This consumes the start recorded by the click; if the click started nothing it is null
        // and the next line fails.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Runs any work the activity posted to the main looper, so the picture is loaded before
        // callers assert.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Drags a finger across the middle of the editor. */
    private fun drag(activity: MainActivity) {
        val view = activity.findViewById<PhotoEditorView>(R.id.photoEditorView)
        val time = SystemClock.uptimeMillis()
        // The stroke runs along the vertical middle; for a 200-pixel-wide view the moves hit x =
        // 20, 30, …, 190, and a view narrower than 30 gets only the down and up events.
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, y, 0))
        for (x in 20..view.width - 10 step 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x.toFloat(), y, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, view.width - 10f, y, 0))
    }

    /** Clicks the save icon and returns the bytes written for the MediaStore item. */
    private fun save(activity: MainActivity): ByteArray {
        val written = ByteArrayOutputStream()
        // If the activity writes to a URI other than item 1, nothing reaches written and the
        // returned array is empty.
        val item = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")
        shadowOf(activity.contentResolver).registerOutputStream(item, written)
        activity.findViewById<View>(R.id.saveImage).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return written.toByteArray()
    }

    /**
     * The pixels come back as ARGB ints in row order, with the stride equal to the width.
     */
    private fun pixels(png: ByteArray): List<Int> {
        val picture = BitmapFactory.decodeByteArray(png, 0, png.size)
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        return pixels.toList()
    }

    @Test
    fun pickingAPictureShowsItAndCancellingChangesNothing() {
        val activity = launch()
        val source = activity.findViewById<PhotoEditorView>(R.id.photoEditorView).source
        val pickArea = activity.findViewById<View>(R.id.relativeButton)
        activity.findViewById<View>(R.id.choseButton).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(activity.pickImageRequestCode, request.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, request.intent.action)
        val content = request.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertEquals("image/*", content.type)

        // A cancelled result with no data must leave the editor empty and the pick area showing.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertNull(source.drawable)
        assertEquals(View.VISIBLE, pickArea.visibility)

        pick(activity)
        // The 200 matches the width of the picture served in pick, which shows that the picked
        // bytes were loaded.
        assertEquals(200, source.drawable.intrinsicWidth)
        assertEquals(View.GONE, pickArea.visibility)
    }

    @Test
    fun aDrawnStrokeIsSavedAsPngThroughMediaStore() {
        val activity = launch()
        pick(activity)
        drag(activity)
        val png = save(activity)

        assertEquals("Save picture /external/images/media/1", ShadowToast.getTextOfLatestToast())
        assertEquals("\u0089PNG", String(png, 0, 4, Charsets.ISO_8859_1))
        val pixels = pixels(png)
        // White proves the picked background was kept; opaque red proves the stroke was drawn with
        // the default brush.
        assertTrue(Color.WHITE in pixels)
        assertTrue(Color.RED in pixels)
    }

    @Test
    fun belowAndroid10SaveWithoutTheStoragePermissionAsksForItAndWritesNothing() {
        val activity = launch()
        pick(activity)
        val sdk = Build.VERSION.SDK_INT
        // Forcing SDK_INT to 28 sends save down the pre-Android-10 path; the finally block
        // restores it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            // An empty array means the registered item got no bytes, and the null toast means no
            // success message was shown.
            assertEquals(0, save(activity).size)
            assertNull(ShadowToast.getTextOfLatestToast())
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun slidersSetBrushSizeAndOpacity() {
        val activity = launch()
        // Setting the value fires the slider's listener at once, so the brush size can be checked
        // without idling.
        activity.findViewById<Slider>(R.id.slider1).value = 30f
        assertEquals(30f, activity.editor().brushSize)

        pick(activity)
        activity.findViewById<Slider>(R.id.slider2).value = 50f
        drag(activity)
        // Half-opaque red over the white picture.
        val pixels = pixels(save(activity))
        // With about half opacity, red over white keeps red at 255 and brings green to roughly 255
        // × 0.5 ≈ 128; the 120..136 range allows for rounding.
        assertTrue(pixels.any { Color.alpha(it) == 255 && Color.red(it) == 255 && Color.green(it) in 120..136 })
        // No pure red pixel should remain, since the translucent stroke is blended with white.
        assertFalse(Color.RED in pixels)
    }

    @Test
    fun colourPanelSetsTheBrushColourOnlyOnOk() {
        val activity = launch()
        val panel = activity.findViewById<View>(R.id.colorSelector)
        val text = activity.findViewById<EditText>(R.id.strColor)
        // The bars are listed in the same A, R, G, B order as the hex text, so each expected list
        // reads as alpha, red, green, blue.
        val bars = listOf(R.id.colorA, R.id.colorR, R.id.colorG, R.id.colorB).map { activity.findViewById<SeekBar>(it) }
        val swatch = activity.findViewById<View>(R.id.btnColorSelected)

        activity.findViewById<View>(R.id.btnColorPicker).performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        // Six hex digits are taken as RGB with full alpha, and the text is rewritten as eight
        // upper-case digits.
        text.setText("00ff00")
        assertEquals(listOf(255, 0, 255, 0), bars.map { it.progress })
        assertEquals("FF00FF00", text.text.toString())
        assertEquals(Color.GREEN, (activity.findViewById<View>(R.id.btnColorPreview).background as ColorDrawable).color)
        // Five digits and the non-hex inputs below leave the bars on the last valid colour.
        text.setText("12345")
        assertEquals(listOf(255, 0, 255, 0), bars.map { it.progress })
        text.setText("zz00ff")
        text.setText("GG00FF00")
        assertEquals(listOf(255, 0, 255, 0), bars.map { it.progress })
        activity.findViewById<View>(R.id.colorCancelBtn).performClick()
        assertEquals(View.GONE, panel.visibility)
        // Cancel discards the green, so the brush keeps its default red.
        assertEquals(Color.RED, activity.editor().brushColor)

        swatch.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        // 0x80 is 128, the alpha bar's expected value.
        text.setText("80FF0000")
        assertEquals(listOf(128, 255, 0, 0), bars.map { it.progress })
        // Moving the blue bar rewrites the text from the bars: 80, FF, 00, FF.
        bars[3].progress = 255
        assertEquals("80FF00FF", text.text.toString())
        activity.findViewById<View>(R.id.colorOkBtn).performClick()
        assertEquals(View.GONE, panel.visibility)
        // 0x80FF00FF is a Long literal above Int.MAX_VALUE; toInt keeps the same 32 bits as a
        // negative Int, which is how Android stores an ARGB colour.
        assertEquals(0x80FF00FF.toInt(), activity.editor().brushColor)
        assertEquals(0x80FF00FF.toInt(), (swatch.background as ColorDrawable).color)
    }
}
