/*
 * Robolectric tests drive the shop screen's WebView by calling its WebViewClient and
 * WebChromeClient callbacks directly, then checking the UI after idle(). Each test starts from
 * openShop, which returns the activity and its WebView. Progress and the refresh icon are read
 * from the Compose semantics tree. Page loads, reloads, back steps and started intents are read
 * from Robolectric shadows. Link routing and permission answers are judged against the shop
 * origin, with other.example standing for any foreign host.
 */
package com.example.stokiscom

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewJobsTest : AppTest() {
    /**
     * Origin of the first page load; in-app links, geolocation and media grants must match it.
     */
    private val shop = "https://app.shop.example"

    /**
     * Any node carrying ProgressBarRangeInfo counts as a visible progress indicator, so no such
     * node means loading is over.
     */
    private fun Activity.progressShown() = nodes().any { SemanticsProperties.ProgressBarRangeInfo in it.config }

    // Modifier.rotate adds its graphics layer only while the angle is not 0.
    private fun Activity.refreshIconTurned() = nodes(merged = false)
        .first { it.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null } == listOf("Refresh") }
        .layoutInfo.getModifierInfo().any { "rotationZ" in it.modifier.toString() }

    /**
     * Minimal main-frame GET with a gesture and no headers, so shouldOverrideUrlLoading can only
     * decide by the URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun pageLoadsShopWithProgressWhileLoading() {
        val (activity, webView) = openShop()
        assertEquals(shop, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        // Progress is already shown before any client callback arrives, since the first load
        // begins as the screen opens.
        assertTrue(activity.progressShown())

        val client = shadowOf(webView).webViewClient
        client.onPageFinished(webView, shop)
        idle()
        assertFalse(activity.progressShown())
        // A later onPageStarted for another path brings the indicator back, so the flag follows
        // every load, not only the first.
        client.onPageStarted(webView, "$shop/produk", null)
        idle()
        assertTrue(activity.progressShown())
    }

    @Test
    fun refreshReloadsAndTurnsIconUntilPageFinished() {
        val (activity, webView) = openShop()
        assertFalse(activity.refreshIconTurned())
        // One click gives exactly one reload, and the icon turns at once; only onPageFinished sets
        // its angle back to 0.
        activity.click("Refresh")
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertTrue(activity.refreshIconTurned())

        shadowOf(webView).webViewClient.onPageFinished(webView, shop)
        idle()
        assertFalse(activity.refreshIconTurned())
    }

    @Test
    fun backGoesThroughHistoryThenLeaves() {
        val (activity, webView) = openShop()
        val client = shadowOf(webView).webViewClient
        // Each canGoBack change is followed by onPageFinished and idle(), and only then is back
        // pressed.
        shadowOf(webView).setCanGoBack(true)
        client.onPageFinished(webView, "$shop/keranjang")
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        client.onPageFinished(webView, shop)
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        // The count stays at 1 because, with no history, back finishes the activity instead of
        // calling goBack.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksStayOrOpenTheRightApp() {
        val (activity, webView) = openShop()
        val client = shadowOf(webView).webViewClient
        fun open(url: String): Intent? {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            return shadowOf(activity).nextStartedActivity
        }

        // A same-origin link returns false and starts nothing, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$shop/produk/1")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Google sign-in leaves the WebView for a Custom Tab, which the session extra on the
        // intent shows, and the URL passes through unchanged.
        val login = open("https://accounts.google.com/o/oauth2/auth")!!
        assertTrue(login.hasExtra("android.support.customtabs.extra.SESSION"))
        assertEquals("https://accounts.google.com/o/oauth2/auth", login.dataString)
        // Both the wa.me form and the api.whatsapp.com form of a link are sent to the com.whatsapp
        // package.
        assertEquals("com.whatsapp", open("https://wa.me/628123")!!.`package`)
        assertEquals("com.whatsapp", open("https://api.whatsapp.com/send?phone=628123")!!.`package`)
        val other = open("mailto:toko@example.com")!!
        // Any other scheme gets a plain ACTION_VIEW with no package, so the system resolves it.
        assertEquals(Intent.ACTION_VIEW to null, other.action to other.`package`)

        // With nothing installed to open them
        shadowOf(activity.application).checkActivities(true)
        // The override still returns true, but no intent starts; the WhatsApp case shows its own
        // toast, separate from the generic one.
        assertNull(open("https://wa.me/628123"))
        assertEquals("WhatsApp tidak terinstal!", ShadowToast.getTextOfLatestToast())
        assertNull(open("mailto:toko@example.com"))
        assertEquals("Tidak dapat membuka tautan!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun grantsGoToTheShopOriginOnly() {
        val (_, webView) = openShop()
        val chrome = shadowOf(webView).webChromeClient
        val answers = mutableListOf<Boolean>()
        // Each prompt is answered through its callback: allowed for the shop origin with a
        // trailing slash, refused for another host.
        chrome.onGeolocationPermissionsShowPrompt("$shop/") { _, allow, _ -> answers += allow }
        chrome.onGeolocationPermissionsShowPrompt("https://other.example/") { _, allow, _ -> answers += allow }
        assertEquals(listOf(true, false), answers)

        // grant stores the granted resources joined into one string, and deny stores "denied", so
        // one field records either outcome.
        class Request(private val from: String) : PermissionRequest() {
            var answer: String? = null
            override fun getOrigin(): Uri = Uri.parse(from)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answer = resources.joinToString() }
            override fun deny() { answer = "denied" }
        }
        val fromShop = Request(shop).also { chrome.onPermissionRequest(it) }
        val fromOther = Request("https://other.example").also { chrome.onPermissionRequest(it) }
        // A request from the shop origin gets every resource it asked for, and a request from a
        // foreign origin is denied outright.
        assertEquals(fromShop.resources.joinToString(), fromShop.answer)
        assertEquals("denied", fromOther.answer)
    }
}
