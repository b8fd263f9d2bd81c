package ai.renledor.sdk.datamodels.responses

/**
 * Properties keep the names of the response fields.
 */
data class RefreshResponse(
    val access_token: String?,
)
