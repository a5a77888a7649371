/*
 * Persists two optional settings objects, one for SwissPass login and one for SwissPass mobile, by
 * passing them through Gson, so a getter returns a new deserialized instance each time. Every
 * setter and getter opens the same preferences file through getSharedPreferences, so a setter
 * followed by the matching getter reads back what was just written.
 */
package ch.sbb.spc

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

/**
 * Both settings objects are stored as Gson JSON strings under separate keys in one private
 * preferences file. The getters return null while no settings, or null settings, are saved.
 */
object SettingsProvider {
    private const val SWISS_PASS_SETTINGS_PREFS = "swiss-pass-settings-prefs"
    private const val SWISS_PASS_LOGIN_SETTINGS_JSON = "swiss-pass-login-settings-json"
    private const val SWISS_PASS_MOBILE_SETTINGS_JSON = "swiss-pass-mobile-settings-json"

    @JvmStatic
    fun setSwissPassLoginSettings(context: Context, settings: Settings?) {
        val editor = getSharedPreferences(context).edit()
        // Gson writes a null settings argument as the JSON text null, which fromJson later turns
        // back into null.
        editor.putString(SWISS_PASS_LOGIN_SETTINGS_JSON, Gson().toJson(settings))
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after already sees the new value.
        editor.apply()
    }

    @JvmStatic
    fun getSwissPassLoginSettings(context: Context): Settings? {
        val settingsJson = getSharedPreferences(context).getString(SWISS_PASS_LOGIN_SETTINGS_JSON, null)
        return Gson().fromJson(settingsJson, Settings::class.java)
    }

    @JvmStatic
    fun setSwissPassMobileSettings(context: Context, settings: SwissPassMobileSettings?) {
        val editor = getSharedPreferences(context).edit()
        editor.putString(SWISS_PASS_MOBILE_SETTINGS_JSON, Gson().toJson(settings))
        editor.apply()
    }

    @JvmStatic
    fun getSwissPassMobileSettings(context: Context): SwissPassMobileSettings? {
        val settingsJson = getSharedPreferences(context).getString(SWISS_PASS_MOBILE_SETTINGS_JSON, null)
        return Gson().fromJson(settingsJson, SwissPassMobileSettings::class.java)
    }

    private fun getSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(SWISS_PASS_SETTINGS_PREFS, Context.MODE_PRIVATE)
    }
}
