package ch.sbb.spc

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import org.slf4j.LoggerFactory

class OAuthActivity : Activity() {
    companion object {
        private val LOGGER = LoggerFactory.getLogger(OAuthActivity::class.java)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LOGGER.info("Deeplink intent received")
        val intent = Intent(this, CustomTabActivity::class.java)
        intent.action = CustomTabActivity.CUSTOM_TAB_REDIRECT_ACTION
        intent.putExtra(CustomTabActivity.EXTRA_URL, getIntent().dataString)
        // set flags to avoid recreation of an existing authentication
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or            // Required when starting from the application context; an existing task for the activity is brought to the front.
                Intent.FLAG_ACTIVITY_SINGLE_TOP or          // When set, the activity will not be launched if it is already running at the top of the history stack.
                Intent.FLAG_ACTIVITY_CLEAR_TOP)             // When set, if the activity being launched is already running in the current task, then instead of launching a new instance of that activity, all of the other activities on top of it will be closed and this Intent will be delivered to the (now on top) old activity as a new Intent.
        // start the custom tab activity that is already running (make sure our app is not on foreground)
        applicationContext.startActivity(intent)
        finish()
    }
}
