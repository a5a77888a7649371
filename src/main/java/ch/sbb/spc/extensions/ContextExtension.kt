/*
 * Helpers that cast a Context to lifecycle owners and build its theme. When the client setting
 * allows, they also force an activity window to full brightness and keep it awake, then undo both.
 */
package ch.sbb.spc.extensions

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStoreOwner
import ch.sbb.spc.SwissPassMobileClient

/**
 * Throws ClassCastException when the context is not a LifecycleOwner.
 */
fun Context.getLifecycleOwner(): LifecycleOwner = (this as LifecycleOwner)

fun Context.getViewModelStoreOwner(): ViewModelStoreOwner = (this as ViewModelStoreOwner)

fun Context.getSwissPassTheme(): SwissPassTheme = SwissPassTheme(this)

fun Context.adjustScreenBrightness() {
    if (!SwissPassMobileClient.instance.automaticallyAdjustBrightness) return

    (this as? Activity)?.let { activity ->
        activity.window.let {
            it.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )

            val layout = it.attributes
            layout.screenBrightness = 1f
            // Reassigning the attributes is what makes the window apply the changed brightness.
            it.attributes = layout
        }
    }
}

fun Context.resetScreenBrightness() {
    if (!SwissPassMobileClient.instance.automaticallyAdjustBrightness) return

    (this as? Activity)?.let { activity ->
        activity.window.let {
            it.clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )

            val layout = it.attributes
            // A negative value drops the override so the user's own brightness applies again.
            layout.screenBrightness = -1f
            it.attributes = layout
        }
    }
}
