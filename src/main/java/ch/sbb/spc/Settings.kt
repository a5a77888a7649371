package ch.sbb.spc

/**
 * The Settings class holds all necessary information to generate the client.
 *
 * @param clientId The id of the customer.
 * @param provider The CIAM Product of the customer such as SwissPass, Utiliven or SvrTravelCheckIn.
 * @param redirectAppUrl The redirect url which allows to open the customer app when finishing the login or
 * MFA and an additional url which can be used to navigate to the correct location in the app.
 * @param environment the stage on which the instance is deployed.
 */
open class Settings(var clientId: String, var provider: String, var redirectAppUrl: String,
                    var environment: Environment) {


    /**
     * Both hosts are fixed from the constructor's environment. Assigning environment later changes
     * no URL.
     */
    val hostLogin: String = hostLogin(environment)
    val hostAccount: String = hostAccount(environment)

    // Private urls
    private val loginInfoUrlPrefix = "$hostLogin/v3/oevlogin"
    /**
     * Kotlin initializes properties in textual order, so the host values must be declared before
     * these prefixes.
     */
    private val accountInfoUrlPrefix = "$hostAccount/v3/oevlogin"

    var reauthenticateUrl: String = "$loginInfoUrlPrefix/oauth2-password-check"
    var ssoUrl: String = "$accountInfoUrlPrefix/check-login"
    var registerUrl: String = "$hostAccount/register"
    var accountManagementUrl: String = "$hostAccount/profile"
    var loginDataManagementUrl: String = "$hostAccount/profile/login-data"
    var linkCardManagementUrl: String = "$hostAccount/profile/link-card"

    // General urls
    var swissPassInfoUrl = "$hostAccount/info/swisspass"
    var abosInfoUrl = "$hostAccount/info/abos"
    var contactFormUrl = "$hostAccount/contact"
    var logoutUrl = "$accountInfoUrlPrefix/logout"

    // OauhtEndpoints
    var oevoauth = "v3/oev-oauth"
    /**
     * Built once from oevoauth. Reassigning oevoauth later leaves oauth2 and the endpoints below
     * unchanged.
     */
    var oauth2: String = "$oevoauth/rest/oauth2/authorization-servers"
    var discoveryUrl: String = "$hostLogin/$oauth2/$clientId/.well-known/openid-configuration"
    var ssoTicketUrl: String = "$hostLogin/$oauth2/$clientId/resources/sso_ticket"

    /**
     * Sets the log in host of the corresponding environment.
     */
    private fun hostLogin(environment: Environment) = when (environment) {
        Environment.DEVELOPMENT -> "https://" + "login-test.travelcard.example"
        Environment.INTEGRATION -> "https://" + "login-int.travelcard.example"
        Environment.PRODUCTION -> "https://" + "login.travelcard.example"
    }

    /**
     * Sets the host providing the account data.
     */
    private fun hostAccount(environment: Environment) = when (environment) {
        Environment.DEVELOPMENT -> "https://" + "www-test.travelcard.example"
        Environment.INTEGRATION -> "https://" + "www-int.travelcard.example"
        Environment.PRODUCTION -> "https://" + "www.travelcard.example"
    }

}
