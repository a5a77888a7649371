/*
 * Turns the JSON gender value into UserInfoGender by trimming and uppercasing the string and
 * taking the enum constant with that name. An empty string, or a name with no matching constant,
 * becomes UNSPECIFIED. The second case is also logged as an error, so one bad gender does not fail
 * the whole profile parse.
 */
package ch.sbb.spc

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import org.slf4j.LoggerFactory

/**
 * Custom deserializer for [UserInfoGender] because SPC sends
 * unspecified as an empty value
 */
class UserInfoGenderDeserializer : JsonDeserializer<UserInfoGender> {

    override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext): UserInfoGender {
        return try {
            val genderString = json.asString
            when {
              // isNotEmpty tests the untrimmed string, so "  " passes here but trims to "".
              // valueOf then throws IllegalArgumentException, and the catch below maps it to
              // UNSPECIFIED.
              genderString.isNotEmpty() -> UserInfoGender.valueOf(json.asString.trim { it <= ' ' }.uppercase())
              else -> UserInfoGender.UNSPECIFIED
            }
        } catch (ex: Exception) {
            // Only IllegalArgumentException and JsonParseException fall back to UNSPECIFIED, and
            // any other exception is rethrown.
            when (ex) {
                is IllegalArgumentException, is JsonParseException -> {
                    LOGGER.error("UserInfoGender conversion failed: message: ${ex.message}, cause: ${ex.cause}", ex)
                    UserInfoGender.UNSPECIFIED
                }
                else -> throw ex
            }
        }
    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(UserInfoGenderDeserializer::class.java)
    }
}
