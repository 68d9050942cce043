/*
 * Builds the app's only screen: a timed splash, then either a no-connection page with a retry
 * button or a WebView showing the shop. Connectivity is held in MutableState<Boolean> flags.
 * monitorInternetConnection updates them from ConnectivityManager callbacks,
 * checkInternetConnection sets them on retry, and recomposition switches screens when they change.
 * The WebView is created once per composition. Its chrome client sends uploads through
 * MainActivity and grants permissions only to the shop origin. WebViewContent adds the navigation
 * client, the progress bar, back handling and a spinning refresh button.
 */
package com.example.stokiscom

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.net.Uri
import android.widget.Toast

import androidx.activity.compose.BackHandler
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import kotlinx.coroutines.launch

@Composable
fun MainScreen() {
    val context = LocalContext.current
    // Starts false, so after the splash the no-connection page shows until a callback reports a
    // network or a retry finds one.
    val isConnected = remember { mutableStateOf(false) } // Default tidak terhubung
    val showSplashScreen = remember { mutableStateOf(true) } // Tampilkan splash awal

    // Monitor koneksi internet secara real-time
    LaunchedEffect(Unit) {
        // Registers a callback and returns at once; from then on the flag is changed by the
        // system's callbacks, not by this coroutine.
        monitorInternetConnection(context, isConnected)
    }

    // Tampilkan splash screen selama 3 detik
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(3000) // Tunggu 3 detik
        showSplashScreen.value = false // Sembunyikan splash screen setelah 3 detik
    }

    // The splash takes priority even when a connection already exists, so the WebView is not
    // created before the three seconds pass; after that, the connection flag alone picks the
    // screen.
    if (showSplashScreen.value) {
        // Tampilkan splash screen
        SplashScreen()
    } else if (!isConnected.value) {
        // Tampilkan halaman "Tidak ada koneksi internet"
        NoInternetScreen(
            onRetry = {
                Log.d("MainScreen", "Retrying connection...") // Log untuk debugging
                isConnected.value = checkInternetConnection(context) // Cek ulang koneksi
            }
        )
    } else {
        // Tampilkan WebView jika online
        WebViewWithInternetCheck(url = "https://app.shop.example")
    }
}

@Composable
fun SplashScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFD1ECFB)) // Background splash screen
            .padding(WindowInsets.navigationBars.asPaddingValues()),
        contentAlignment = Alignment.Center // Pusatkan konten
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            val context = LocalContext.current
            // Decoded once per composition; without remember, the asset would be reopened and
            // decoded on every recomposition.
            val imageBitmap = remember {
                context.assets.open("ic_launcher-playstore.png").use { BitmapFactory.decodeStream(it) }
            }
            Image(
                bitmap = imageBitmap.asImageBitmap(),
                contentDescription = "Logo",
                modifier = Modifier
                    .size(120.dp) // Ukuran gambar
                    .padding(bottom = 16.dp) // Spasi di bawah gambar
            )
            Text(
                text = "Stokis App",
                color = Color.Black,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp)) // Spasi antara teks
            Text(
                text = "V2 1.0",
                color = Color.Gray,
                fontSize = 16.sp,
                fontWeight = FontWeight.Light
            )
        }
    }
}

/**
 * Keeps its own connection flag, which starts true, and registers its own network callback, so its
 * inner no-connection page can replace the shop while this composable stays in place. The WebView
 * is remembered here rather than in WebViewContent, so it survives that switch. If this composable
 * leaves composition, for example when MainScreen's flag turns false, the WebView is destroyed and
 * a new one is built when it returns.
 */
@SuppressLint("SetJavaScriptEnabled", "SuspiciousIndentation")
@Composable
fun WebViewWithInternetCheck(url: String) {
    val context = LocalContext.current
    val isConnected = remember { mutableStateOf(true) }
    val isLoading = remember { mutableStateOf(true) }
    val isRefreshing = remember { mutableStateOf(false) }
    val canGoBack = remember { mutableStateOf(false) }

    // The cast fails for any host other than MainActivity, whose result launcher the file chooser
    // uses.
    val activity = context as MainActivity

    val webView = remember {
                WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.setAllowFileAccess(true)
                        settings.setAllowContentAccess(true)
                        // With multiple windows off, a link that targets a new window loads in
                        // this same WebView and passes through shouldOverrideUrlLoading; scripts
                        // cannot open windows on their own.
                        settings.setSupportMultipleWindows(false)
                        settings.javaScriptCanOpenWindowsAutomatically = false
                        settings.loadsImagesAutomatically = true
                        // An https page is not allowed to load http subresources; those are
                        // blocked instead of loaded.
                        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        settings.setSupportZoom(true)
                        settings.setBuiltInZoomControls(false)
                        settings.setDisplayZoomControls(false)
                        settings.setUseWideViewPort(true)
                        settings.setLoadWithOverviewMode(true)
                        settings.setGeolocationEnabled(true) // Tambahan permission lokasi (kalau diperlukan)

                        // WebChromeClient untuk handle permission & file chooser
                        webChromeClient = object : WebChromeClient() {
                            override fun onShowFileChooser(
                                webView: WebView?,
                                filePathCallback: ValueCallback<Array<Uri>>?,
                                fileChooserParams: FileChooserParams?
                            ): Boolean {
                                // Without a callback nothing could receive the pick, and returning
                                // false tells the WebView that no chooser was shown.
                                val callback = filePathCallback ?: return false
                                val cameraIntent = Intent(context, CameraActivity::class.java)
                                val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                                    addCategory(Intent.CATEGORY_OPENABLE)
                                    type = "image/*"
                                }
                                // The gallery pick is the main intent and this app's camera screen
                                // is added as an extra entry, so either path returns one Uri to
                                // MainActivity's launcher. The page's accept types are not read.
                                val chooser = Intent(Intent.ACTION_CHOOSER).apply {
                                    putExtra(Intent.EXTRA_INTENT, galleryIntent)
                                    putExtra(Intent.EXTRA_TITLE, "Pilih atau ambil foto")
                                    putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
                                }
                                activity.launchFileChooser(callback, chooser)
                                // True commits to answering the callback; MainActivity's result
                                // handler does so for every result code.
                                return true
                            }

                            override fun onGeolocationPermissionsShowPrompt(
                                origin: String?,
                                callback: GeolocationPermissions.Callback?
                            ) {
                                // Allows location only when the scheme, host and port match the
                                // shop address, so the same host over http, or a different host,
                                // gets false. The final false means the answer is not retained.
                                val allowed = origin != null && isSameOrigin(Uri.parse(origin), Uri.parse(url))
                                callback?.invoke(origin, allowed, false)
                            }

                            override fun onPermissionRequest(request: PermissionRequest?) {
                                if (request == null) return
                                // Camera, microphone and other resource requests are granted in
                                // full to the shop origin and denied to any other origin,
                                // including a null one.
                                if (isSameOrigin(request.origin, Uri.parse(url))) {
                                    request.grant(request.resources)
                                } else {
                                    request.deny()
                                }
                            }
                        }
                    }
                }

                // Destroying on dispose releases the WebView's resources whenever this composable
                // leaves composition.
                DisposableEffect(webView) {
                    onDispose { webView.destroy() }
                }

                LaunchedEffect(Unit) {
                    // A second callback, separate from MainScreen's, drives this composable's own
                    // flag; MainActivity collects both for unregistering.
                    monitorInternetConnection(context, isConnected)
                }

                if (isConnected.value) {
                    WebViewContent(webView, url, isLoading, isRefreshing, canGoBack)
                } else {
                    NoInternetScreen(
                        onRetry = {
                            Log.d("WebViewCheck", "Retrying connection...")
                            isConnected.value = checkInternetConnection(context)
                        }
                    )
                }
}

/**
 * Compares scheme and host without regard to case, and compares ports as Uri parsed them. getPort
 * is -1 when no port is written, so an origin that states :443 does not match a base that leaves
 * the port out, even though both mean the same port. A null origin never matches.
 */
private fun isSameOrigin(origin: Uri?, base: Uri): Boolean =
    origin != null &&
        origin.scheme.equals(base.scheme, ignoreCase = true) &&
        origin.host.equals(base.host, ignoreCase = true) &&
        origin.port == base.port

/**
 * Attaches navigation handling to the given WebView and lays it out under a progress bar and a
 * refresh button. The three MutableStates are shared with the client: onPageStarted and
 * onPageFinished write them, and Compose reads them to show the bar, enable back handling and spin
 * the icon.
 */
@SuppressLint("SuspiciousIndentation", "RememberInComposition")
@Composable
fun WebViewContent(
    webView: WebView,
    url: String,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    canGoBack: MutableState<Boolean>
) {
    val rotation = remember { Animatable(0f) }
    val coroutineScope = rememberCoroutineScope()

    // Keyed on the refresh flag, so the effect restarts each time the flag flips.
    LaunchedEffect(isRefreshing.value) {
        if (isRefreshing.value) {
            // The endless spin runs in the composable's scope, not the effect's, so restarting the
            // effect does not cancel it; only the snapTo below stops it, because snapTo cancels
            // any animation running on the Animatable.
            coroutineScope.launch {
                rotation.animateTo(
                    targetValue = 360f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(1000),
                        repeatMode = RepeatMode.Restart
                    )
                )
            }
        } else {
            // Runs when onPageFinished clears the flag, which stops the spin and returns the icon
            // to upright.
            rotation.snapTo(0f)
        }
    }
    // Runs once each time this function enters composition, so the client is set before the first
    // load. Because this composable leaves composition while offline, coming back sets the client
    // again and reloads the start url.
    LaunchedEffect(Unit) {
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, request: android.webkit.WebResourceRequest?): Boolean {
                // A null request gives the text "null", which matches none of the first three
                // cases and goes to the last one.
                val url = request?.url.toString()
                Log.d("WebViewClient", "URL: $url")

                // False lets the WebView load the address itself. True means the app handled it,
                // so the WebView stays on its current page whether or not the handler succeeded.
                return when {
                    // 1. Handle domain aplikasi (tetap di dalam WebView)
                    url.startsWith("https://app.shop.example") -> {
                        false // WebView handle sendiri
                    }
                    // 2. Handle link login Google
                    url.contains("accounts.google.com") -> {
                        // Sign-in addresses open in a Custom Tab instead of the WebView; a null
                        // view throws inside the try and also ends in the toast.
                        try {
                            val customTabsIntent = CustomTabsIntent.Builder()
                                .setShowTitle(true)
                                .build()
                            customTabsIntent.launchUrl(view?.context!!, Uri.parse(url))
                        } catch (e: Exception) {
                            Toast.makeText(view?.context, "Tidak bisa buka Google Login", Toast.LENGTH_SHORT).show()
                        }
                        true
                    }
                    // 3. Handle WhatsApp Link (wa.me / api.whatsapp.com)
                    url.startsWith("https://wa.me/") || url.startsWith("https://api.whatsapp.com/send") -> {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                                // Limiting the intent to one package makes startActivity throw
                                // when that app is not installed, and the catch turns this into
                                // the toast; the link is not opened anywhere else.
                                setPackage("com.whatsapp") // Cek apakah WhatsApp terinstal
                            }
                            view?.context?.startActivity(intent)
                        } catch (e: Exception) {
                        Toast.makeText(view?.context, "WhatsApp tidak terinstal!", Toast.LENGTH_SHORT).show()
                        }
                        true
                    }
                    // 4. Handle Link Eksternal (Browser/Aplikasi Lain)
                    else -> {
                        try {
                            // Any other address, including other schemes, goes to whichever app
                            // handles ACTION_VIEW for it; if none does, startActivity throws and
                            // the toast shows.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            view?.context?.startActivity(intent)
                            } catch (e: Exception) {
                                Toast.makeText(view?.context, "Tidak dapat membuka tautan!", Toast.LENGTH_SHORT).show()
                        }
                        true
                    }
                }
            }

            override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                isLoading.value = true
            }

            override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                isLoading.value = false
                // Read after every finished load, so the BackHandler below follows the WebView's
                // history.
                canGoBack.value = webView.canGoBack()
                // Any finished page, not only one started by the refresh button, clears the flag
                // and so stops the spin.
                isRefreshing.value = false
            }
        }
        webView.loadUrl(url)
    }

    // Enabled only when there is history; otherwise the back press goes to the activity's default
    // handling.
    BackHandler(enabled = canGoBack.value) {
        if (canGoBack.value) webView.goBack()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(WindowInsets.navigationBars.asPaddingValues()),
        contentAlignment = Alignment.TopStart
    ) {
        if (isLoading.value) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .align(Alignment.TopCenter),
                color = colorResource(id = R.color.purple_500)
            )
        }

        // factory returns the remembered WebView, so adding the AndroidView again reuses the same
        // instance with its settings and clients. The top padding keeps the page below the status
        // bar.
        AndroidView(
            factory = { webView },
            modifier = Modifier
                .fillMaxSize()
                .padding(PaddingValues(top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()))
        )

        // The flag is set before reload, so the icon turns black and spins until onPageFinished
        // clears it.
        Button(
            onClick = {
                isRefreshing.value = true
                webView.reload()
            },
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 16.dp)
                .size(60.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent)
        ) {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "Refresh",
                modifier = Modifier
                    .size(50.dp)
                    .rotate(rotation.value),
                tint = if (isRefreshing.value) Color.Black else Color.White
            )
        }
    }
}

@Composable
fun NoInternetScreen(onRetry: () -> Unit) {
    // Stateless: each caller decides what retry does, and both callers re-check the connection and
    // write their own flag.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(WindowInsets.navigationBars.asPaddingValues())
            .background(Color(0xFFF8F8F8)), // Warna latar abu-abu muda
        contentAlignment = Alignment.Center // Pusatkan konten
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = "Tidak ada koneksi internet",
                color = Color.Black,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(16.dp)) // Spasi antara teks dan tombol
            Button(
                onClick = onRetry, // Panggil fungsi onRetry saat tombol diklik
                colors = ButtonDefaults.buttonColors(containerColor = Color.Blue)
            ) {
                Text("Coba Lagi")
            }
        }
    }
}

// Fungsi untuk cek koneksi internet
fun checkInternetConnection(context: Context): Boolean {
    // A one-time answer. On API 23 and later, it returns true only if the active network reports
    // INTERNET; no active network, or no capabilities for it, gives false. INTERNET means the
    // network claims internet access, not that it has been validated.
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } else {
        // Untuk perangkat lama, gunakan pendekatan deprecated
        @Suppress("DEPRECATION")
        val networkInfo = connectivityManager.activeNetworkInfo
        // Below API 23, a network that is still connecting also counts as connected.
        @Suppress("DEPRECATION")
        networkInfo != null && networkInfo.isConnectedOrConnecting
    }
}

/**
 * Registers a callback that keeps isConnected in step with networks that have INTERNET, then
 * returns. The callback tracks the set of networks currently up, so losing one of two leaves the
 * flag true. For example, with Wi-Fi and mobile both up, losing mobile leaves one network and the
 * flag stays true; losing Wi-Fi then empties the set and the flag becomes false. Every call
 * registers a new callback and, when the context is MainActivity, hands it over for onDestroy.
 */
fun monitorInternetConnection(context: Context, isConnected: MutableState<Boolean>) {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Below API 24 no callback is registered: the flag is set once here and after that changes
    // only through the retry button.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            private val networks = mutableSetOf<Network>()

            override fun onAvailable(network: Network) {
                networks.add(network)
                isConnected.value = true
                Log.d("NetMonitor", "Internet available")
            }

            override fun onLost(network: Network) {
                networks.remove(network)
                // Derived from the set, not simply set to false, so a lost network does not hide
                // another one that is still up.
                isConnected.value = networks.isNotEmpty()
                Log.d("NetMonitor", "Internet lost")
            }
        }

        // Serahkan callback ke MainActivity
        (context as? MainActivity)?.setNetworkCallback(networkCallback)

        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    } else {
        // Fallback untuk perangkat lama
        isConnected.value = checkInternetConnection(context)
        Log.d("NetMonitor", "Fallback check: ${isConnected.value}")
    }
}
