/*
 * Gson deserializer that maps either a JSON array of strings or a single JSON string value to an
 * ArrayString, so both shapes end up as one list type.
 */
package ch.sbb.spc

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class ArrayStringDeserializer : JsonDeserializer<ArrayString> {
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ArrayString {
        val gson = Gson()

        // Accepts either a JSON array of strings or a single string value
        val list: List<String> = if (json.isJsonArray) {
            gson.fromJson(json, object : TypeToken<List<String>>() {}.type)
        } else {
            val single = json.asString
            // A lone value becomes a one-element list; for example, "a" yields ["a"].
            mutableListOf<String>().apply { add(single) }
        }
        return ArrayString(list)
    }
}
