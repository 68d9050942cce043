/*
 * Shared Robolectric helpers for the app's tests. launch builds an activity through setup, records
 * it and lets frames run, and AppTest tears every recorded activity down after each test. Screens
 * are read through the Compose semantics tree found under the decor view, which gives texts,
 * clicks by label, and the WebView if one is attached. The shadow ConnectivityManager supplies the
 * registered network callbacks and lets a test set capabilities on the active network.
 */
package com.example.stokiscom

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import java.util.concurrent.TimeUnit
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

// Starts an activity as the app starts it; its Compose screen is read through the semantics tree.
fun <T : Activity> launch(activity: Class<T>): ActivityController<T> {
    // Frame callbacks are posted 16 ms apart, so each 16 ms step of idle advances about one frame.
    ShadowChoreographer.setPostFrameCallbackDelay(16)
    return Robolectric.buildActivity(activity).setup().also { launched += it; idle() }
}

/**
 * Filled by launch and emptied by closeActivities after every test.
 */
private val launched = mutableListOf<ActivityController<*>>()

// Compose's main dispatcher outlives a test: end each test with its activities destroyed and the
// looper drained, so that no dispatch of Compose's is left half-scheduled for the next test.
abstract class AppTest {
    @After
    fun closeActivities() {
        // Skips activities that a test has already destroyed.
        launched.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        launched.clear()
        idle()
        // FileProvider keeps its roots statically, while each test has a data folder of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}

// A few frames, 16 ms apart.
fun idle() = repeat(10) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }

// The splash waits 3 seconds of real time; a busy machine may hand the end of it on a little later.
fun Activity.passSplash() {
    Thread.sleep(3000)
    // Polls while the splash's version label is still on screen, up to 40 times, with a 50 ms real
    // sleep and idled frames each time, so at most about two more seconds are spent after the 3 s
    // sleep.
    repeat(40) { if ("V2 1.0" in texts()) { Thread.sleep(50); idle() } }
}

/**
 * Depth-first walk of the view tree, starting with the view itself.
 */
private fun View.all(): Sequence<View> =
    sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())

private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

fun Activity.nodes(merged: Boolean = true): List<SemanticsNode> {
    // The Compose root view implements ViewRootForTest, and its semantics owner holds the tree for
    // the whole screen.
    val owner = (window.decorView.all().first { it is ViewRootForTest } as ViewRootForTest).semanticsOwner
    // Merged nodes fold their children's labels into clickable parents, so a button's text is
    // found on the node that carries OnClick.
    return (if (merged) owner.rootSemanticsNode else owner.unmergedRootSemanticsNode).all()
}

/**
 * Text values first, then content descriptions, so the splash image counts through its "Logo"
 * description.
 */
private fun SemanticsNode.labels(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

fun Activity.texts(): List<String> = nodes().flatMap { it.labels() }

fun Activity.click(label: String) {
    // Calls the semantics click action of the first node with the label instead of sending a
    // touch, then lets recomposition run.
    nodes().first { label in it.labels() }.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/**
 * Null whenever no WebView is attached to the window, which is how tests tell the shop page from
 * the other screens.
 */
fun Activity.webView(): WebView? = window.decorView.all().filterIsInstance<WebView>().firstOrNull()

val Activity.connectivityManager: ConnectivityManager
    get() = getSystemService(ConnectivityManager::class.java)!!

fun Activity.networkCallbacks(): Set<ConnectivityManager.NetworkCallback> = shadowOf(connectivityManager).networkCallbacks

// Gives the active network the INTERNET capability, as a working connection has.
fun Activity.connectInternet() {
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Changes only the capabilities of the existing active network, so checkInternetConnection
    // sees INTERNET while no network callback is fired.
    shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
}

// Past the splash with a connection: the shop's WebView shows.
fun openShop(): Pair<MainActivity, WebView> {
    val activity = launch(MainActivity::class.java).get()
    activity.passSplash()
    activity.connectInternet()
    // The retry reads the new capabilities; the shop then shows, because the WebView composable's
    // own flag starts true.
    activity.click("Coba Lagi")
    return activity to activity.webView()!!
}
