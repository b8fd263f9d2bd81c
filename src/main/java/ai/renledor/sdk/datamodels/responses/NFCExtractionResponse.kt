package ai.renledor.sdk.datamodels.responses

/**
 * The fields read from the chip's data groups, by name (DocumentNumber, Name, Surname, ...).
 */
data class NFCExtractionResponse(
    val fields: Map<String, String>,
)
