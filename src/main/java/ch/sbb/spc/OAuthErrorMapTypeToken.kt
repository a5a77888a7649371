/*
 * Gson type token describing a map from strings to strings.
 */
package ch.sbb.spc

import com.google.gson.reflect.TypeToken

internal class OAuthErrorMapTypeToken : TypeToken<HashMap<String, String>>()
