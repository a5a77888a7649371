package ch.sbb.spc

/**
 * This class handles the conversion from scope values to string and the other way around.
 */
internal object ScopeConverter {

    /**
     * Cast a string into a [Scope] instance.
     *
     * @param scopeString The String-Encoded scope.
     * @return A `Scope` instance.
     */
    @JvmStatic
    fun convertStringToScope(scopeString: String): Scope {
        // Every space-separated token becomes a new ScopeValue instance, even a token that matches
        // a predefined one.
        return Scope(getAllAsScopeValueList(scopeString))
    }

    /**
     * Tyecast a Scope instance into a human readable string.
     *
     * @param scope A scope.
     * @return Human readable string.
     */
    @JvmStatic
    fun convertScopeToString(scope: Scope?): String {
        val stringBuilder = StringBuilder()
        // A null scope yields an empty string.
        scope?.let {
            getAllAsStringList(scope.getAll()).forEach {
                // Joins with single spaces and no trailing space. For example, customer and openid
                // give "customer openid".
                if (stringBuilder.isEmpty()) {
                    stringBuilder.append(it)
                } else {
                    stringBuilder.append(" ").append(it)
                }
            }
        }

        return stringBuilder.toString()
    }

    /**
     * This function casts a Scope instance into a list of strings.
     *
     * @param scope The scope to cast.
     * @return A list of strings.
     */
    @JvmStatic
    fun convertScopeToStringList(scope: Scope?): MutableList<String> {
        // A null scope gives a new empty list. Otherwise the result is a fresh copy of the values.
        return scope?.let { getAllAsStringList(scope.getAll()) } ?: mutableListOf()
    }

    /**
     * This function maps a list of scope values into a list of strings.
     *
     * @param scopeValueList A list of scope values.
     * @return A list of Strings.
     */
    private fun getAllAsStringList(scopeValueList: List<Scope.ScopeValue>): MutableList<String> {
        val list = mutableListOf<String>()
        scopeValueList.forEach { scopeValue ->
            list.add(scopeValue.value)
        }
        return list
    }

    /**
     * This function maps a string to a list of `ScopeValue` scopes.
     *
     * @param scopeString The string that should be casted.
     * @return A list of `ScopeValue` scopes.
     */
    private fun getAllAsScopeValueList(scopeString: String?): MutableList<Scope.ScopeValue> {
        val scopeList = scopeString ?: ""
        val list = mutableListOf<Scope.ScopeValue>()
        // Splits on single spaces only. "a  b" gives "a", "", "b", and an empty input gives one
        // empty token.
        scopeList.split(" ").forEach {
            list.add(Scope.ScopeValue(it))
        }
        return list

    }

    /**
     * A simple scope string validation. Scope string is invalid if it is empty (""). Only a simple
     * filter for common errors, not every cause for an invalide scope string can be detected by this function.
     *
     * @return The validity of the scope string
     */
    @JvmStatic
    fun isValidScopeString(scopeString: String) : Boolean {
        if (scopeString.isEmpty()) {
            return false
        }

        // Builds a throwaway Scope from the split tokens, so duplicate instances are not merged.
        if (Scope(getAllAsScopeValueList(scopeString)).getAll().isEmpty()) {
            return false
        }

        return true
    }
}
