/*
 * 替身：手机与 WebView（本项目的启动方式，不是测试）。在 Robolectric 里起 MainActivity，
 * 带起 stubs/ 的服务端，把人会看到的变化逐行打印出来，并从标准输入一行一条命令地扮演页面与用户。
 * WebView 不跑 JavaScript：页面对 RiderNative 的调用由命令代行，App 让页面执行的脚本被打印出来。
 * 系统下载器收到下载即算下完（置为成功并发 ACTION_DOWNLOAD_COMPLETE）；App 启动的服务照常创建、启动、停止。
 */
package stubs

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.app.Service
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.dranovex.rider.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/** WebView 扮演：记下 App 让页面执行的每段脚本；页面没有 __riderBack，返回询问答 false。 */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts.add(script)
        if (callback != null) android.os.Handler(Looper.getMainLooper()).post { callback.onReceiveValue("false") }
    }

    companion object { val scripts = mutableListOf<String>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class Device {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val root get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val webView get() = root.getChildAt(0) as WebView
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val seen = mutableSetOf<Any>()
    private var splashShown: Boolean? = null
    private var url: String? = null
    private var toasts = 0
    private var downloads = 0L
    private var requestId = 0
    private var clock = System.currentTimeMillis()

    @Test
    fun run() {
        RiderServer(File("stubs/data.json")).start()
        val input = LinkedBlockingQueue<String>()
        Thread { generateSequence(::readLine).forEach(input::put); input.put("quit") }.apply { isDaemon = true }.start()
        controller.create()
        report()
        controller.start().postCreate(null).resume().visible()
        while (!activity.isFinishing) {
            settle()
            val line = input.poll(200, TimeUnit.MILLISECONDS)?.trim() ?: continue
            if (line == "quit") break
            if (line.isNotEmpty()) try { command(line) } catch (e: Exception) { println("! ${e.cause ?: e}") }
        }
        settle()
        println(if (activity.isFinishing) "应用已关闭" else "再见")
    }

    private fun command(line: String) {
        val word = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "")
        val chrome = shadowOf(webView).webChromeClient
        println("> $line")
        when (word) {
            "locate" -> chrome.onGeolocationPermissionsShowPrompt("file://",
                GeolocationPermissions.Callback { _, allow, _ -> println("页面定位：${if (allow) "已允许" else "被拒绝"}") })
            "upload" -> chrome.onShowFileChooser(webView, { println("页面收到文件：${it?.joinToString() ?: "无"}") }, fileInput(arg == "capture"))
            "open" -> if (!shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, linkRequest(arg))) webView.loadUrl(arg)
            "tap" -> topDialog()?.getButton(if (arg == "ok") DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE)
                ?.performClick() ?: println("没有对话框")
            "grant", "deny" -> shadowOf(activity).lastRequestedPermission?.let { req ->
                // 像系统权限框那样，经 activity result 把结果交回
                if (word == "grant") shadowOf(app).grantPermissions(*req.requestedPermissions)
                val result = if (word == "grant") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, Activity.RESULT_OK,
                    Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", req.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(req.requestedPermissions.size) { result }))
            }
            "result" -> shadowOf(activity).callOnActivityResult(requestId, if (arg == "cancel") Activity.RESULT_CANCELED else Activity.RESULT_OK,
                if (arg == "cancel" || arg.isEmpty()) null else Intent().setData(Uri.parse(arg)))
            "back" -> activity.onBackPressed()
            "pause" -> controller.pause()
            "resume" -> controller.resume()
            else -> bridge(word, arg)
        }
    }

    /** 像页面那样调 window.RiderNative 的方法（在桥线程上），打印返回值。 */
    private fun bridge(name: String, arg: String) {
        val native = shadowOf(webView).getJavascriptInterface("RiderNative")
        val method = native.javaClass.methods.firstOrNull { it.name == name } ?: return println("没有这个方法：$name")
        var out: Any? = null
        Thread { out = if (method.parameterCount == 0) method.invoke(native) else method.invoke(native, arg) }
            .apply { start(); join() }
        if (method.returnType != Void.TYPE) println("= $out")
    }

    private fun topDialog() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } as AlertDialog?

    /** 主线程时钟随真实时间走，跑到点的消息，再把新出现的东西打印出来，直到没有变化。 */
    private fun settle() {
        do {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
            clock = now
            val before = seen.size + toasts + downloads.toInt()
            report()
        } while (seen.size + toasts + downloads.toInt() != before)
    }

    private fun report() {
        val splash = root.getChildAt(1) as LinearLayout
        if (splashShown != (splash.visibility == View.VISIBLE)) {
            splashShown = splash.visibility == View.VISIBLE
            println(if (splashShown!!) "开屏：${(splash.getChildAt(1) as TextView).text}" else "开屏已隐藏")
        }
        shadowOf(webView).lastLoadedUrl?.takeIf { it != url }?.let { url = it; println("页面：$it") }
        PageWebView.scripts.forEach { println("页面执行：$it") }
        PageWebView.scripts.clear()
        for (d in ShadowDialog.getShownDialogs()) if (d.isShowing && seen.add(d) && d is AlertDialog) {
            val s = shadowOf(d)
            val buttons = listOf(DialogInterface.BUTTON_POSITIVE to "ok", DialogInterface.BUTTON_NEGATIVE to "cancel")
                .filter { d.getButton(it.first)?.visibility == View.VISIBLE }.joinToString { "[${it.second}: ${d.getButton(it.first).text}]" }
            println("对话框：${s.title}｜${s.message ?: ""} $buttons")
        }
        if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); println("提示：${ShadowToast.getTextOfLatestToast()}") }
        shadowOf(activity).lastRequestedPermission?.let { if (seen.add(it)) println("申请权限：${it.requestedPermissions.joinToString()}") }
        while (true) {
            val f = shadowOf(activity).nextStartedActivityForResult ?: break
            if (f.requestCode >= 0) requestId = f.requestCode
            val i = f.intent
            if (i.action == "android.content.pm.action.REQUEST_PERMISSIONS") continue
            println("打开：${i.action ?: i.component?.className} ${i.data ?: ""} ${i.type ?: ""}".trimEnd() + if (f.requestCode >= 0) "（等结果）" else "")
        }
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            val c = services.getOrPut(i.component!!.className) {
                println("服务启动：${i.component!!.shortClassName}")
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(i.component!!.className) as Class<Service>, i).create()
            }
            c.withIntent(i).startCommand(0, 1)
        }
        while (true) {
            val i = shadowOf(app).nextStoppedService ?: break
            services.remove(i.component!!.className)?.let { it.destroy(); println("服务停止：${i.component!!.shortClassName}") }
        }
        val nm = app.getSystemService(NotificationManager::class.java)!!
        for (n in shadowOf(nm).allNotifications) if (seen.add(n)) {
            println("通知：${n.extras.getCharSequence("android.title")}｜${n.extras.getCharSequence("android.text")}")
        }
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java)!!)
        while (true) {
            val id = downloads
            val req = dm.getRequest(id) ?: break
            downloads++
            shadowOf(req).status = DownloadManager.STATUS_SUCCESSFUL
            println("下载完成：${shadowOf(req).uri}")
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        }
    }
}

/** 页面点链接时 WebView 交给 App 的请求。 */
fun linkRequest(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = mapOf<String, String>()
}

/** 页面的选图文件框（capture 时要拍照）。 */
fun fileInput(capture: Boolean) = object : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf("image/*")
    override fun isCaptureEnabled() = capture
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
}

/** 启动入口（README 的 ./run）：在 Robolectric 里跑上面的 Device。 */
fun main() {
    val result = JUnitCore().run(Device::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
