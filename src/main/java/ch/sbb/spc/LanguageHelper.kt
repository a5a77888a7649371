/*
 * Chooses the app language by matching the device locale against the supported languages array,
 * falling back to defaultLanguage.
 */
package ch.sbb.spc

import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import kotlin.jvm.JvmStatic

object LanguageHelper {
    private const val defaultLanguage = ""
    private val languages = arrayOf("", "", "", "")

    @JvmStatic
    val language: String
        get() {
            // Before Android N only the single system locale is compared for an exact language
            // match; from N on, getFirstMatch searches the whole preferred locale list.
            return if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                val deviceLanguage = Resources.getSystem().configuration.locale.language
                languages.firstOrNull {it == deviceLanguage} ?: defaultLanguage
            } else {
                LocaleList.getDefault().getFirstMatch(languages)?.language ?: defaultLanguage
            }
        }
}
