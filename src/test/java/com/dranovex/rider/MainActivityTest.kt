package com.dranovex.rider

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.RiderServer
import stubs.fileInput
import stubs.linkRequest
import java.io.File
import java.net.BindException
import java.util.concurrent.TimeUnit

/** 替身服务的测试数据：每次请求都重读。 */
private val testData = File("target/test-data.json")

/** 让替身服务答这个版本与这些订单（orders 为 uid → 订单数组的 JSON）。 */
fun serve(version: String = "1.0.0", orders: String = "{}") {
    testData.writeText("""{"app_version":{"app_version":"$version","url":"https://rider.example/new.apk","note":"修复问题"},"orders":$orders}""")
    try { RiderServer(testData).start() } catch (_: BindException) {}
}

fun serverDown() { testData.delete() }

/** 一边跑主线程消息，一边等后台线程的结果。 */
fun waitFor(what: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!what()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

class Screen(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val root get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val webView get() = root.getChildAt(0) as WebView
    val splash: View get() = root.getChildAt(1)
    val page get() = shadowOf(webView).lastLoadedUrl
    val js get() = shadowOf(webView).lastEvaluatedJavascript
    val dialog get() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } as AlertDialog?
    val bridge get() = shadowOf(webView).getJavascriptInterface("RiderNative") as MainActivity.WebApp
    val app get() = shadowOf(RuntimeEnvironment.getApplication())

    fun booted() = apply { waitFor { page != null || dialog != null } }
    fun tap(which: Int) {
        dialog!!.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    fun started(): Intent? = app.nextStartedActivity
}

fun launch() = Screen(Robolectric.buildActivity(MainActivity::class.java).setup())

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startWithNoUpdateHidesSplashAndLoadsPage() {
        serve("1.0.0")
        val s = launch().booted()
        assertEquals("正在检查更新…", ((s.splash as ViewGroup).getChildAt(1) as TextView).text)
        assertEquals(View.GONE, s.splash.visibility)
        assertEquals("file:///android_asset/index.html", s.page)
        assertNull(s.dialog)
    }

    @Test
    fun serverDownLoadsPageThenRechecksAfterFourSeconds() {
        serverDown()
        val s = launch().booted()
        assertEquals("file:///android_asset/index.html", s.page)
        serve("1.0.1")
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        waitFor { s.dialog != null }
    }

    @Test
    fun forcedUpdateDownloadsAndHandsApkToInstaller() {
        serve("1.0.1")
        val s = launch().booted()
        assertNull(s.page)
        assertEquals(View.VISIBLE, s.splash.visibility)
        val dialog = s.dialog!!
        assertTrue(shadowOf(dialog).message.toString().startsWith("1.0.1\n\n修复问题"))
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility)
        s.tap(DialogInterface.BUTTON_POSITIVE)

        val dm = shadowOf(s.activity.getSystemService(DownloadManager::class.java))
        val id = 0L
        val req = shadowOf(dm.getRequest(id))
        assertEquals("https://rider.example/new.apk", req.uri.toString())
        assertEquals("application/vnd.android.package-archive", req.mimeType)
        assertEquals("正在下载新版本 1.0.1", shadowOf(s.dialog).title)

        req.status = DownloadManager.STATUS_SUCCESSFUL
        s.activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        val install = s.started()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertNull(s.dialog)
    }

    @Test
    fun failedOrCancelledDownloadOffersRetryOrQuit() {
        serve("1.0.1")
        val s = launch().booted()
        s.tap(DialogInterface.BUTTON_POSITIVE)
        val dm = shadowOf(s.activity.getSystemService(DownloadManager::class.java))
        shadowOf(dm.getRequest(0)).status = DownloadManager.STATUS_FAILED
        s.activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(s.started())
        assertEquals(View.VISIBLE, s.dialog!!.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        s.tap(DialogInterface.BUTTON_POSITIVE)
        assertNull(dm.getRequest(0))
        assertEquals("https://rider.example/new.apk", shadowOf(dm.getRequest(1)).uri.toString())

        s.activity.getSystemService(DownloadManager::class.java)!!.remove(1)   // 在通知栏取消下载
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        s.tap(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(s.activity.isFinishing)
    }

    @Test
    fun versionRuleComparesDottedNumbersPartByPart() {
        for ((current, server, offered) in listOf(
            Triple("1.0.0", "1.0.0", false), Triple("1.0.0", "0.9.9", false),
            Triple("1.0.9", "1.0.10", true), Triple("1.0.10", "1.0.9", false),
            Triple("1.0", "1.0.1", true), Triple("1.0.0", "v2", false))) {
            serve(server)
            val c = Robolectric.buildActivity(MainActivity::class.java)
            shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .getInternalMutablePackageInfo("com.dranovex.rider").versionName = current
            val s = Screen(c.setup()).booted()
            assertEquals("$current vs $server", offered, s.dialog != null)
            c.destroy()
        }
    }

    @Test
    fun silentRecheckOnResumeAndEveryFiveMinutes() {
        serve("1.0.0")
        val s = launch().booted()
        serve("1.0.1")
        s.controller.pause().resume().pause().resume()
        waitFor { s.dialog != null }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        assertEquals("window.__riderResume && window.__riderResume()", s.js)
        s.controller.pause().stop().destroy()

        serve("1.0.0")
        val t = launch().booted()
        t.controller.pause().resume()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(t.dialog)
        serve("1.0.1")
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES)
        waitFor { t.dialog != null }
    }

    @Test
    fun pageLinksStayOrGoToOtherApps() {
        serve()
        val s = launch().booted()
        val client = shadowOf(s.webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(s.webView, linkRequest("file:///android_asset/index.html#orders")))
        assertTrue(client.shouldOverrideUrlLoading(s.webView, linkRequest("baidumap://map/direction?destination=31,121")))
        assertEquals(Uri.parse("baidumap://map/direction?destination=31,121"), s.started()!!.data)

        s.app.checkActivities(true)
        client.shouldOverrideUrlLoading(s.webView, linkRequest("https://rider.example/help"))
        assertEquals(0, ShadowToast.shownToastCount())
        client.shouldOverrideUrlLoading(s.webView, linkRequest("qqmap://map/routeplan"))
        assertEquals("未安装对应的地图应用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun geolocationPromptAndLocationStates() {
        serve()
        val s = launch().booted()
        val chrome = shadowOf(s.webView).webChromeClient
        val answers = mutableListOf<Boolean>()
        assertEquals("prompt", s.bridge.locationState())

        chrome.onGeolocationPermissionsShowPrompt("file://") { _, allow, _ -> answers.add(allow) }
        val req = shadowOf(s.activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, req.requestedPermissions[0])
        s.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(-1, -1))
        assertEquals(listOf(false), answers)
        val pm = shadowOf(s.activity.packageManager)
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        assertEquals("prompt", s.bridge.locationState())
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false)
        assertEquals("denied", s.bridge.locationState())

        s.app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("file://") { _, allow, _ -> answers.add(allow) }
        assertEquals(listOf(false, true), answers)
        assertEquals("granted", s.bridge.locationState())

        s.bridge.openAppSettings()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, s.started()!!.action)
        s.bridge.openLocationSettings()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, s.started()!!.action)
    }

    @Test
    fun photoFromGalleryCameraOrCancelGoesBackToPage() {
        serve()
        val s = launch().booted()
        val chrome = shadowOf(s.webView).webChromeClient
        val got = mutableListOf<List<Uri>?>()
        fun choose(capture: Boolean) = chrome.onShowFileChooser(s.webView, { got.add(it?.toList()) }, fileInput(capture))

        choose(false)
        val pick = shadowOf(s.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val photo = Uri.parse("content://media/external/images/media/7")
        shadowOf(s.activity).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(photo))

        choose(true)
        val camera = shadowOf(s.activity).nextStartedActivityForResult
        val cam = camera.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.action)
        @Suppress("DEPRECATION")
        val out = cam.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.dranovex.rider.fileprovider", out.authority)
        assertTrue(out.path!!.matches(Regex("/images/IMG_\\d+\\.jpg")))
        shadowOf(s.activity).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null)

        choose(false)
        shadowOf(s.activity).callOnActivityResult(shadowOf(s.activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(photo), listOf(out), null), got)
    }

    @Test
    fun dialAppVersionAndInstalledMaps() {
        serve()
        val s = launch().booted()
        s.bridge.dial("13800000001")
        val dial = s.started()!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:13800000001"), dial.data)
        assertEquals("1.0.0", s.bridge.appVersion())
        assertEquals("", s.bridge.installedMaps())
        shadowOf(s.activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.map" })
        assertEquals("com.tencent.map", s.bridge.installedMaps())
    }

    @Test
    fun resumeTellsPageAndBackAsksPageFirst() {
        serve()
        val s = launch().booted()
        assertEquals("window.__riderResume && window.__riderResume()", s.js)
        val web = shadowOf(s.webView)

        s.activity.onBackPressed()
        assertEquals("window.__riderBack ? window.__riderBack() : false", s.js)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(0, web.goBackInvocations)
        assertFalse(s.activity.isFinishing)

        web.setCanGoBack(true)
        s.activity.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, web.goBackInvocations)

        web.setCanGoBack(false)
        s.activity.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(s.activity.isFinishing)
    }
}
