/*
 * Request options for what the SDK returns; unsupportedTemplateCount stays mutable after
 * construction.
 */
package ai.renledor.sdk.datamodels

class Settings (
    val shouldReturnSignatureIfDetected: Boolean,
    val shouldReturnFaceIfDetected: Boolean,
    val shouldReturnDocumentImage: Boolean,
    val validationTimeout:Double? = null,
    var unsupportedTemplateCount:Int? = null,
)
