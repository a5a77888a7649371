/*
 * Resolves brand colours, fonts and drawables from the context once, at construction, choosing
 * dark or light variants by the night-mode bits of the current configuration. Derived fields read
 * earlier ones, so declaration order matters.
 */
package ch.sbb.spc.extensions

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import ch.sbb.spc.R

class SwissPassTheme(context: Context) {

    /**
     * Masking isolates the night bits, so undefined and NO both count as light mode.
     */
    val darkMode: Boolean = context.resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    val white: Int = ResourcesCompat.getColor(context.resources, R.color.swisspass_white, null)
    val black: Int = ResourcesCompat.getColor(context.resources, R.color.swisspass_black, null)

    /**
     * Mutable, but backgroundColor copies it at construction, so later changes do not affect it.
     */
    var darkmodeBackground: Int =
        ResourcesCompat.getColor(context.resources, R.color.swisspass_darkmode_background, null)

    val fontLight: Typeface? = ResourcesCompat.getFont(context, R.font.sbbweb_light)
    val fontMedium: Typeface? = ResourcesCompat.getFont(context, R.font.sbbweb_bold)

    /**
     * Text colour is white on dark and black on light.
     */
    val defaultColor: Int = if (darkMode) white else black
    val backgroundColor: Int = if (darkMode) darkmodeBackground else white

    val borderDrawable: Drawable? = if (darkMode) {
        ResourcesCompat.getDrawable(
            context.resources,
            R.drawable.round_corners_with_border_darkmode,
            null
        )
    } else {
        ResourcesCompat.getDrawable(context.resources, R.drawable.round_corners_with_border, null)
    }

    /**
     * The icon colour inverts with the mode so it contrasts with backgroundColor.
     */
    val infoDrawable: Drawable? = if (darkMode) {
        ResourcesCompat.getDrawable(
            context.resources,
            R.drawable.ic_information_24_white,
            null
        )
    } else {
        ResourcesCompat.getDrawable(
            context.resources,
            R.drawable.ic_information_24_black,
            null
        )
    }

    /**
     * Dark mode swaps the light red accent for grey.
     */
    val infoButtonColor: Int = if (darkMode) {
        ResourcesCompat.getColor(context.resources, R.color.swisspass_grey, null)
    } else {
        ResourcesCompat.getColor(context.resources, R.color.swisspass_light_red, null)
    }
}
