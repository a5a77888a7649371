package ch.sbb.spc

/**
 * The discovery data of a [Settings]' login host, or the error that prevented loading it.
 */
class DiscoveryDataResponse(
    val discoveryData: DiscoveryRepository.DiscoveryData? = null,
    override val errorCode: Int = 0,
    override val developerErrorMessage: String? = "",
    override val userErrorMessage: String = ""
) : Response
