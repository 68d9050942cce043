/*
 * Robolectric tests that take MainActivity through its screens by reading the Compose semantics
 * tree. They cover the splash with its logo, the no-connection page whose retry succeeds only once
 * the active network has INTERNET, and the screen switching done by the registered network
 * callbacks. The last test also checks that several callbacks are registered while the shop shows,
 * and that destroying the activity leaves none.
 */
package com.example.stokiscom

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    @Test
    fun startShowsSplashWithLogoFromAssets() {
        val activity = launch(MainActivity::class.java).get()
        println("Screen: " + activity.texts())
        assertEquals(listOf("Logo", "Stokis App", "V2 1.0"), activity.texts())
        // No WebView exists during the splash, even after the first frames have been drawn.
        assertNull(activity.webView())
    }

    @Test
    fun noConnectionScreenRetriesUntilInternet() {
        val activity = launch(MainActivity::class.java).get()
        activity.passSplash()
        assertEquals(listOf("Tidak ada koneksi internet", "Coba Lagi"), activity.texts())

        activity.click("Coba Lagi")
        assertTrue("Tidak ada koneksi internet" in activity.texts())
        assertNull(activity.webView())

        activity.connectInternet()
        activity.click("Coba Lagi")
        assertNotNull(activity.webView())
        assertTrue("Refresh" in activity.texts())
    }

    @Test
    fun connectionWatchSwitchesScreensAndStopsOnDestroy() {
        val controller = launch(MainActivity::class.java)
        val activity = controller.get()
        activity.passSplash()
        val network = activity.connectivityManager.activeNetwork!!

        activity.networkCallbacks().forEach { it.onAvailable(network) }
        idle()
        assertNotNull(activity.webView())

        // Wi-Fi and mobile data both up: losing one of them leaves the shop on screen.
        val mobile = ShadowNetwork.newInstance(2)
        // Calling onAvailable again for the first network has no effect on the count, because the
        // callback keeps a set rather than a counter.
        activity.networkCallbacks().forEach { it.onAvailable(network); it.onAvailable(mobile) }
        activity.networkCallbacks().forEach { it.onLost(mobile) }
        idle()
        assertNotNull(activity.webView())

        activity.networkCallbacks().forEach { it.onLost(network) }
        idle()
        assertNull(activity.webView())
        assertTrue("Tidak ada koneksi internet" in activity.texts())

        activity.networkCallbacks().forEach { it.onAvailable(network) }
        idle()
        assertNotNull(activity.webView())

        // At least two, because MainScreen and the WebView composable each register their own
        // callback.
        assertTrue(activity.networkCallbacks().size >= 2)
        controller.pause().stop().destroy()
        assertTrue(activity.networkCallbacks().isEmpty())
    }
}
