package ai.renledor.sdk.datamodels.responses

/**
 * Properties keep the names of the response fields.
 */
data class AuthorizationResponse(
    val access_token: String?,
    val refresh_token: String?,
)
