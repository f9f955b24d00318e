/*
 * Hosts the rider web page in a full-screen WebView and bridges it to native Android features. At
 * start a splash covers the WebView while a background thread asks the server for a newer version.
 * If there is no update or the check fails, the splash is hidden and the page loads. If there is a
 * newer version, a non-cancellable dialog offers only a download through DownloadManager. A 300 ms
 * polling loop drives a progress dialog, and the completion broadcast opens the installer. The
 * three dialog fields and appLoaded are shared state that every later check reads, so update
 * dialogs do not stack. The page calls native code through the RiderNative bridge. Location
 * prompts, file uploads and a delayed order-watch start keep their pending callbacks or uid in
 * fields until the permission or activity result arrives.
 */
package com.dranovex.rider

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * 骑手端外壳 WebView。
 *
 * 启动流程：
 *   onCreate → 建 WebView + 开屏遮罩（"正在检查更新…"）
 *            → 后台检查 OTA：
 *                 · 无更新 / 检查失败 → 移除开屏，加载 assets/index.html
 *                 · 有更新 → 弹原生强制更新框（立即更新 → 下载 → 安装）
 *            → 回前台 onResume 静默重查：有更新弹框、无更新不打扰。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Constants and the foreground flag live on the companion, so they are shared by every
     * instance of this activity rather than held per instance.
     */
    companion object {
        // OTA 接口路径
        const val UPDATE_API = "horseman/app_version/version"

        // 运行模式开关：true = 本地 assets 模式
        const val USE_LOCAL_ASSETS = true

        // 远程主页地址
        const val REMOTE_URL = "https://rider.example/rider_app/index.html"
        const val REMOTE_BASE = "" // 远程主页静态资源相对路径 base（空=同源根）

        // OTA 单次检查超时（ms）：网络差/掉线时快速失败，开屏不会卡死
        private const val UPDATE_TIMEOUT_MS = 3000
        // 前台期间静默重查间隔（ms，5 分钟）
        private const val UPDATE_RECHECK_MS = 5 * 60 * 1000L

        /**
         * Preferences file shared by the location and battery flags below; both are written once
         * and never reset here.
         */
        private const val PREF = "rider"
        private const val KEY_LOC_ASKED = "loc_asked"     // 是否已走过系统弹框（决定走 prompt 还是 denied）
        private const val KEY_BATTERY_ASKED = "battery_asked" // 是否问过电池白名单（只问一次）

        /**
         * Request codes that route results back: 100 to the location branch of
         * onRequestPermissionsResult, 200 to onActivityResult for both camera and gallery, 300 to
         * the notification branch.
         */
        private const val REQ_LOCATION = 100
        private const val REQ_UPLOAD = 200
        private const val REQ_NOTI = 300

        /** 前台可见性旗标（onResume/onPause 维护），内存可见性由 volatile 保证。 */
        @Volatile
        var isForeground = false
    }

    /**
     * Created in onCreate before anything else touches it; every later lifecycle callback assumes
     * it is initialised.
     */
    private lateinit var webView: WebView
    /**
     * Added above the WebView, so it hides the page until enterApp sets it to GONE.
     */
    private var splash: View? = null
    /**
     * Main-thread handler; the OTA threads post results through it, and it also carries the
     * recheck and polling loops.
     */
    private val ui: Handler by lazy { Handler(Looper.getMainLooper()) }

    // 待装的新版本信息（更新框/失败重试时复用）
    private var pendingVer: String = ""
    /**
     * Filled by showUpdateDialog and reused by onResume, which re-shows the dialog during the
     * splash, and by the retry button, which restarts the download from pendingUrl.
     */
    private var pendingNote: String = ""
    private var pendingUrl: String = ""

    // 弹框在途标记：同一时刻只允许一个 OTA 弹框/进度在途
    private var updateDialog: AlertDialog? = null
    /**
     * A non-null value means that dialog is on screen. silentCheckUpdate, showUpdateDialog and
     * onResume all refuse to open another while any of the three is set.
     */
    private var progDialog: AlertDialog? = null
    private var failDialog: AlertDialog? = null
    /**
     * -1 means no download is queued; it is compared with the broadcast id and used to remove the
     * previous record before a new enqueue.
     */
    private var downloadId: Long = -1L

    // 进度下载：DownloadManager 只回报完成广播，进度靠轮询 query 拿。300ms 一次，框关掉/结束即停
    private var progBar: ProgressBar? = null
    private var progText: TextView? = null
    /**
     * Read at the top of pollProgress; clearing it ends the loop even if a post is already queued.
     */
    private var polling: Boolean = false

    /**
     * The WebView's pending file-chooser callback. Each one is answered exactly once (with URIs or
     * null) and then cleared, so the page can open the chooser again.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    private var geoCallback: GeolocationPermissions.Callback? = null
    private var geoOrigin: String? = null
    /**
     * Set only while the notification permission request is in flight; consumed in
     * onRequestPermissionsResult.
     */
    private var pendingWatchUid: String? = null   // 抢单守护启动先卡通知权限时暂存
    private var cameraUri: Uri? = null
    /**
     * Becomes true once in enterApp and is never reset; it switches onResume and silentCheckUpdate
     * from splash behaviour to background rechecks.
     */
    private var appLoaded = false // 首屏已放行（进过第一页）

    // DownloadManager 完成广播：收到本次下载完成 → 弹系统安装器
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Every download in the system can send this broadcast; only the id saved by
            // downloadApk starts an install, and the -1 default is never taken as a match.
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            if (id != -1L && id == downloadId) {
                installApk(id)
            }
        }
    }

    // 前台静默重查 tick：每个间隔重查一次，无更新不打扰
    private val recheckTick = object : Runnable {
        override fun run() {
            // Reposts itself after each check, so it runs every 5 minutes (300,000 ms) until
            // stopRecheckLoop removes it in onPause or onDestroy.
            silentCheckUpdate()
            ui.postDelayed(this, UPDATE_RECHECK_MS)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters here: the splash must be added after the WebView to draw on top, and the
        // receiver must be registered before bootCheckUpdate can start a download.
        super.onCreate(savedInstanceState)

        // 满屏 WebView，白底
        webView = WebView(this)
        webView.setBackgroundColor(Color.WHITE)
        val root = FrameLayout(this)
        root.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        // 开屏遮罩盖在 WebView 之上：启动检查期间实心覆盖，放行后隐藏
        splash = buildSplash()
        root.addView(splash, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)

        setupWebView()

        // 监听系统 DownloadManager 完成广播
        ContextCompat.registerReceiver(this, downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED)

        // 启动检查：有更新就弹框，无更新/失败就进第一页
        bootCheckUpdate()
        // 抢单新单监听：OrderWatchService 发现新单时通知页面
        OrderWatchService.setNewOrderListener { cnt ->
            if (cnt > 0) webView.post {
                // The listener may fire off the main thread, so the call is posted to the WebView.
                // Counts of zero or less are dropped, and the page function is only called when it
                // exists.
                webView.evaluateJavascript("window.__riderOnNewOrder && window.__riderOnNewOrder($cnt)", null)
            }
        }
    }

    /**
     * Configures the WebView only; nothing is loaded until enterApp.
     */
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true          // localStorage
            databaseEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setGeolocationEnabled(true)
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        webView.addJavascriptInterface(WebApp(), "RiderNative")

        webView.webViewClient = object : WebViewClient() {
            // Every link other than a bundled asset is handed to an external app, and the method
            // returns true so the WebView never navigates there itself. A failed tel: or map
            // scheme shows a toast, while a failed http(s) link fails silently.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                // asset 资源走本地，不拦
                if (url.startsWith("file:///android_asset")) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (ex: Exception) {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        android.widget.Toast.makeText(this@MainActivity,
                            "未安装对应的地图应用", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
                return true
            }
        }

        // 地理定位 + 相册/相机选图
        webView.webChromeClient = object : WebChromeClient() {
            // With the permission already held, the origin is granted at once without being
            // retained. Otherwise the callback is parked and answered in
            // onRequestPermissionsResult.
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                val granted = ContextCompat.checkSelfPermission(this@MainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    callback?.invoke(origin, true, false)
                } else {
                    geoOrigin = origin
                    geoCallback = callback
                    // 标记"已走过系统弹框"——之后前端 JS 状态按 prompt/denied 走
                    getSharedPreferences(PREF, MODE_PRIVATE).edit().putBoolean(KEY_LOC_ASKED, true).apply()
                    ActivityCompat.requestPermissions(this@MainActivity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                        REQ_LOCATION)
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Settles any earlier unanswered chooser with null before replacing it; otherwise
                // that earlier request would never complete.
                uploadMessage?.onReceiveValue(null)
                uploadMessage = filePathCallback
                // A page input that asks for capture opens the camera; every other input opens the
                // gallery.
                val wantCapture = fileChooserParams?.isCaptureEnabled == true
                if (wantCapture) openCamera() else openGallery()
                return true
            }
        }
    }

    // 拍照 → 写到 cache/images/IMG_*.jpg，经 FileProvider 生成 content:// URI 喂给系统相机
    private fun openCamera() {
        val dest = createImageFile()
        cameraUri = dest?.let {
            FileProvider.getUriForFile(this, "$packageName.fileprovider", it)
        }
        // A null URI happens only when createImageFile failed; the upload then continues through
        // the gallery instead of being dropped.
        if (cameraUri == null) {
            android.widget.Toast.makeText(this, "相机不可用，请从相册选择", android.widget.Toast.LENGTH_SHORT).show()
            openGallery()
            return
        }
        val camIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply { putExtra(MediaStore.EXTRA_OUTPUT, cameraUri) }
        try { startActivityForResult(camIntent, REQ_UPLOAD) } catch (e: Exception) {
            // Cleared so a later gallery result is not mistaken for a camera shot.
            cameraUri = null
            android.widget.Toast.makeText(this, "未找到可用的相机，请从相册选择", android.widget.Toast.LENGTH_SHORT).show()
            openGallery()
        }
    }

    // 相册：依次尝试 PICK（AOSP 标准）→ GET_CONTENT（通用回退），部分 ROM 逐个试
    private fun openGallery() {
        val getContent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
        // ACTION_PICK is tried first and GET_CONTENT second. The first intent that starts returns
        // at once, so the failure handling below runs only if both throw.
        for (candidate in arrayOf(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), getContent)) {
            try { startActivityForResult(candidate, REQ_UPLOAD); return } catch (_: Exception) {}
        }
        // Both intents failed, so the page's callback is answered with null to free the chooser.
        uploadMessage?.onReceiveValue(null); uploadMessage = null; cameraUri = null
        android.widget.Toast.makeText(this, "无法打开相册", android.widget.Toast.LENGTH_SHORT).show()
    }

    /**
     * Each call makes a new name from the current millisecond, so repeated shots do not overwrite
     * one another.
     */
    private fun createImageFile(): File? = try {
        val dir = File(cacheDir, "images").apply { if (!exists()) mkdirs() }
        File(dir, "IMG_${System.currentTimeMillis()}.jpg")
    } catch (e: Exception) { null }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_UPLOAD) {
            // 相册 = data 带图 URI；相机 = data 为空，用之前拍照写好的 cameraUri
            val picked = data?.data
            val res: Array<Uri>? = when {
                resultCode == RESULT_OK && picked != null -> arrayOf(picked)
                resultCode == RESULT_OK -> cameraUri?.let { arrayOf(it) }
                else -> null
            }
            uploadMessage?.onReceiveValue(res)
            // Both fields are cleared after answering, so the same callback or photo URI is never
            // delivered twice.
            uploadMessage = null
            cameraUri = null
        }
    }

    /**
     * 页面调用的原生桥（window.RiderNative）。
     */
    inner class WebApp {
        /** 当前应用的「定位」权限状态，页面据此引导用户授权或去系统设置。 */
        @Suppress("unused")
        @JavascriptInterface
        fun locationState(): String {
            // Returns one of three states. "granted" means fine location is held. "prompt" means
            // it was never asked, or the system would still show the dialog. "denied" means it was
            // asked and the system will no longer show the dialog, so the page must send the user
            // to settings.
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) return "granted"
            val asked = prefLocAsked()
            if (!asked) return "prompt"
            // 走过弹框且未授权：系统判定可再次请求=未永久拒绝(prompt)；不可再请求=被勾"不再询问"(denied)
            val canRequest = ActivityCompat.shouldShowRequestPermissionRationale(
                this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
            return if (canRequest) "prompt" else "denied"
        }

        /** 打开本应用的系统权限设置页，用于永久拒绝后重新开启定位。 */
        @Suppress("unused")
        @JavascriptInterface
        fun openAppSettings() {
            // Bridge methods are called off the main thread, so anything that starts an activity
            // or shows a toast is posted to the UI thread.
            runOnUiThread {
                try {
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")))
                } catch (e: Exception) {
                    android.widget.Toast.makeText(this@MainActivity, "请到手机设置里开启定位权限", android.widget.Toast.LENGTH_LONG).show()
                }
            }
        }

        /** 打开系统「位置信息」总开关。 */
        @Suppress("unused")
        @JavascriptInterface
        fun openLocationSettings() {
            runOnUiThread {
                try { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                catch (e: Exception) {
                    android.widget.Toast.makeText(this@MainActivity, "请到手机设置里开启定位", android.widget.Toast.LENGTH_LONG).show()
                }
            }
        }

        /** 拨打客户电话（系统拨号器）。 */
        @JavascriptInterface
        fun dial(phone: String) {
            runOnUiThread {
                // If no dialer can open the number, the number itself is shown in a toast.
                try { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }
                catch (e: Exception) { android.widget.Toast.makeText(this@MainActivity, "$phone", android.widget.Toast.LENGTH_SHORT).show() }
            }
        }

        /** 当前应用版本号（versionName），只读版本号、零权限。 */
        @JavascriptInterface
        fun appVersion(): String = try {
            // Falls back to an empty string when the package lookup fails or versionName is null,
            // so the page always receives a string.
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (e: Exception) { "" }

        /** 已装地图应用清单（逗号分隔包名），用于网页按真实装机情况显示可选地图。 */
        @JavascriptInterface
        fun installedMaps(): String = listOf("com.autonavi.minimap", "com.baidu.BaiduMap", "com.tencent.map")
            .filter { try { packageManager.getPackageInfo(it, 0); true } catch (e: Exception) { false } }
            .joinToString(",")

        /** 启动抢单守护服务（uid 去空白后为空则忽略）。 */
        @JavascriptInterface
        fun startOrderWatch(userId: String) {
            // A blank or whitespace-only uid returns before any thread hop, so the service never
            // starts without a user.
            val uid = userId.trim()
            if (uid.isEmpty()) return
            runOnUiThread { startOrderWatchInternal(uid) }
        }

        /** 停止抢单守护服务，并清掉待启动的 uid。 */
        @JavascriptInterface
        fun stopOrderWatch() {
            runOnUiThread {
                try { stopService(Intent(this@MainActivity, OrderWatchService::class.java)) } catch (_: Exception) {}
                // Drops a uid still waiting on the notification result, so a late grant cannot
                // restart a watch the page just stopped.
                pendingWatchUid = null
            }
        }

        /** 打开电池优化白名单授权。 */
        @JavascriptInterface
        fun openBatteryWhitelist() {
            runOnUiThread { requestIgnoreBattery() }
        }

        /** 页面已展示过的订单号（逗号分隔），交给守护服务记为已读。 */
        @JavascriptInterface
        fun syncSeenOrders(snCsv: String) {
            // Splits and trims the list, so "a, ,b," becomes [a, b]. An empty result skips the
            // worker, and the ingest runs on a new thread so the bridge call returns at once.
            val list = snCsv.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            if (list.isEmpty()) return
            Thread {
                OrderWatchService.ingestSeen(applicationContext, list)
            }.start()
        }
    }

    // ============ OTA 更新（开屏→检查→更新框→进度框→安装）============
    // 服务端约定：api 返回 code=1, data={app_version, url, note}

    /** 启动检查：后台查 OTA（3s 超时）；无更新/失败 → 放行进首页；有更新 → 保留开屏，弹更新框 */
    private fun bootCheckUpdate() {
        // Network work must stay off the main thread. An exception is recorded in failed and the
        // UI decision is posted back through the handler.
        Thread {
            var failed = false
            val upd = try { fetchUpdate() } catch (e: Exception) { failed = true; null }
            ui.post {
                // A newer version keeps the splash up and goes straight to the forced dialog; the
                // page is not loaded until the user updates.
                if (upd != null) {
                    // 有新版：开屏不移除，直接弹强制更新框
                    showUpdateDialog(upd.ver, upd.note, upd.url)
                } else {
                    // 无更新或网络差：直接进第一页
                    enterApp()
                    // 检查失败（网络差）时 4s 后再静默重查一次
                    if (failed) ui.postDelayed({ silentCheckUpdate() }, 4_000L)
                }
            }
        }.start()
    }

    /** 放行首屏：移除开屏、加载第一页。幂等（已放行不重复）。 */
    private fun enterApp() {
        // Guarded by appLoaded, so later calls from failed checks or resumes do nothing.
        if (appLoaded) return
        appLoaded = true
        splash?.visibility = View.GONE
        webView.loadUrl(if (USE_LOCAL_ASSETS) "file:///android_asset/index.html" else REMOTE_URL)
    }

    /**
     * 静默重查：后台静默拉更，有更新才弹原生更新框，无更新不打扰。
     * 仅放行后才查（开屏期间由启动检查驱动）；已有弹框/下载在途时跳过，避免叠框。
     */
    private fun silentCheckUpdate() {
        // During the splash, bootCheckUpdate and onResume handle updates instead. When any OTA
        // dialog is showing, the check is skipped rather than queued.
        if (!appLoaded) return
        if (updateDialog != null || progDialog != null || failDialog != null) return
        Thread {
            val upd = try { fetchUpdate() } catch (e: Exception) { null }
            // Only a newer version reaches the UI. Network or parse errors and "no update" end
            // silently, and showUpdateDialog checks the dialog guards again in case one opened
            // while the request was running.
            if (upd != null) ui.post { showUpdateDialog(upd.ver, upd.note, upd.url) }
        }.start()
    }

    private fun startRecheckLoop() {
        // Removing first keeps repeated onResume calls from stacking several copies of the tick.
        ui.removeCallbacks(recheckTick)
        ui.postDelayed(recheckTick, UPDATE_RECHECK_MS)
    }

    private fun stopRecheckLoop() {
        ui.removeCallbacks(recheckTick)
    }

    /** 拉 OTA 版本接口（短超时）；有新版返回 UpdInfo，否则 null。网络/解析异常抛给调用方 */
    private fun fetchUpdate(): UpdInfo? {
        // Throws on network or JSON errors; callers catch. The connect and read timeouts are each
        // 3 s, so one check on a slow network can take a few seconds but cannot hang the splash
        // indefinitely.
        val currentVer = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        val conn = (URL("https://rider.example/index.php?s=$UPDATE_API").openConnection() as HttpURLConnection).apply {
            connectTimeout = UPDATE_TIMEOUT_MS
            readTimeout = UPDATE_TIMEOUT_MS
            requestMethod = "GET"
        }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(body)
        // Any response without code 1 and a data object, or with an empty version or url, counts
        // as "no update" rather than an error.
        if (json.optInt("code", 0) != 1) return null
        val data = json.optJSONObject("data") ?: return null
        val newVer = data.optString("app_version", "").trim()
        val apkUrl = data.optString("url", "").trim()
        val note = data.optString("note", "").trim()
        if (newVer.isEmpty() || apkUrl.isEmpty()) return null
        // The server version must be strictly greater after numeric comparison; an equal or older
        // version returns null.
        if (!isNewer(newVer, currentVer)) return null
        return UpdInfo(newVer, note, apkUrl)
    }

    private data class UpdInfo(val ver: String, val note: String, val url: String)

    /** 有更新 → 弹原生更新框（强制：无取消）。 */
    private fun showUpdateDialog(newVer: String, note: String, apkUrl: String) {
        /**
         * Returns when the activity is going away or any OTA dialog is already shown, so a boot
         * check, a resume and a silent check cannot stack dialogs.
         */
        if (isFinishing || isDestroyed || updateDialog != null || progDialog != null || failDialog != null) return
        pendingVer = newVer; pendingNote = note; pendingUrl = apkUrl
        val msg = buildString {
            append(newVer).append('\n')
            if (note.isNotBlank()) append('\n').append(note).append('\n')
            append("\n本次为强制更新，更新完才能继续接单。")
        }
        /**
         * There is no negative button and the dialog cannot be cancelled or dismissed by touch, so
         * the only way out is the download.
         */
        updateDialog = AlertDialog.Builder(this)
            .setTitle("")
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok) { _, _ -> downloadApk(apkUrl) }
            .create().apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
            }
        updateDialog?.show()
    }

    /** 开始下载（DownloadManager，进通知栏）；完成广播触发安装。新下载开始前清旧记录 */
    private fun downloadApk(url: String) {
        pendingUrl = url
        // The update dialog must be cleared before the progress dialog opens; otherwise the guards
        // in showUpdateDialog would still see it.
        updateDialog?.dismiss(); updateDialog = null

        try {
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            if (downloadId != -1L) {
                // Removes the previous attempt's record and file before a retry; removal errors
                // are ignored.
                try { dm.remove(downloadId) } catch (_: Exception) {}
            }
            val req = DownloadManager.Request(Uri.parse(url))
                .setTitle("")
                .setDescription("正在下载新版本安装包")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "rider_update.apk")
                .setMimeType("application/vnd.android.package-archive")
            // The id is saved before polling starts because pollProgress and the receiver both
            // look the download up by it.
            downloadId = dm.enqueue(req)
            showProgressDialog(pendingVer)
            // 轮询进度：300ms 一次 query 拿 bytes_so_far/total_size
            polling = true
            ui.post(pollProgress)
        } catch (e: Exception) {
            // A bad URL or a missing service reaches the failure dialog with reason -1, which
            // offers a retry.
            onDownloadFailed(-1)
        }
    }

    /** 进度框：横条进度 + 百分比文字。进度由 query 轮询推动更新 */
    private fun showProgressDialog(newVer: String) {
        // Sizes are converted from dp to pixels; at a density of 3.0 the 24 dp side padding
        // becomes 72 px.
        if (isFinishing || isDestroyed || progDialog != null) return
        val density = resources.displayMetrics.density
        val pad = (24 * density).toInt()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, (10 * density).toInt(), pad, 0)
        }
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Starts indeterminate because the total size is unknown until the first poll reports
            // one.
            max = 100; progress = 0; isIndeterminate = true
        }
        val txt = TextView(this).apply {
            text = ""; textSize = 13f
            gravity = Gravity.END
            setPadding(0, (8 * density).toInt(), 0, (10 * density).toInt())
        }
        box.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        box.addView(txt, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        progBar = bar; progText = txt

        progDialog = AlertDialog.Builder(this)
            .setTitle("正在下载新版本 $newVer")
            .setView(box)
            .setCancelable(false)
            .create().apply { setCanceledOnTouchOutside(false) }
        progDialog?.show()
    }

    /** 轮询系统 DownloadManager 查本次下载进度，更新进度框；成功/失败/被取消后停轮询，查询异常时继续轮询 */
    private val pollProgress = object : Runnable {
        override fun run() {
            if (!polling) return
            try {
                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val q = DownloadManager.Query().setFilterById(downloadId)
                dm.query(q)?.use { c ->
                    if (c.moveToFirst()) {
                        // Worked case: with 5,242,880 of 20,971,520 bytes the value is 25 and the
                        // bar turns determinate. With no total but 3,145,728 bytes received, the
                        // text reads "3.0 MB" and the bar stays indeterminate.
                        val status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        val soFar = cursorLong(c, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        val total = cursorLong(c, DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        if (total > 0) {
                            val pct = ((soFar * 100) / total).toInt().coerceIn(0, 100)
                            progBar?.isIndeterminate = false
                            progBar?.progress = pct
                            progText?.text = "$pct%"
                        } else if (soFar > 0) {
                            progText?.text = String.format("%.1f MB", soFar / 1048576.0)
                        }
                        when (status) {
                            // Success returns without reposting, which ends the loop; the
                            // completion broadcast then calls installApk, which closes the dialog.
                            DownloadManager.STATUS_SUCCESSFUL -> return   // 成功由广播触发安装，停轮询
                            DownloadManager.STATUS_FAILED -> {
                                val reason = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                                onDownloadFailed(reason); return
                            }
                        }
                    } else { onDownloadFailed(-1); return }   // 记录没了：下载已被取消
                }
            } catch (_: Exception) {}
            // Any other status, or a query exception, schedules the next poll 300 ms later.
            ui.postDelayed(this, 300)
        }
    }

    private fun cursorLong(c: Cursor, col: String): Long {
        // A missing column reads as 0, which the caller treats as "size unknown".
        val i = c.getColumnIndex(col); return if (i >= 0) c.getLong(i) else 0
    }

    /** 停轮询 + 关进度框（下载成功安装前/失败时调） */
    private fun stopPolling() {
        polling = false
        // Clears the flag and removes the queued runnable; either alone could let one more tick
        // run.
        ui.removeCallbacks(pollProgress)
        progDialog?.dismiss(); progDialog = null
        progBar = null; progText = null
    }

    /**
     * Polling always stops first. The dialog is skipped if the activity is closing or a failure
     * dialog is already shown.
     */
    private fun onDownloadFailed(reason: Int) {
        stopPolling()
        if (isFinishing || isDestroyed) return
        if (failDialog != null) return
        // A DownloadManager reason of 0 or more is shown as a number; -1 marks failures without a
        // system reason and leaves the message empty.
        val msg = if (reason >= 0) "$reason" else ""
        failDialog = AlertDialog.Builder(this)
            .setTitle("")
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok) { _, _ -> failDialog = null; downloadApk(pendingUrl) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
            .setCancelable(false)
            .create().apply {
                setCanceledOnTouchOutside(false)
                show()
            }
    }

    /** 下载完成 → 停轮询关框 → ACTION_VIEW 装 APK（DownloadManager 给的 URI + 新任务/读授权标志） */
    private fun installApk(id: Long) {
        stopPolling()
        try {
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // A null URI means the file is unavailable and goes through the retry dialog. Any
            // other error only shows a toast, and no retry dialog is offered.
            val apkUri = dm.getUriForDownloadedFile(id)
            if (apkUri == null) { onDownloadFailed(-1); return }
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI; NEW_TASK runs it as its
                // own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(intent)
        } catch (e: Exception) {
            android.widget.Toast.makeText(this, "${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /** 比较「服务端版本」是否大于「当前版本」。 */
    private fun isNewer(server: String, current: String): Boolean {
        // Compares part by part and pads the shorter version with zeros. "1.10.0" against "1.9"
        // gives 10 > 9, so it is newer. "2.0" against "2.0.0" is equal, so it is not. An
        // unparsable version on either side returns false.
        val s = verParts(server); val c = verParts(current)
        if (s.isEmpty() || c.isEmpty()) return false
        for (i in 0 until maxOf(s.size, c.size)) {
            val sv = s.getOrElse(i) { 0 }
            val cv = c.getOrElse(i) { 0 }
            if (sv != cv) return sv > cv
        }
        return false
    }

    private fun verParts(v: String): List<Int> {
        val t = v.trim().trimStart(*charArrayOf())
        // Accepts only digits separated by single dots, so "1.2-beta" or "1..2" yields an empty
        // list. A part too large for Int, such as "99999999999", becomes 0.
        if (t.isEmpty() || !t.matches(Regex("^[0-9]+(\\.[0-9]+)*$"))) return listOf()
        return t.split('.').map { it.toIntOrNull() ?: 0 }
    }

    // ============ 生命周期 ============
    override fun onResume() {
        super.onResume()
        // Set on every resume and cleared in onPause.
        isForeground = true
        // 通知页面「回到前台」
        webView.evaluateJavascript("window.__riderResume && window.__riderResume()", null)
        // Before the page loads, a remembered update whose dialog is gone is shown again. After it
        // loads, an immediate check runs and the 5-minute loop restarts.
        if (!appLoaded) {
            // 开屏期间：有待升版本且没有弹框在途时，补弹一次更新框
            if (pendingVer.isNotEmpty() && updateDialog == null && progDialog == null && failDialog == null) {
                showUpdateDialog(pendingVer, pendingNote, pendingUrl)
            }
        } else {
            // 放行后：回前台立即静默重查一次 + 起定时重查（无更新不打扰）
            silentCheckUpdate()
            startRecheckLoop()
        }
    }

    override fun onPause() {
        super.onPause()
        // The loop stops while the activity is in the background; onResume runs a check at once
        // and restarts it.
        stopRecheckLoop()
        isForeground = false
    }

    override fun onBackPressed() {
        // 页面 window.__riderBack 处理了返回则返回 "true"；
        // 否则能回退就 goBack，不能则 finish。
        webView.evaluateJavascript("window.__riderBack ? window.__riderBack() : false") { res ->
            if (res != "true") {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        }
    }

    override fun onDestroy() {
        // Dialogs are closed and both handler loops stopped before the WebView is destroyed, so no
        // queued runnable touches it afterward.
        updateDialog?.dismiss()
        failDialog?.dismiss()
        stopRecheckLoop()
        stopPolling()
        // Unregistering throws if the receiver is not registered; the error is ignored so teardown
        // continues.
        try { unregisterReceiver(downloadReceiver) } catch (_: Exception) {}
        webView.destroy()
        super.onDestroy()
    }

    // ============ 抢单守护 / 电池白名单 ============
    // 由页面 RiderNative.startOrderWatch(userId) 调过来。
    // Android 13+ 先申请 POST_NOTIFICATIONS，权限结果回来后再起服务。

    private fun startOrderWatchInternal(uid: String) {
        // From Android 13 (API 33) the foreground service's notification needs POST_NOTIFICATIONS
        // at runtime. The uid is parked and the start resumes in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            pendingWatchUid = uid
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTI)
            return
        }
        launchWatch(uid)
    }

    private fun launchWatch(uid: String) {
        try {
            // A failed start shows the exception message in a toast, and the battery prompt is
            // then skipped.
            ContextCompat.startForegroundService(this, Intent(this, OrderWatchService::class.java).putExtra("uid", uid))
            maybeRequestBatteryWhitelist()
        } catch (e: Exception) {
            android.widget.Toast.makeText(this, "${e.message}", android.widget.Toast.LENGTH_LONG).show()
        }
    }

    /** 首次起服务时问一次电池白名单，避免息屏后后台被系统限制 */
    private fun maybeRequestBatteryWhitelist() {
        val sp = getSharedPreferences(PREF, MODE_PRIVATE)
        // The flag is written before the dialog appears, so the prompt is offered at most once per
        // install even if the user cancels or the dialog fails to show.
        if (sp.getBoolean(KEY_BATTERY_ASKED, false)) return
        sp.edit().putBoolean(KEY_BATTERY_ASKED, true).apply()
        // 延迟 800ms 再弹
        ui.postDelayed({
            try {
                AlertDialog.Builder(this)
                    .setTitle("让新订单在熄屏时也能响")
                    .setMessage("手机默认会在锁屏几分钟后限制后台应用，导致收不到新订单提醒。\n\n点「去设置」→ 在弹出的系统页面里选「允许」即可。\n设置好之后不需要再做任何操作，有新单会自动响铃。")
                    .setPositiveButton(android.R.string.ok) { _, _ -> requestIgnoreBattery() }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            } catch (e: Exception) { /* 部分 ROM 弹窗异常别崩 */ }
        }, 800)
    }

    /** 弹系统「忽略电池优化」授权框，需用户在系统页面确认 */
    private fun requestIgnoreBattery() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // An app already exempt gets a toast instead of the system dialog. Otherwise the
            // direct request is tried first and the general battery settings list second.
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                android.widget.Toast.makeText(this, "已经在后台运行白名单里了", android.widget.Toast.LENGTH_SHORT).show()
                return
            }
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        } catch (e: Exception) {
            // 不支持直跳时，走通用电池优化列表兜底
            try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } catch (e2: Exception) {
                android.widget.Toast.makeText(this, "请到系统设置里手动允许本应用后台运行", android.widget.Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Answers the parked geolocation callback with the first result, which is fine location,
        // and clears it so the WebView is answered only once.
        if (requestCode == REQ_LOCATION) {
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            geoCallback?.invoke(geoOrigin, granted, false)
            geoCallback = null
            geoOrigin = null
        }
        if (requestCode == REQ_NOTI) {
            // The service starts whether or not permission was granted; a refusal only adds a
            // toast.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            val uid = pendingWatchUid
            pendingWatchUid = null
            if (uid != null) launchWatch(uid)
            if (!granted) {
                android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Defaults to false, so a fresh install reports "prompt" from locationState.
     */
    private fun prefLocAsked(): Boolean =
        getSharedPreferences(PREF, MODE_PRIVATE).getBoolean(KEY_LOC_ASKED, false)

    // ============ 开屏布局（"正在检查更新…"）============

    /** 极简白底开屏：名称 + "正在检查更新…"。 */
    private fun buildSplash(): View {
        // Pixel padding is derived from the display density, so the 10 dp gap between the two
        // lines scales with the screen.
        val dp = resources.displayMetrics.density
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Centres both text views horizontally and vertically; the white background hides the
            // WebView until enterApp sets the splash to GONE.
            gravity = Gravity.CENTER                       // 垂直居中
            setBackgroundColor(Color.WHITE)
        }
        // 主名
        val title = TextView(this).apply {
            text = ""
            textSize = 20f
            gravity = Gravity.CENTER
        }
        // 副文案：正在检查更新…
        val sub = TextView(this).apply {
            text = "正在检查更新…"
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#999999"))
            setPadding(0, (10 * dp).toInt(), 0, 0)
        }
        box.addView(title)
        box.addView(sub)
        return box
    }
}
