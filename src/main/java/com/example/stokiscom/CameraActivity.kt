package com.example.stokiscom

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import java.io.File

// Membuka aplikasi kamera; hasilnya Uri foto yang bisa dibaca WebView
class CameraActivity : ComponentActivity() {
    private val photoFile by lazy { File.createTempFile("photo_", ".jpg", cacheDir) }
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
        if (savedInstanceState == null) takePicture.launch(photoUri)
    }
}
