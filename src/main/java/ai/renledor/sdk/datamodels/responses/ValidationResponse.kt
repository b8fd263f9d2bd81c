/*
 * Holds one validation result as an immutable value: identifiers, errors and warnings, a pass flag
 * with status and info codes, detected document attributes, timing, client environment and
 * keypoints.
 */
package ai.renledor.sdk.datamodels.responses

/**
 * Only the seven document-attribute and client-environment fields accept null; every other field
 * must be supplied.
 */
data class ValidationResponse(
    val TransactionID: String,
    val UploadedAt: String,
    val ProductName: String,
    val Method: String,
    val Errors: List<String>,
    val Warnings: List<String>,
    val Validated: Boolean,
    val Status: Int,
    val InfoCode: String,
    val Info: String,
    val DetectedBlurValue: Double,
    val Country: String?,
    val Side: String?,
    val Series: String?,
    val DocType: String?,
    val Index: Int,
    val AnalysisTime: Double,
    val OS: String?,
    val Browser: String?,
    val Device: String?,
    val Keypoints: List<List<Float>>,
)
