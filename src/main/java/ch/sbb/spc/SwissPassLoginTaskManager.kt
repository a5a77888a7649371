package ch.sbb.spc

import android.content.Context

/**
 * The SwissPassLoginTaskManager is the central interface to the SwissPassLogin library. It is a
 * singleton which acts as a wrapper to the [OAuthManager]. It offers the basic functionality to
 * login, to check if a valid token is present and to open the SwissPass page inside your application.
 */
object SwissPassLoginTaskManager {

  /**
   * Get the latest settings, set in init
   */
  lateinit var settings: Settings
    /**
     * Only init replaces the settings. Calls made afterwards pick up the new value.
     */
    private set

  /**
   * The current token held by the [OAuthManager].
   * @return the current token.
   */
  val token: Token?
    get() = OAuthManager.getCurrentToken()
  /**
   * Check if the system support the creation of keyStores needed for encryption of the tokens.
   * @return true if the system support the creation of a keyStores
   */
  val isKeyStoreAvailable: Boolean
    get() = OAuthManager.isKeyStoreAvailable()

  /**
   * Initialize the SwissPassLoginTaskManager for using.
   * @param clientContext The context to be used for the initialization.
   * @param clientSettings The Settings to be used for this SwissPassLoginTaskManager.
   */
  @Synchronized
  fun init(clientContext: Context, clientSettings: Settings) {
    // Settings must be stored before OAuthManager.init reads the client id from them. Every other
    // call reads settings, so using the manager before init throws
    // UninitializedPropertyAccessException.
    settings = clientSettings
    OAuthManager.init(clientContext, settings.clientId)
  }

  /**
   * Open SwissPass page.
   * Please check [Page]
   * @param page The SwissPass page to show.
   */
  suspend fun openSwissPassPage(page: Page): Response {
    val discoveryDataResponse = OAuthManager.getDiscoveryData(settings)
    // Only 40009 counts as a discovery failure here. Any other code is taken to mean discoveryData
    // is present, so the !! below throws if it is null.
    if (discoveryDataResponse.errorCode == 40009) {
      return SimpleResponse(
        discoveryDataResponse.errorCode,
        developerErrorMessage = discoveryDataResponse.developerErrorMessage,
        userErrorMessage = discoveryDataResponse.userErrorMessage
      )
    } else {
      val discoveryData = discoveryDataResponse.discoveryData!!
      // The token is force-refreshed before the page opens. A non-zero code stops the flow, and
      // the !! assumes every failed token response carries a developer message.
      val tokenResponse = internalGetToken(true, discoveryData)
      if (tokenResponse.errorCode != 0) {
        return SimpleResponse(
          errorCode = tokenResponse.errorCode,
          developerErrorMessage = tokenResponse.developerErrorMessage!!
        )
      } else {
        val request = Request(
          requestType = Request.RequestType.SWISSPASS_PAGE,
          sidSettings = settings,
          discoveryData = discoveryData,
          page = page
        )
        return OAuthManager.swissPassPage(
          request
        )
      }
    }
  }

  /**
   * Reauthenticate the token using device unlock code.
   */
  suspend fun reauthenticate(
    reauthenticationMethod: ReauthenticationMethod,
    screenLockInfoText: String
  ): SimpleResponse {
    val discoveryDataResponse = OAuthManager.getDiscoveryData(settings)
    if (discoveryDataResponse.errorCode == 40009) {
      return SimpleResponse(
        discoveryDataResponse.errorCode,
        developerErrorMessage = discoveryDataResponse.developerErrorMessage,
        userErrorMessage = discoveryDataResponse.userErrorMessage
      )
    } else {
      val discoveryData = discoveryDataResponse.discoveryData!!
      // Reauthentication also needs a freshly refreshed token first, just like the SwissPass page.
      val tokenResponse = internalGetToken(true, discoveryData)
      if (tokenResponse.errorCode != 0) {
        return SimpleResponse(
          errorCode = tokenResponse.errorCode,
          developerErrorMessage = tokenResponse.developerErrorMessage!!
        )
      } else {
        val request = Request(
          requestType = Request.RequestType.REAUTHENTICATE,
          sidSettings = settings,
          discoveryData = discoveryData,
          reauthenticationMethod = reauthenticationMethod,
          screenLockInfoText = screenLockInfoText
        )
        // The reauthentication result is wrapped in a SimpleResponse, so callers always get the
        // same type back.
        return SimpleResponse(
          OAuthManager.reauthenticate(
            request
          )
        )
      }
    }
  }

  /**
   * Gets the user information including id, name and surname.
   */
  suspend fun getUserInfo(): UserInfoResponse {
    val discoveryDataResponse = OAuthManager.getDiscoveryData(settings)
    if (discoveryDataResponse.errorCode == 40009) {
      return UserInfoResponse(
        errorCode = discoveryDataResponse.errorCode,
        developerErrorMessage = discoveryDataResponse.developerErrorMessage,
        userErrorMessage = discoveryDataResponse.userErrorMessage
      )
    } else {
      val discoveryData = discoveryDataResponse.discoveryData!!
      // User info accepts the stored token without forcing a refresh. This is the only flow here
      // that checks the token with forceRefresh false.
      val tokenResponse = internalGetToken(false, discoveryData)
      if (tokenResponse.errorCode != 0) {
        return UserInfoResponse(
          errorCode = tokenResponse.errorCode,
          developerErrorMessage = tokenResponse.developerErrorMessage!!
        )
      } else {
        val request = Request(
          requestType = Request.RequestType.USERINFO,
          sidSettings = settings,
          discoveryData = discoveryData,
          isForceRefresh = false,
        )
        return OAuthManager.userInfo(request)
      }
    }
  }

  /**
   * Opens the SwissPass registration page.
   */
  suspend fun register(): SimpleResponse {
    val discoveryDataResponse = OAuthManager.getDiscoveryData(settings)
    if (discoveryDataResponse.errorCode == 40009) {
      return SimpleResponse(
        discoveryDataResponse.errorCode,
        developerErrorMessage = discoveryDataResponse.developerErrorMessage,
        userErrorMessage = discoveryDataResponse.userErrorMessage
      )
    } else {
      val discoveryData = discoveryDataResponse.discoveryData!!
      // Registration needs no token, so no token check comes before it.
      val request = Request(
        requestType = Request.RequestType.REGISTER,
        sidSettings = settings,
        discoveryData = discoveryData,
      )
      return SimpleResponse(OAuthManager.register(request))
    }
  }

  /**
   * Executes logout and removes tokens from the device.
   */
  suspend fun logout(): SimpleResponse {
    val discoveryDataResponse = OAuthManager.getDiscoveryData(settings)
    if (discoveryDataResponse.errorCode == 40009) {
      return SimpleResponse(
        discoveryDataResponse.errorCode,
        developerErrorMessage = discoveryDataResponse.developerErrorMessage,
        userErrorMessage = discoveryDataResponse.userErrorMessage
      )
    } else {
      val discoveryData = discoveryDataResponse.discoveryData!!
      // Logout skips the token check, so it still runs when no valid token is held.
      return OAuthManager.logout(settings, discoveryData)
    }
  }

  /**
   * Opens the login page and execute login.
   * @param scope The scope requested for the login
   */
  suspend fun login(scope: Scope): TokenResponse {
    val discoveryDataResponse = OAuthManager.getDiscoveryData(settings)
    if (discoveryDataResponse.errorCode == 40009) {
      return TokenResponse(
        discoveryDataResponse.errorCode,
        developerErrorMessage = discoveryDataResponse.developerErrorMessage,
        userErrorMessage = discoveryDataResponse.userErrorMessage
      )
    } else {
      val discoveryData = discoveryDataResponse.discoveryData!!
      val request = Request(
        requestType = Request.RequestType.LOGIN,
        sidSettings = settings,
        discoveryData = discoveryData,
        scope = scope,
      )
      val tokenResponse = OAuthManager.login(request)
      // A 20001 result restarts the whole login, discovery included, and repeats for as long as
      // that code comes back. Any other result is handed back cast to TokenResponse.
      return if (tokenResponse.errorCode == 20001) {
        // retry the login
        login(scope)
      } else {
        tokenResponse as TokenResponse
      }
    }
  }

  /**
   * Request the current Token for use in the Client Application.
   * @return The [TokenResponse] containing the current token.
   */
  suspend fun getToken(forceRefresh: Boolean): TokenResponse {
    val discoveryDataResponse = OAuthManager.getDiscoveryData(settings)
    if (discoveryDataResponse.errorCode == 40009) {
      return TokenResponse(
        discoveryDataResponse.errorCode,
        developerErrorMessage = discoveryDataResponse.developerErrorMessage,
        userErrorMessage = discoveryDataResponse.userErrorMessage
      )
    } else {
      val discoveryData = discoveryDataResponse.discoveryData!!
      // Public token access shares internalGetToken with the other flows. The only difference is
      // that the caller chooses whether to force a refresh.
      return internalGetToken(forceRefresh, discoveryData)
    }
  }

  /**
   * Every token lookup goes through a TOKEN request built from the current settings and the given
   * discovery data.
   */
  private suspend fun internalGetToken(
    forceRefresh: Boolean,
    discoveryData: DiscoveryRepository.DiscoveryData
  ): TokenResponse {
    return OAuthManager.token(
      Request(
        isForceRefresh = forceRefresh,
        requestType = Request.RequestType.TOKEN,
        sidSettings = settings,
        discoveryData = discoveryData,
      )
    )
  }
}
