package ai.renledor.sdk.datamodels.responses

/**
 * The extraction answer as Gson parses it; each field holds the value the service recommends.
 */
data class ExtractionResponse(
    val data: ExtractedData,
)

data class ExtractedData(
    val documentNumber: ExtractedField,
    val birthDate: ExtractedField,
    val expiryDate: ExtractedField,
)

/**
 * Gson leaves this null when the response omits the value.
 */
data class ExtractedField(
    val recommendedValue: String?,
)
