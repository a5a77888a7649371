package ch.sbb.spc

/**
 * Data object representing information about a web browser.
 *
 * @property browserStatus The status of the browser.
 * @property packageName The package name of the web browser.
 */
data class BrowserInfo(
    val browserStatus: BrowserStatus,
    val packageName: String
)
