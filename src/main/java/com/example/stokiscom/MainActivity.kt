/*
 * Hosts the Compose screen and handles two Activity-side jobs for it: passing back a WebView
 * file-chooser result and unregistering network callbacks. launchFileChooser stores the WebView's
 * callback before launching. The result handler answers that callback once, with a single Uri or
 * null, and then clears it. Callbacks given to setNetworkCallback stay registered until onDestroy
 * unregisters and drops them all.
 */
package com.example.stokiscom

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {
    private val networkCallbacks = mutableListOf<ConnectivityManager.NetworkCallback>()
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    // Hasil chooser (galeri atau CameraActivity) diteruskan ke WebView, null jika dibatalkan
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val uri = if (result.resultCode == RESULT_OK) result.data?.data else null
            // A cancelled result, or one without data, reaches the WebView as null rather than as
            // an empty array.
            filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
            filePathCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MainScreen() }
    }

    fun setNetworkCallback(callback: ConnectivityManager.NetworkCallback) {
        networkCallbacks.add(callback)
    }

    fun launchFileChooser(callback: ValueCallback<Array<Uri>>, chooser: Intent) {
        filePathCallback = callback
        fileChooserLauncher.launch(chooser)
    }

    override fun onDestroy() {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Releases every callback collected from the composables, so none stays registered after
        // the activity that owns their state is destroyed.
        networkCallbacks.forEach { connectivityManager.unregisterNetworkCallback(it) }
        networkCallbacks.clear()
        super.onDestroy()
    }
}
