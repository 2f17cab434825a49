/*
 * Shows a full-screen WebView that opens a fixed home page, keeps navigation on a small set of
 * hosts inside the view, and hands all other links to outside apps. Page events flow through
 * BrowserViewClient and BrowserChromeClient, which switch between the loading overlay, error
 * group, progress bar and swipe-refresh layer. The helper methods share isConnected,
 * currentLoadingUrl and the customView fields to decide which of these is shown. Connectivity is
 * read in onCreate and onResume and tracked by a network callback registered in onStart and
 * removed in onStop, while back presses, remote keys and buttons all route to the same navigation
 * helpers.
 */
package ru.quasafen.uaitishki

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import ru.quasafen.uaitishki.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /**
     * Loaded on first start, by both home buttons, and whenever a reload finds neither a committed
     * page nor a pending URL to retry.
     */
    private val homeUrl = "https://news-portal.example"
    /**
     * Hosts are matched exactly, so a link to any other host, even another subdomain of the same
     * domain, is sent out of the app by handleUrl.
     */
    private val allowedHosts = setOf("news-portal.example", "www.news-portal.example")

    /**
     * Set on both page start and page finish, so it holds a URL even when the load failed before
     * the WebView committed it; reloadCurrentPage retries it in that case.
     */
    private var currentLoadingUrl: String? = null
    /**
     * Non-null while a page element is shown fullscreen; setLoadingState, updateConnectivityUi and
     * the back handling check it so normal UI does not reappear over the fullscreen view.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Read by showError to pick the error texts and by reload and home to refuse loads;
     * showOfflineError forces it false until the callback or onResume sets it again.
     */
    private var isConnected = true

    private val connectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * A television UI mode or the leanback feature counts as TV; TV hides the bottom toolbar,
     * disables swipe refresh and keeps the screen on.
     */
    private val isTvDevice: Boolean by lazy {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /**
     * Network callbacks arrive off the main thread, so each body posts to the UI thread before
     * touching views or isConnected.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            runOnUiThread {
                isConnected = true
                updateConnectivityUi()
                // Home is loaded automatically only when the error screen is up and the WebView
                // has committed nothing, as after starting offline; a page already shown is left
                // for the user to refresh.
                if (binding.errorGroup.visibility == View.VISIBLE && binding.webView.url.isNullOrBlank()) {
                    binding.webView.loadUrl(homeUrl)
                }
            }
        }

        override fun onLost(network: Network) {
            runOnUiThread {
                // Losing one network need not mean offline, since another validated network may
                // remain, so the state is rechecked rather than set to false.
                isConnected = hasInternetConnection()
                updateConnectivityUi()
                // Only an empty WebView is replaced by the offline error; a page already loaded
                // stays readable under the offline banner.
                if (!isConnected && binding.webView.url.isNullOrBlank()) {
                    showOfflineError()
                }
            }
        }

        override fun onUnavailable() {
            runOnUiThread {
                isConnected = false
                updateConnectivityUi()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate for it to take effect.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Read before the configure calls so updateConnectivityUi and the choice of first load
        // below see the current state.
        isConnected = hasInternetConnection()

        configureWindow()
        configureWebView()
        configureButtons()
        configureSwipeRefresh()
        configureToolbar()
        updateConnectivityUi()

        // Restored WebView history wins over loading home, even when offline.
        if (savedInstanceState != null) {
            binding.webView.restoreState(savedInstanceState)
        } else if (isConnected) {
            binding.webView.loadUrl(homeUrl)
        } else {
            showOfflineError()
        }

        // Fullscreen is closed first, then web history is walked back, and only with neither does
        // the activity finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    customView != null -> hideCustomView()
                    binding.webView.canGoBack() -> binding.webView.goBack()
                    else -> finish()
                }
            }
        })
    }

    private fun configureWindow() {
        // Lets content draw behind the system bars, which enterImmersiveMode then hides.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        if (isTvDevice) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_primary)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_primary)

        // Bars can return transiently by swipe or when another window takes focus, so onResume,
        // onWindowFocusChanged and hideCustomView call this again.
        enterImmersiveMode()
    }

    private fun configureToolbar() {
        binding.bottomToolbar.isVisible = !isTvDevice
    }

    private fun configureButtons() {
        binding.btnRetry.setOnClickListener { reloadCurrentPage() }
        binding.btnHome.setOnClickListener { openHome() }
        binding.btnBack.setOnClickListener { goBack() }
        binding.btnHomeToolbar.setOnClickListener { openHome() }
        binding.btnRefresh.setOnClickListener { reloadCurrentPage() }

        val controls = listOf(
            binding.btnRetry,
            binding.btnHome,
            binding.btnBack,
            binding.btnHomeToolbar,
            binding.btnRefresh
        )

        // Mirrors focus into the selected state so drawables keyed to that state can mark the
        // button the D-pad is on.
        controls.forEach { button ->
            button.setOnFocusChangeListener { focusedView, hasFocus ->
                focusedView.isSelected = hasFocus
            }
        }
    }

    private fun configureSwipeRefresh() {
        binding.swipeRefresh.isEnabled = !isTvDevice
        binding.swipeRefresh.setColorSchemeColors(
            ContextCompat.getColor(this, R.color.brand_green)
        )
        binding.swipeRefresh.setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(this, R.color.bg_surface)
        )
        binding.swipeRefresh.setOnRefreshListener {
            if (!isConnected) {
                // Nothing will load while offline, so the spinner is stopped here; no page event
                // would stop it otherwise.
                binding.swipeRefresh.isRefreshing = false
                showOfflineError()
                return@setOnRefreshListener
            }

            // A reload needs a committed page; with none, home is loaded instead.
            if (binding.webView.url.isNullOrBlank()) {
                binding.webView.loadUrl(homeUrl)
            } else {
                binding.webView.reload()
            }
        }
    }

    private fun configureWebView() = with(binding.webView) {
        isFocusable = true
        isFocusableInTouchMode = true

        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = true
            // Lets page media start without a tap, which matters on TV where there is no touch.
            mediaPlaybackRequiresUserGesture = false
            @Suppress("DEPRECATION")
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(true)
            allowFileAccess = false
            allowContentAccess = true
            setSupportMultipleWindows(false)
            // Appends a token to the default agent string, so pages still see the standard browser
            // agent plus this app's marker.
            userAgentString = "$userAgentString UAITishki/1.0"

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
        }

        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, hence the view passed in.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

        webChromeClient = BrowserChromeClient()
        webViewClient = BrowserViewClient()
    }

    private inner class BrowserViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            currentLoadingUrl = url
            // Hides the page behind the loading overlay until onPageFinished.
            setLoadingState(true)
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            currentLoadingUrl = url
            // A failed load finishes too, after its error; the error screen then stays up until the
            // next load starts.
            if (!binding.errorGroup.isVisible) {
                setLoadingState(false)
            }
            super.onPageFinished(view, url)
        }

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Both overloads share handleUrl; returning true stops the WebView from loading the
            // URL itself.
            return handleUrl(url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return handleUrl(request?.url?.toString())
        }

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            // This legacy variant carries no request, so any error it reports shows the error
            // screen.
            showError()
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // Failures of subresources such as images or scripts are ignored so one broken asset
            // does not hide a page that loaded.
            if (request?.isForMainFrame == true) {
                showError()
            }
        }

        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler,
            error: SslError?
        ) {
            // Every certificate error cancels the load and shows the generic error; there is no
            // path to proceed.
            handler.cancel()
            showError()
        }
    }

    private inner class BrowserChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            binding.pageProgress.progress = newProgress
            // The bar shows only between 1 and 99; at 100 it hides and any swipe spinner stops,
            // and at 0 it stays hidden.
            binding.pageProgress.isVisible = newProgress in 1..99
            if (newProgress >= 100) {
                binding.swipeRefresh.isRefreshing = false
            }
            super.onProgressChanged(view, newProgress)
        }

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            if (view == null) {
                return
            }

            // A second fullscreen request while one is shown is declined at once through its own
            // callback, leaving the first view in place.
            if (customView != null) {
                callback?.onCustomViewHidden()
                return
            }

            customView = view
            customViewCallback = callback

            binding.customViewContainer.isVisible = true
            binding.customViewContainer.addView(
                view,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )

            // Every other layer is hidden so the fullscreen view is the only visible content.
            binding.swipeRefresh.isVisible = false
            binding.pageProgress.isVisible = false
            binding.loadingOverlay.isVisible = false
            binding.errorGroup.isVisible = false
            binding.bottomToolbar.isVisible = false
            binding.offlineBanner.isVisible = false
            enterImmersiveMode()
        }

        override fun onHideCustomView() {
            hideCustomView()
        }
    }

    /**
     * Returns true when the app handles the URL and false to let the WebView load it. For example,
     * "mailto:" fails the scheme check and goes external; an https link to an unlisted host goes
     * external; an https link to a listed host returns false.
     */
    private fun handleUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) {
            return false
        }

        val uri = url.toUri()
        // A URL without scheme or host yields empty strings, which fail the checks below and go to
        // an outside app.
        val scheme = uri.scheme.orEmpty()
        val host = uri.host.orEmpty()

        return when {
            !scheme.equals("http", ignoreCase = true) && !scheme.equals("https", ignoreCase = true) -> {
                openExternal(uri)
                true
            }

            host !in allowedHosts -> {
                openExternal(uri)
                true
            }

            else -> false
        }
    }

    private fun openExternal(uri: Uri) {
        // With no app to handle the URI, startActivity throws and runCatching drops the error, so
        // the tap does nothing.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    private fun setLoadingState(isLoading: Boolean) {
        // Loads that continue behind a fullscreen view must not bring the page layers back over
        // it.
        if (customView != null) {
            return
        }

        if (isLoading) {
            binding.loadingOverlay.isVisible = true
            binding.errorGroup.isVisible = false
            // INVISIBLE rather than GONE keeps the page layer's size in the layout during loading.
            binding.swipeRefresh.visibility = View.INVISIBLE
        } else {
            binding.loadingOverlay.isVisible = false
            binding.errorGroup.isVisible = false
            binding.swipeRefresh.isVisible = true
            binding.swipeRefresh.isRefreshing = false
            if (!isTvDevice) {
                binding.bottomToolbar.isVisible = true
            }
        }

        // Recomputed because customView or isConnected may have changed since the banner was last
        // set.
        updateConnectivityUi()
    }

    private fun showError() {
        binding.swipeRefresh.isRefreshing = false
        binding.loadingOverlay.isVisible = false
        binding.errorGroup.isVisible = true
        binding.swipeRefresh.isVisible = false
        binding.pageProgress.isVisible = false
        // Connected means the site itself failed; not connected switches both texts to the offline
        // variants.
        binding.errorTitle.text = getString(
            if (isConnected) R.string.site_unavailable else R.string.offline_title
        )
        binding.errorSubtitle.text = getString(
            if (isConnected) R.string.error_subtitle else R.string.offline_subtitle
        )
        if (!isTvDevice) {
            binding.bottomToolbar.isVisible = true
        }
        updateConnectivityUi()
    }

    private fun showOfflineError() {
        // Forced false even if the system still reports a network; a later onAvailable or onResume
        // restores it.
        isConnected = false
        showError()
    }

    private fun openHome() {
        // Cleared first; when offline, showOfflineError puts it back with the offline texts.
        binding.errorGroup.isVisible = false
        if (!isConnected) {
            showOfflineError()
            return
        }
        binding.webView.loadUrl(homeUrl)
    }

    private fun goBack() {
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        }
    }

    private fun reloadCurrentPage() {
        binding.errorGroup.isVisible = false
        if (!isConnected) {
            showOfflineError()
            return
        }

        if (binding.webView.url.isNullOrBlank()) {
            // With no committed page, the last started URL is retried before falling back to home;
            // after a failed first load, that retries the failed URL itself.
            if (currentLoadingUrl.isNullOrBlank()) {
                binding.webView.loadUrl(homeUrl)
            } else {
                binding.webView.loadUrl(currentLoadingUrl!!)
            }
        } else {
            binding.webView.reload()
        }
    }

    private fun hideCustomView() {
        // The view is detached and customView cleared before the page is notified, so
        // updateConnectivityUi below can show the banner again.
        customView?.let { binding.customViewContainer.removeView(it) }
        binding.customViewContainer.isVisible = false
        binding.swipeRefresh.isVisible = true
        customView = null
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        updateConnectivityUi()
        if (!isTvDevice) {
            binding.bottomToolbar.isVisible = true
        }
        enterImmersiveMode()
    }

    private fun updateConnectivityUi() {
        // The banner stays hidden during fullscreen even when offline.
        binding.offlineBanner.isVisible = !isConnected && customView == null
    }

    private fun hasInternetConnection(): Boolean {
        // Either lookup can return null, which counts as offline.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        // VALIDATED requires the system to have confirmed internet access, so a captive portal or
        // a network without access counts as offline.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun enterImmersiveMode() {
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onStart() {
        super.onStart()
        // The callback request asks only for INTERNET, not VALIDATED. So onAvailable can mark the
        // app connected for a network that hasInternetConnection would reject.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        runCatching {
            // A failed registration is swallowed, leaving isConnected updated only by onResume and
            // the error paths.
            connectivityManager.registerNetworkCallback(request, networkCallback)
        }
    }

    override fun onStop() {
        runCatching {
            // Unregistering a callback that was never registered throws; runCatching covers the
            // case where registration in onStart failed.
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            enterImmersiveMode()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores WebView history in the bundle that onCreate passes to restoreState.
        binding.webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Pairs with webView.onPause in onPause so the page resumes work paused while the activity
        // was in the background.
        binding.webView.onResume()
        // Rechecked because the callback was unregistered while stopped and missed any change
        // then.
        isConnected = hasInternetConnection()
        updateConnectivityUi()
        enterImmersiveMode()
    }

    override fun onPause() {
        binding.webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        binding.webView.apply {
            stopLoading()
            // Fresh clients are swapped in before destroy so late callbacks do not reach this
            // activity's views.
            webChromeClient = WebChromeClient()
            webViewClient = WebViewClient()
            destroy()
        }
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                // Returning true consumes the key so the back dispatcher does not also run. When
                // there is no history, or a fullscreen view is up, the event falls through to the
                // dispatcher callback, which closes fullscreen first.
                KeyEvent.KEYCODE_BACK -> {
                    if (customView == null && binding.webView.canGoBack()) {
                        binding.webView.goBack()
                        return true
                    }
                }

                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    // Moves focus into the WebView so the key, which still goes on to super,
                    // reaches the page.
                    binding.webView.requestFocus()
                }

                // F5 reloads using the same offline and empty-page rules as the toolbar refresh;
                // the event still goes on to super.
                KeyEvent.KEYCODE_F5 -> reloadCurrentPage()
            }
        }

        return super.dispatchKeyEvent(event)
    }
}
