package ch.sbb.spc

/**
 * This class describes the possible scope values.
 */
class Scope {
    /**
     * A single scope value.
     */
    class ScopeValue(val value: String) {
        /**
         * These three instances are the only shared ones, and the default constructor adds them.
         * ScopeValue defines no equals, so list lookups that rely on equality treat only the same
         * instance as a match.
         */
        companion object {
            /**
             * Customer
             */
            @JvmField
            val SCOPE_CUSTOMER = ScopeValue("customer")

            /**
             * OpenID.
             */
            @JvmField
            val SCOPE_OPENID = ScopeValue("openid")

            /**
             * Offline access
             */
            @JvmField
            val SCOPE_OFFLINE_ACCESS = ScopeValue("offline_access")
        }
    }

    /**
     * List of scope values.
     */
    private var scopeValues: MutableList<ScopeValue> = mutableListOf()

    /**
     * Contructor
     *
     */
    constructor() {
        // Adds customer, openid and offline_access in this order. toString then yields "customer
        // openid offline_access".
        add(ScopeValue.SCOPE_CUSTOMER)
        add(ScopeValue.SCOPE_OPENID)
        add(ScopeValue.SCOPE_OFFLINE_ACCESS)
    }

    constructor(scopeValues: List<ScopeValue>) {
        // Goes through add, so an instance that is passed twice in the list is stored once.
        addAll(scopeValues)
    }

    /**
     * This function adds a scope value to the scope list.
     *
     * @param scopeValue A scope value
     */
    fun add(scopeValue: ScopeValue) {
        // This uses the list's equality check, which matches by instance here. A new
        // ScopeValue("openid") is therefore added even when SCOPE_OPENID is already present.
        if (!scopeValues.contains(scopeValue)) {
            scopeValues.add(scopeValue)
        }
    }

    /**
     * This function adds all passed scope values to the scope list.
     *
     * @param scopeValues A list of scope values to add
     */
    fun addAll(scopeValues: List<ScopeValue>) {
        scopeValues.forEach {
            add(it)
        }
    }

    /**
     * This function gives all scope values
     *
     * @return A list with all scope values
     */
    fun getAll(): List<ScopeValue> {
        // Returns the backing list itself. Callers see later add and remove calls, but not
        // removeAll, because removeAll swaps in a new list.
        return scopeValues
    }

    /**
     * This function removes a scope value from the scope list.
     *
     * @param scope A scope value to remove.
     */
    fun remove(scope: ScopeValue?) {
        // Matches by instance, like add. A null or a separate instance with the same string leaves
        // the list unchanged.
        scopeValues.remove(scope)
    }

    /**
     * Remove all scope values from the scope list.
     */
    fun removeAll() {
        // Replaces the list rather than clearing it. A list returned earlier by getAll keeps its
        // old contents.
        scopeValues = mutableListOf()
    }

    /**
     * Check if the scope list contains a single scope value.
     *
     * @param scopeValue the scope value to check
     * @return True if the scope list contains the passed scope value.
     */
    // Compares by the string value, since ScopeValue has no own equality.
    fun contains(scopeValue: ScopeValue) = scopeValues.any { it.value == scopeValue.value }

    /**
     * Checks if the scope values in the passed list are all in the scope list.
     *
     * @param scopeValues A list of scope values to check
     * @return True if all scope values in the list are in the list.
     */
    fun containsAll(scopeValues: List<ScopeValue>): Boolean {
        // Stops at the first value that is not found. An empty list gives true.
        scopeValues.forEach {
            if (!contains(it)) {
                return false
            }
        }
        return true
    }

    /**
     * Casts the List<ScopeValue> into a human readable string. Uses the
     * [ScopeConverter].
     *
     * @return The String-encoded scope value.
     */
    override fun toString(): String {
        return ScopeConverter.convertScopeToString(this)
    }
}
