/*
 * Runs one camera capture into a new cache file and returns a content Uri for it. onCreate creates
 * the file and launches the capture only on a first start. onSaveInstanceState stores the file
 * path so that a recreated instance reuses the same file. The result callback then answers
 * RESULT_OK with a Uri the caller may read, or deletes the file and answers RESULT_CANCELED, and
 * it finishes the activity in both cases.
 */
package com.example.stokiscom

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import java.io.File

// Membuka aplikasi kamera; hasilnya Uri foto yang bisa dibaca WebView
class CameraActivity : ComponentActivity() {
    private lateinit var photoFile: File
    /**
     * Lazy because photoFile is set only in onCreate, and reading it before that would throw; the
     * Uri is built once and is the same one handed to the camera and to the caller.
     */
    private val photoUri by lazy { FileProvider.getUriForFile(this, "$packageName.fileprovider", photoFile) }

    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) {
            setResult(RESULT_OK, Intent().setData(photoUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } else {
            photoFile.delete()
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dibuat ulang (mis. layar diputar) saat kamera terbuka: tetap pakai file foto yang sama
        val savedPath = savedInstanceState?.getString(PHOTO_PATH)
        photoFile = savedPath?.let(::File) ?: File.createTempFile("photo_", ".jpg", cacheDir)
        if (savedPath == null) takePicture.launch(photoUri)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(PHOTO_PATH, photoFile.path)
    }

    private companion object {
        const val PHOTO_PATH = "photo_path"
    }
}
