/*
 * A single-screen image painter: the user picks a picture through the system chooser, draws on it
 * with a brush, and saves the result as a PNG in shared storage. onCreate wires every view and
 * builds the PhotoEditor, which the listeners then reach through a nullable field. A color panel
 * keeps four 0–255 SeekBars and a hex text field in step. getColorString turns the bars into an
 * #AARRGGBB string, and the panel's OK button applies it to the brush. Saving runs saveAsBitmap,
 * then savePhoto, then saveImageToStream, and uses a MediaStore insert on Android 10 and later or
 * a plain file below that.
 */
package com.brivazo.instant

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider

import ja.burhanrashid52.photoeditor.OnSaveBitmap
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.PhotoEditorView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class MainActivity : AppCompatActivity() {

    /**
     * onActivityResult matches this request code to know the result came from the image chooser
     * started by choseButton.
     */
    val pickImageRequestCode = 1
    /**
     * Built near the end of onCreate. The sliders reach it through ?., so a change made before it
     * exists is dropped, while the save button's checkNotNull throws instead.
     */
    private var photoEditor: PhotoEditor? = null
    private var photoEditorView: PhotoEditorView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main)
        val choseButton:MaterialButton = findViewById(R.id.choseButton)
        choseButton.setOnClickListener {
            var intent = Intent();
            intent.type = "image/*";
            intent.action = Intent.ACTION_GET_CONTENT;
            startActivityForResult(Intent.createChooser(intent, "Image"), pickImageRequestCode)
        }

        val brushSizeSlider: Slider = findViewById(R.id.slider1)
        // The slider value is passed on unchanged as the brush size, so the slider's range sets
        // the brush size range.
        brushSizeSlider.addOnChangeListener(Slider.OnChangeListener { slider, value, fromUser ->
            photoEditor?.brushSize = value
        })

        val opacitySlider: Slider = findViewById(R.id.slider2)
        // The slider reports a Float and toInt truncates it, so 37.8 becomes opacity 37.
        opacitySlider.addOnChangeListener(Slider.OnChangeListener { slider, value, fromUser ->
            photoEditor?.setOpacity(value.toInt())
        })

        val saveImageBtn: ImageView= findViewById(R.id.saveImage)
        saveImageBtn.setOnClickListener {
            // Throws IllegalStateException if the editor has not been built yet, which ends the
            // click before any permission check.
            val editor = checkNotNull(photoEditor)
            // When the permission is missing on Android 10 or later, the save still goes on,
            // because savePhoto writes through MediaStore there and not to a raw file path.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Log.e("PhotoEditor", "error PERMISSION")
                // Below Android 10 the picture is written as a file, which needs this permission.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Nothing in this class restarts the save after the user grants access, so the
                    // user has to tap save again.
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
                    return@setOnClickListener
                }
            }

// Create folder
            val file = File(Environment.getExternalStorageDirectory().absolutePath + "/BrivaZoInstant")
            file.mkdirs()
            val fileName: String =
                String.format("fileName", System.currentTimeMillis().toString(), "mFilterName")
            val outputFile = File(file, fileName)

            Log.e("PhotoEditor", outputFile.absolutePath)
            // The editor renders the image with its drawing into a Bitmap and hands it to
            // onBitmapReady, where the actual write happens.
            editor.saveAsBitmap(object : OnSaveBitmap {
                override fun onBitmapReady(saveBitmap: Bitmap) {
                    Log.e("PhotoEditor", "Image Saved Successfully")
                    // As an expression, the try yields the saved path. When savePhoto throws,
                    // onFailure shows the error toast and the early return skips the success
                    // toast.
                    val path = try {
                        // On Android 10 and later the folder name becomes a subfolder of Pictures.
                        // Below that it is nested under BrivaZoInstant on the external storage
                        // root.
                        savePhoto(saveBitmap, applicationContext, "BrivaZoInstant")
                    } catch (e: Exception) {
                        onFailure(e)
                        return
                    }
                    Toast.makeText(this@MainActivity.applicationContext, "Save picture $path", Toast.LENGTH_SHORT).show()
                    Log.e("PhotoEditor", "Image Saved Successfully2")
                }

                fun onFailure(exception: Exception) {
                    Log.e("PhotoEditor", "Failed to save Image")
                    Toast.makeText(this@MainActivity.applicationContext, "Save picture error", Toast.LENGTH_SHORT).show()
                }
            })

        }

        photoEditorView = findViewById(R.id.photoEditorView)
        val customFont =  ResourcesCompat.getFont(this, R.font.roboto_thin)
        // The !! requires activity_main to contain photoEditorView. Otherwise this throws before
        // any editor exists.
        photoEditor =
            PhotoEditor.Builder(this, photoEditorView!!)
                .setPinchTextScalable(true) // set flag to make text scalable when pinch
                .setDefaultTextTypeface(customFont)
                .build()
        // Drawing mode is switched on at once, so touches on the loaded picture paint without any
        // further step.
        photoEditor?.setBrushDrawingMode(true)
        photoEditor?.brushSize = 14f
        // The brush starts opaque red with size 14 and opacity 100. The color panel's OK button is
        // the only place that later changes the color.
        photoEditor?.brushColor = Color.parseColor("#FF0000")
        photoEditor?.setOpacity(100)

//        choice of color part
        val colorPicker: MaterialButton= findViewById(R.id.btnColorPicker)
        // This button and btnColorSelected both only show the panel. The Cancel and OK buttons
        // hide it again.
        colorPicker.setOnClickListener {
            findViewById<RelativeLayout>(R.id.colorSelector).visibility = View.VISIBLE
        }
        findViewById<View>(R.id.btnColorSelected).setOnClickListener {
            findViewById<RelativeLayout>(R.id.colorSelector).visibility = View.VISIBLE
        }

        // on color string changed listener
        findViewById<EditText>(R.id.strColor).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(
                charSequence: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable) {
                val colorStr: String = editable.toString()
                // Any character that is not a hex digit stops parsing. Empty text passes this test
                // but then matches neither length, so the sliders keep their values.
                if (!colorStr.all { Character.digit(it, 16) >= 0 }) return
                // Six digits are read as RRGGBB with full alpha, and eight as AARRGGBB. Any other
                // length, or text that isn't hex, leaves the sliders unchanged, so partial input
                // while typing is ignored.
                if (colorStr.length == 6) {
                    // For example, "1A2B3C" sets A=255, R=26, G=43, B=60.
                    findViewById<SeekBar>(R.id.colorA).progress = 255
                    findViewById<SeekBar>(R.id.colorR).progress = colorStr.substring(0, 2).toInt(16)
                    findViewById<SeekBar>(R.id.colorG).progress = colorStr.substring(2, 4).toInt(16)
                    findViewById<SeekBar>(R.id.colorB).progress = colorStr.substring(4, 6).toInt(16)
                } else if (colorStr.length == 8) {
                    // For example, "801A2B3C" sets A=128 and then R, G, B as in the six-digit
                    // case.
                    findViewById<SeekBar>(R.id.colorA).progress = colorStr.substring(0, 2).toInt(16)
                    findViewById<SeekBar>(R.id.colorR).progress = colorStr.substring(2, 4).toInt(16)
                    findViewById<SeekBar>(R.id.colorG).progress = colorStr.substring(4, 6).toInt(16)
                    findViewById<SeekBar>(R.id.colorB).progress = colorStr.substring(6, 8).toInt(16)
                }
            }
        })

        // on color sliders changed listener
        findViewById<SeekBar>(R.id.colorA).max = 255
        findViewById<SeekBar>(R.id.colorA)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // setText here fires the TextWatcher above, which parses the new eight-digit
                    // text back into the sliders.
                    val colorStr = getColorString()
                    findViewById<EditText>(R.id.strColor).setText(
                        colorStr.replace(
                            "#",
                            ""
                        ).uppercase()
                    )
                    // The preview shows the full ARGB value, so a low alpha makes it look
                    // see-through.
                    findViewById<View>(R.id.btnColorPreview)
                        .setBackgroundColor(Color.parseColor(colorStr))
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        findViewById<SeekBar>(R.id.colorR).max = 255
        findViewById<SeekBar>(R.id.colorR)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Same update as the alpha bar, so changing any one of the four bars refreshes
                    // both the hex field and the preview.
                    val colorStr = getColorString()
                    findViewById<EditText>(R.id.strColor).setText(
                        colorStr.replace(
                            "#",
                            ""
                        ).uppercase()
                    )
                    findViewById<View>(R.id.btnColorPreview)
                        .setBackgroundColor(Color.parseColor(colorStr))
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        findViewById<SeekBar>(R.id.colorG).max = 255
        findViewById<SeekBar>(R.id.colorG)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    val colorStr = getColorString()
                    findViewById<EditText>(R.id.strColor).setText(
                        colorStr.replace(
                            "#",
                            ""
                        ).uppercase()
                    )

                    findViewById<View>(R.id.btnColorPreview)
                        .setBackgroundColor(Color.parseColor(colorStr))
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        findViewById<SeekBar>(R.id.colorB).max = 255
        findViewById<SeekBar>(R.id.colorB)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {

                    val colorStr = getColorString()
                    findViewById<EditText>(R.id.strColor).setText(
                        colorStr.replace(
                            "#",
                            ""
                        ).uppercase()
                    )
                    findViewById<View>(R.id.btnColorPreview)
                        .setBackgroundColor(Color.parseColor(colorStr))
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        // Cancel only hides the panel. The brush color and the slider positions stay as they were,
        // so reopening shows the last edit.
        findViewById<Button>(R.id.colorCancelBtn).setOnClickListener {
            findViewById<RelativeLayout>(R.id.colorSelector).visibility = View.GONE
        }

        // Ok button click listener
        findViewById<Button>(R.id.colorOkBtn).setOnClickListener {
            // OK reads the sliders again and not the text field. The swatch button and the brush
            // color both take this value.
            val colorStr = getColorString()
            findViewById<View>(R.id.btnColorSelected).setBackgroundColor(Color.parseColor(colorStr))
            photoEditor?.brushColor = Color.parseColor(colorStr)
            findViewById<RelativeLayout>(R.id.colorSelector).visibility = View.GONE
        }
    }

    /**
     * Each channel is progress*255/max. onCreate sets every max to 255, so each channel equals its
     * progress. toHexString gives one digit below 16, which is padded to two. For example, A=255,
     * R=10, G=0, B=171 gives "#FF0A00AB", a form Color.parseColor accepts.
     */
    fun getColorString(): String {
        var strA = Integer.toHexString(
            findViewById<SeekBar>(R.id.colorA).progress * 255 / findViewById<SeekBar>(
                R.id.colorA
            ).max
        )
        strA = if (strA.length == 1) {
            "0$strA"
        } else {
            strA
        }
        var strR = Integer.toHexString(
            findViewById<SeekBar>(R.id.colorR).progress * 255 / findViewById<SeekBar>(
                R.id.colorR
            ).max
        )
        strR = if (strR.length == 1) {
            "0$strR"
        } else {
            strR
        }
        var strG = Integer.toHexString(
            findViewById<SeekBar>(R.id.colorG).progress * 255 / findViewById<SeekBar>(
                R.id.colorG
            ).max
        )
        strG = if (strG.length == 1) {
            "0$strG"
        } else {
            strG
        }
        var strB = Integer.toHexString(
            findViewById<SeekBar>(R.id.colorB).progress * 255 / findViewById<SeekBar>(
                R.id.colorB
            ).max
        )
        strB = if (strB.length == 1) {
            "0$strB"
        } else {
            strB
        }
        return "#$strA$strR$strG$strB"
    }

    override protected fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        when (requestCode) {
            pickImageRequestCode ->
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The picked URI is shown as the editor's source image, and the layout
                        // relativeButton is then hidden.
                        photoEditorView?.source?.setImageURI(imageReturnedIntent?.data)
                        findViewById<RelativeLayout>(R.id.relativeButton).visibility = View.GONE
                    } catch (e: IOException) {
                    }
                }
        }
    }

    /**
     * Returns a text form of where the image went, which the caller shows in a toast. Errors from
     * writing the stream reach the caller.
     */
    fun savePhoto(photo: Bitmap, context: Context, folderName: String?): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The MIME type and dates come from contentValues. The relative path places the image
            // under Pictures/<folderName>.
            val values = contentValues()
            values.put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/$folderName"
            )
            // While IS_PENDING is set, other apps do not see the row. It is cleared only after the
            // bytes are written.
            values.put(MediaStore.Images.Media.IS_PENDING, true)
            // RELATIVE_PATH and IS_PENDING are introduced in API 29.
            val uri =
                context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            // If the insert returns null, nothing is written and no row is updated.
            if (uri != null) {
                saveImageToStream(photo, context.contentResolver.openOutputStream(uri))
                values.put(MediaStore.Images.Media.IS_PENDING, false)
                context.contentResolver.update(uri, values, null, null)
            }
            // The result is only the path part of the content URI, not a filesystem path.
            return Uri.parse(uri?.path).toString()
        } else {
            val directory = File(Environment.getExternalStorageDirectory().toString() + "/BrivaZoInstant/" + folderName)
            // getExternalStorageDirectory is deprecated in API 29
            if (!directory.exists()) {
                directory.mkdirs()
            }
            // The name is the current time in milliseconds plus .png, so each later save gets a
            // new file.
            val fileName = System.currentTimeMillis().toString() + ".png"
            val file = File(directory, fileName)
            saveImageToStream(photo, FileOutputStream(file))
            if (file.absolutePath != null) {
                val values = contentValues()
                // Recording the file path in the media store lets gallery apps list the new
                // picture.
                values.put(MediaStore.Images.Media.DATA, file.absolutePath)
                // .DATA is deprecated in API 29
                context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            }

            return file.absolutePath
        }

    }

    /**
     * DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so 5250 ms becomes 5 for
     * DATE_ADDED.
     */
    private fun contentValues(): ContentValues {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        return values
    }

    /**
     * A null stream writes nothing and reports nothing. Errors from compress or close are printed
     * and thrown on, so the caller reports the failure instead of a path.
     */
    private fun saveImageToStream(bitmap: Bitmap, outputStream: OutputStream?) {
        if (outputStream != null) {
            try {
                // PNG is lossless, so the quality value of 100 does not change the output. A false
                // return is turned into an IOException so the caller's failure path runs.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) throw IOException("PNG not written")
                outputStream.close()
            } catch (e: Exception) {
                // The stack trace is printed and the same exception is thrown on unchanged.
                e.printStackTrace()
                throw e
            }
        }
    }
}
