/*
 * Builds environment-specific URLs from one Environment value: the base URL wraps a
 * per-environment proxy host name, and the terms URL appends a path to a per-environment login
 * host. Both properties are recomputed on every read.
 */
package ch.sbb.spc

data class SwissPassMobileSettings(val environment: Environment) {

    val swissPassMobileBaseUrl: String
        get() = "https://" + novaProxy(environment) + ".app.railway.example/passmobile"

    /**
     * Here the host already carries its scheme, unlike the base URL.
     */
    val swissPassMobileAgbUrl: String
        get() = hostLogin(environment) + "/passmobile-agb"

    private fun hostLogin(environment: Environment): String {
        return when (environment) {
            Environment.DEVELOPMENT -> "https://www-test.travelcard.example"
            Environment.INTEGRATION -> "https://www-int.travelcard.example"
            Environment.PRODUCTION -> "https://www.travelcard.example"
        }
    }

    private fun novaProxy(environment: Environment): String {
        return when (environment) {
            Environment.DEVELOPMENT -> "spm-novaproxy-dev"
            Environment.INTEGRATION -> "spm-novaproxy-int"
            Environment.PRODUCTION -> "spm-novaproxy"
        }
    }
}
