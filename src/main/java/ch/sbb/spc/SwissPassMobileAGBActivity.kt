/*
 * Shows a web page from a URL passed in the launching intent inside a WebView and reports whether
 * the user accepted it. onCreate wires the views, starts loading and shows a spinner. The
 * WebViewClient error callbacks set loadingFailed, and onPageFinished reads it to show either the
 * page with its next button or a no-connection message with a refresh button. The next button
 * finishes with accepted true; back first walks the WebView history and only then finishes with
 * accepted false.
 */
package ch.sbb.spc

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

internal class SwissPassMobileAGBActivity : AppCompatActivity() {

    private var agbBaseUrl: String? = null

    private var nextButton: Button? = null

    private var refreshButton: Button? = null

    private var webView: WebView? = null

    private var progressBar: ProgressBar? = null

    private var noConnectionTextView: TextView? = null

    private var scrollView: ScrollView? = null

    /**
     * Set by the error callbacks and read in onPageFinished; it must be cleared before each
     * reload, or one failure would keep showing the error state.
     */
    private var loadingFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.swisspassmobile_agb)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        agbBaseUrl = intent.getStringExtra(EXTRA_AGB_URL)
        noConnectionTextView = findViewById(R.id.agb_no_connection)
        progressBar = findViewById(R.id.progressBar)
        scrollView = findViewById(R.id.agb_scrollview)

        refreshButton = findViewById(R.id.agb_refresh)
        refreshButton!!.setOnClickListener { v ->
            loadingFailed = false
            webView!!.reload()
            // Hides the error view until onPageFinished decides the outcome.
            showLoading()
        }

        webView = findViewById(R.id.agb_webview)
        webView!!.setWebViewClient(object : WebViewClient() {

            // Neither callback checks the request, so a failing sub-resource also marks the whole
            // load as failed.
            override fun onReceivedError(
                view: WebView, request: WebResourceRequest,
                error: WebResourceError
            ) {
                loadingFailed = true
            }

            override fun onReceivedHttpError(
                view: WebView, request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                loadingFailed = true
            }

            override fun onPageFinished(view: WebView, url: String) {
                scrollView!!.scrollTo(0, 0)

                // onPageFinished runs even after an error, so the flag alone chooses the view.
                if (loadingFailed) {
                    showErrorNoConnection()
                } else {
                    showSuccess()
                }
            }
        })
        nextButton = findViewById(R.id.next_button)
        nextButton!!.setOnClickListener { view ->
            setAGBAccepted(true)
            finish()
        }

        // The base must carry no query string, since "?" is appended as is: a base of .../x
        // becomes .../x?type=short&lang= plus the value of LanguageHelper.language.
        webView!!.loadUrl(agbBaseUrl + "?type=short&lang=" + LanguageHelper.language)

        showLoading()
    }

    /**
     * Each state method sets all five views, so only one state shows and the next button appears
     * only on success.
     */
    private fun showLoading() {
        noConnectionTextView!!.visibility = View.GONE
        refreshButton!!.visibility = View.GONE
        webView!!.visibility = View.GONE
        nextButton!!.visibility = View.GONE
        progressBar!!.visibility = View.VISIBLE
    }

    private fun showSuccess() {
        noConnectionTextView!!.visibility = View.GONE
        refreshButton!!.visibility = View.GONE
        webView!!.visibility = View.VISIBLE
        nextButton!!.visibility = View.VISIBLE
        progressBar!!.visibility = View.GONE
    }

    private fun showErrorNoConnection() {
        noConnectionTextView!!.visibility = View.VISIBLE
        refreshButton!!.visibility = View.VISIBLE
        webView!!.visibility = View.GONE
        nextButton!!.visibility = View.GONE
        progressBar!!.visibility = View.GONE
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The result code is always RESULT_OK; callers must read the "accepted" extra to tell
     * acceptance from refusal.
     */
    private fun setAGBAccepted(accepted: Boolean) {
        val intent = Intent()
        intent.putExtra("accepted", accepted)
        setResult(Activity.RESULT_OK, intent)
    }

    override fun onBackPressed() {
        if (webView!!.canGoBack()) {
            webView!!.goBack()
        } else {
            setAGBAccepted(false)
            finish()
        }
    }

    companion object {

        /**
         * Intent extra key holding the base URL read in onCreate.
         */
        internal const val EXTRA_AGB_URL = "EXTRA_AGB_URL"
    }
}
