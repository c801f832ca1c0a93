/*
 * Hosts one shared WebView in a single activity and keeps the splash screen and a loading view up
 * until the page reports it is visible; if the page is not visible within the timeout, it shows an
 * offline view with a retry button. Launch and new intents become page loads or page commands
 * through WebViewHolder. Requests from the page for camera or microphone, files, screen capture
 * and push go through Android result launchers, and each outcome is sent back with
 * WebViewHolder.command. Call state keeps the screen on, shows the activity over the lock screen
 * and shows a bar for returning to the call. When the activity stops, the WebView is paused only
 * after QUIET_AFTER_MS, and never while a call runs.
 */
package com.brarerel.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : AppCompatActivity() {

  private lateinit var root: ViewGroup
  private lateinit var container: FrameLayout
  private lateinit var offline: View
  private lateinit var loading: View
  private var callBar: TextView? = null
  /**
   * The theme last passed to applyTheme. attachWebView and openCustomTab read it for their
   * colours.
   */
  private var dark = false
  /**
   * True between onStart and onStop. onCallStateChanged uses it to tell whether a call ended while
   * the activity was hidden.
   */
  private var started = false
  /**
   * At most one chooser waits at a time. It receives null before it is replaced or when the
   * activity is destroyed, so the page is never left waiting.
   */
  private var fileCallback: ValueCallback<Array<Uri>>? = null

  // The splash screen stays up until the page is visible or the fallback delay runs out.
  private var keepSplash = true

  private var pendingWebPermission: PermissionRequest? = null
  private var pendingCallPermission: (() -> Unit)? = null

  /**
   * One launcher serves both WebView permission requests and call permission requests. The result
   * settles whichever of the two is pending. grantAllowed checks the real grant state again, so a
   * partial grant passes on only the resources that were allowed.
   */
  private val callPermissions = registerForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions()
  ) { result ->
    val webRequest = pendingWebPermission
    pendingWebPermission = null
    webRequest?.let { grantAllowed(it) }
    val callDone = pendingCallPermission
    pendingCallPermission = null
    callDone?.invoke()
    // Any refusal shows the toast. An empty result, as when the dialog is dismissed, shows
    // nothing, because any on an empty map is false.
    if (result.values.any { !it }) {
      Toast.makeText(this, R.string.permissionNeeded, Toast.LENGTH_LONG).show()
    }
    // Permissions may have changed, so give the call service another try.
    WebViewHolder.retryCallService(applicationContext)
  }

  private val notificationPermission = registerForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { granted ->
    // A refusal without a rationale to show means Android will no longer ask,
    // so remember that notifications are denied for good.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Example: refused and no rationale to show stores true; a later grant stores false and
      // clears it again.
      Prefs.setNotificationsDenied(
        this,
        !granted && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
      )
    }
    afterNotificationPermission(granted)
  }

  private val screenConsent = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
  ) { result ->
    val data = result.data
    // Screen sharing is also denied if the call ended while the system consent dialog was open.
    if (result.resultCode != Activity.RESULT_OK || data == null || !WebViewHolder.inCall) {
      WebViewHolder.command("screenShare", "denied")
      return@registerForActivityResult
    }
    // The result code and data from the consent are passed on to CallService together with the
    // call's title and video flag.
    CallService.startScreen(
      applicationContext, WebViewHolder.callTitle, WebViewHolder.callVideo, result.resultCode, data
    )
  }

  private val filePicker = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult()
  ) { result ->
    fileCallback?.onReceiveValue(
      WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
    )
    fileCallback = null
  }

  /**
   * Runs every delayed task on the main thread. onDestroy clears it, so no task touches views
   * after the activity is gone.
   */
  private val handler = Handler(Looper.getMainLooper())

  // Sends the page to the background and pauses the WebView, unless a call is running.
  private val goQuiet = Runnable {
    if (!WebViewHolder.inCall) {
      WebViewHolder.command("background", true)
      WebViewHolder.webView?.onPause()
    }
  }

  // Shows the offline page when the first page has not appeared in time.
  private val loadingStuck = Runnable { if (!WebViewHolder.firstPageShown) showOffline() }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The splash screen must be installed before super.onCreate.
    val splash = installSplashScreen()
    super.onCreate(savedInstanceState)
    splash.setKeepOnScreenCondition { keepSplash }
    // Never let a stuck page keep the app behind the splash screen forever.
    handler.postDelayed({ keepSplash = false }, 4_000)

    WindowCompat.setDecorFitsSystemWindows(window, false)
    setContentView(R.layout.activity_main)
    root = findViewById(R.id.root)
    container = findViewById(R.id.webContainer)
    offline = findViewById(R.id.offline)
    loading = findViewById(R.id.loading)

    findViewById<View>(R.id.retry).setOnClickListener {
      offline.visibility = View.GONE
      // A failed first load has no URL to reload, so start from the shell again.
      val web = WebViewHolder.webView
      // The retry hides the offline view, and watchLoading brings back the loading view and a
      // fresh timeout.
      if (web?.url == null) WebViewHolder.load(LocalUi.startPath()) else web?.reload()
      if (!WebViewHolder.firstPageShown) watchLoading()
    }

    // The content is drawn edge to edge, so it has to keep clear of the system bars.
    ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
      val bars = insets.getInsets(
        WindowInsetsCompat.Type.systemBars() or
          WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime()
      )
      // All three layers get the same padding. The IME is included, so an open keyboard shrinks
      // the area the page uses.
      container.setPadding(bars.left, bars.top, bars.right, bars.bottom)
      offline.setPadding(bars.left, bars.top, bars.right, bars.bottom)
      loading.setPadding(bars.left, bars.top, bars.right, bars.bottom)
      // The insets are returned unconsumed, so child views still receive them.
      insets
    }

    // applyTheme runs first so that attachWebView paints the WebView with the right background.
    applyTheme(systemDark())
    attachWebView()

    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        val web = WebViewHolder.webView
        // When there is no history left, the task moves to the back instead of finishing, so the
        // activity and its WebView stay alive.
        if (web != null && web.canGoBack()) web.goBack() else moveTaskToBack(true)
      }
    })

    // A false result from handleIntent, together with a WebView that already has a URL, means a
    // page from an earlier activity stays as it is.
    if (!handleIntent(intent) && WebViewHolder.webView?.url == null) {
      // First ever launch, or the process died and the task was rebuilt.
      WebViewHolder.load(LocalUi.startPath())
    }
    // Restores the call state on the window when a call is still running as the activity is
    // created again.
    if (WebViewHolder.inCall) onCallStateChanged(true)
  }

  private fun attachWebView() {
    val web = WebViewHolder.obtain(this)
    web.setBackgroundColor(if (dark) DARK else LIGHT)
    container.addView(
      web, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
      )
    )
    // firstPageShown is read from WebViewHolder, so it can already be true when an earlier
    // activity instance showed a page.
    if (WebViewHolder.firstPageShown) {
      // A page this process has already painted needs no splash or loading view.
      keepSplash = false
      loading.visibility = View.GONE
    } else {
      watchLoading()
    }
  }

  private fun watchLoading() {
    loading.visibility = View.VISIBLE
    // Removing first keeps a single timeout pending, so repeated retries do not stack timers.
    handler.removeCallbacks(loadingStuck)
    handler.postDelayed(loadingStuck, LOADING_TIMEOUT_MS)
  }

  // Stops the call service, remounts the WebView and loads the app page.
  fun recreateWebView() {
    CallService.stop(this)
    attachWebView()
    WebViewHolder.load("/app")
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Stores the new intent so later calls to getIntent see it and not the launch intent.
    setIntent(intent)
    handleIntent(intent)
  }

  /**
   * Returns true when it started a load, or when the page already has a URL. onCreate loads the
   * start path only when this returns false.
   */
  private fun handleIntent(intent: Intent?): Boolean {
    if (intent == null) return false
    when (intent.action) {
      Intent.ACTION_VIEW -> {
        val uri = intent.data
        // Links to other sites are not loaded here; a false result lets onCreate fall back to the
        // start path.
        if (!Site.isOwn(uri)) return false
        WebViewHolder.load(uri.toString())
        return true
      }
      ACTION_OPEN_URL -> {
        val url = intent.getStringExtra(EXTRA_URL) ?: return false
        // Only paths and URLs of the own site are loaded.
        if (!url.startsWith("/") && !Site.isOwn(url)) return false
        WebViewHolder.load(url)
        return true
      }
      ACTION_SHOW_CALL -> {
        if (NativeCall.active) NativeCall.showCallScreen()
        // Showing the call screen loads nothing. True only tells onCreate that a page is already
        // there.
        return WebViewHolder.webView?.url != null
      }
      ACTION_ANSWER -> {
        val callId = intent.getStringExtra("callId") ?: return false
        // The answer goes through the page: directly if the app page is loaded,
        // otherwise as part of the URL it is loaded with.
        Notifications.stopRinging(this, callId)
        // An answered call has to be visible even when the device is locked.
        showOverLockScreen(true)
        if (WebViewHolder.onAppPage()) {
          WebViewHolder.command("answer", callId)
        } else {
          WebViewHolder.load("/app?answer=$callId")
        }
        return true
      }
    }
    return false
  }

  override fun onStart() {
    super.onStart()
    started = true
    // Cancels a pending goQuiet, so returning within QUIET_AFTER_MS never pauses the WebView.
    handler.removeCallbacks(goQuiet)
    WebViewHolder.webView?.onResume()
    WebViewHolder.command("background", false)
    Updater.onAppShown(this)
    updateCallBar()
  }

  override fun onStop() {
    started = false
    // A configuration change brings a new instance back at once, so it neither counts as hidden
    // nor starts the quiet timer.
    if (!isChangingConfigurations) Updater.onAppHidden(applicationContext)
    // Writes cookies to storage while the app leaves the foreground.
    CookieManager.getInstance().flush()
    // Do not go quiet while a call is alive.
    if (!isChangingConfigurations && !WebViewHolder.inCall) {
      handler.postDelayed(goQuiet, QUIET_AFTER_MS)
    }
    super.onStop()
  }

  override fun onDestroy() {
    handler.removeCallbacksAndMessages(null)
    // A pending WebView permission request is denied and a pending file chooser gets null, so the
    // page does not wait forever.
    pendingWebPermission?.deny()
    pendingWebPermission = null
    fileCallback?.onReceiveValue(null)
    fileCallback = null
    // WebViewHolder.release is skipped when the activity is only being recreated.
    if (!isChangingConfigurations) WebViewHolder.release(this)
    super.onDestroy()
  }

  fun onCallStateChanged(inCall: Boolean) {
    showOverLockScreen(inCall)
    updateCallBar()
    if (inCall) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // onStop does not schedule goQuiet while a call runs. If the call ends while the activity is
    // hidden, the quiet timer starts here.
    if (!inCall && !started) {
      handler.removeCallbacks(goQuiet)
      handler.postDelayed(goQuiet, QUIET_AFTER_MS)
    }
  }

  fun requestCallPermissions(permissions: List<String>, done: () -> Unit) {
    // An earlier ask that is still open is resolved first, so its caller is not
    // left waiting.
    pendingCallPermission?.invoke()
    pendingCallPermission = done
    // The result arrives in callPermissions, which runs done.
    callPermissions.launch(permissions.toTypedArray())
  }

  fun updateCallBar() {
    // The bar shows only while a native call is active and no CallActivity is open.
    val show = NativeCall.active && CallActivity.current == null
    val bar = callBar
    if (!show) {
      bar?.visibility = View.GONE
      return
    }
    // The bar is built once, when it is first needed, and reused after that.
    val made = bar ?: TextView(this).apply {
      setText(R.string.callReturn)
      setTextColor(Color.WHITE)
      textSize = 15f
      gravity = Gravity.CENTER
      setBackgroundColor(ContextCompat.getColor(context, R.color.answer))
      // Ten density units in pixels; for example, density 3 gives 30 pixels.
      val pad = (10 * resources.displayMetrics.density).toInt()
      setPadding(pad, pad, pad, pad)
      setOnClickListener { NativeCall.showCallScreen() }
      root.addView(
        this,
        FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.WRAP_CONTENT,
          Gravity.BOTTOM
        )
      )
      callBar = this
    }
    made.visibility = View.VISIBLE
    // The bottom inset is added to the container's padding, so lift the bar clear of it.
    made.translationY = -container.paddingBottom.toFloat()
  }

  fun requestScreenShare() {
    val mpm = getSystemService(MediaProjectionManager::class.java)
    try {
      screenConsent.launch(mpm.createScreenCaptureIntent())
    } catch (e: Exception) {
      // If the consent intent cannot be launched, the page is told about the error instead of
      // waiting.
      WebViewHolder.command("screenShare", "error")
    }
  }

  private fun showOverLockScreen(on: Boolean) {
    // Android 8.1 and later use activity methods; earlier versions use window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(on)
      setTurnScreenOn(on)
    } else {
      @Suppress("DEPRECATION")
      if (on) window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
      else window.clearFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
  }

  /**
   * Unlike onPageVisible, this also hides the offline view, after a load has succeeded.
   */
  fun onPageShown() {
    onPageVisible()
    offline.visibility = View.GONE
  }

  // Lifts the splash screen and the loading view once something is on screen.
  fun onPageVisible() {
    keepSplash = false
    loading.visibility = View.GONE
    handler.removeCallbacks(loadingStuck)
  }

  fun showOffline() {
    // The splash, the loading view and its timeout are all cleared, so only the offline view
    // remains.
    keepSplash = false
    loading.visibility = View.GONE
    handler.removeCallbacks(loadingStuck)
    offline.visibility = View.VISIBLE
  }

  // --- Theme ------------------------------------------------------------

  fun applyTheme(dark: Boolean) {
    this.dark = dark
    val bg = if (dark) DARK else LIGHT
    root.setBackgroundColor(bg)
    offline.setBackgroundColor(bg)
    loading.setBackgroundColor(bg)
    WebViewHolder.webView?.setBackgroundColor(bg)
    WindowInsetsControllerCompat(window, root).apply {
      // A light theme gets dark system bar icons, and a dark theme light ones.
      isAppearanceLightStatusBars = !dark
      isAppearanceLightNavigationBars = !dark
    }
  }

  private fun systemDark(): Boolean =
    (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

  // --- WebChromeClient callbacks ----------------------------------------

  private fun androidPermissionFor(resource: String): String? = when (resource) {
    // Maps a WebView resource to an Android permission. Any other resource gives null and is never
    // granted.
    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
    else -> null
  }

  private fun granted(permission: String) =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

  fun requestWebPermissions(request: PermissionRequest) {
    // Example: video and audio requested, camera already granted, gives needed = [RECORD_AUDIO].
    val needed = request.resources.mapNotNull(::androidPermissionFor)
      .filterNot(::granted).distinct()
    if (needed.isEmpty()) {
      grantAllowed(request)
      return
    }
    // Only one WebView request is kept pending; an older one is denied.
    pendingWebPermission?.deny()
    pendingWebPermission = request
    callPermissions.launch(needed.toTypedArray())
  }

  private fun grantAllowed(request: PermissionRequest) {
    // Example: video and audio requested with only the camera granted grants just the video
    // resource. If nothing is left, the whole request is denied.
    val allowed = request.resources.filter { res ->
      androidPermissionFor(res)?.let(::granted) ?: false
    }
    if (allowed.isEmpty()) request.deny() else request.grant(allowed.toTypedArray())
  }

  fun openFileChooser(
    callback: ValueCallback<Array<Uri>>,
    params: WebChromeClient.FileChooserParams
  ): Boolean {
    fileCallback?.onReceiveValue(null)
    fileCallback = callback
    // True means the chooser was launched. False when no activity handles the intent, and then the
    // callback is cleared without being called.
    return try {
      filePicker.launch(params.createIntent())
      true
    } catch (_: ActivityNotFoundException) {
      fileCallback = null
      false
    }
  }

  // --- Push --------------------------------------------------------------

  // Runs when the page asks to turn push on. The page learns the result by message.
  fun enablePush() {
    if (!Push.available(this)) {
      WebViewHolder.command("pushResult", Push.status(this), "")
      return
    }
    // On Android 13 and later the runtime permission comes first. Its result returns through
    // notificationPermission, which continues with afterNotificationPermission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Push.permissionGranted(this)) {
      notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
      return
    }
    afterNotificationPermission(true)
  }

  private fun afterNotificationPermission(granted: Boolean) {
    if (!granted) {
      WebViewHolder.command("pushResult", Push.status(this), "")
      return
    }
    // Notifications can be off in settings even when the permission is granted. The settings
    // screen is opened and the page hears "denied".
    if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
      openSettings(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      WebViewHolder.command("pushResult", "denied", "")
      return
    }
    Prefs.setPushOff(this, false)
    // Full-screen intents are a setting of their own on Android 14, and
    // granting notification permission does not grant them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
      !getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    ) {
      openSettings(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
    }
    // An empty token is reported as "unsupported"; any other token is sent together with the
    // current push status.
    Push.fetchToken(this) { token ->
      WebViewHolder.command("pushResult", if (token.isEmpty()) "unsupported" else Push.status(this), token)
    }
  }

  fun openSettings(action: String) {
    val intent = Intent(action)
      .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
      .setData(Uri.fromParts("package", packageName, null))
    // If a device has no screen for the given action, the app details screen opens instead.
    try {
      startActivity(intent)
    } catch (_: ActivityNotFoundException) {
      startActivity(
        Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)
        )
      )
    }
  }

  // --- External navigation ----------------------------------------------

  fun openCustomTab(uri: Uri) {
    // The custom tab toolbar matches the current theme's background.
    val scheme = CustomTabColorSchemeParams.Builder()
      .setToolbarColor(if (dark) DARK else LIGHT).build()
    try {
      CustomTabsIntent.Builder()
        .setDefaultColorSchemeParams(scheme)
        .setShowTitle(true)
        .build()
        .launchUrl(this, uri)
    } catch (_: ActivityNotFoundException) {
      // With no custom tab provider, the link goes to any browsable app.
      openExternal(uri)
    }
  }

  fun openExternal(uri: Uri) {
    // intent: URIs are parsed and stripped of component and selector, so they
    // can only reach browsable activities.
    val intent = if (uri.scheme == "intent") {
      try {
        Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
          component = null
          selector = null
          addCategory(Intent.CATEGORY_BROWSABLE)
        }
      } catch (_: Exception) {
        // An intent URI that cannot be parsed is dropped without any message.
        return
      }
    } else {
      Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
    }
    try {
      // When no app can open the link, nothing happens.
      startActivity(intent)
    } catch (_: ActivityNotFoundException) {
    }
  }

  companion object {
    /**
     * Actions that handleIntent recognises. ACTION_OPEN_URL carries its target in EXTRA_URL, and
     * ACTION_ANSWER carries a "callId" extra.
     */
    const val ACTION_ANSWER = "com.brarerel.app.ANSWER"
    const val ACTION_OPEN_URL = "com.brarerel.app.OPEN_URL"
    const val ACTION_SHOW_CALL = "com.brarerel.app.SHOW_CALL"

    // How long the first page may take before the offline page is shown.
    private const val LOADING_TIMEOUT_MS = 20_000L
    const val EXTRA_URL = "url"

    // How long the app stays active after it was hidden.
    private const val QUIET_AFTER_MS = 15_000L

    /**
     * Background colours for the light and dark themes. They are also used for the WebView and the
     * custom tab toolbar.
     */
    private const val LIGHT = 0xFFF3F5FB.toInt()
    private const val DARK = 0xFF0B0E1A.toInt()
  }
}
