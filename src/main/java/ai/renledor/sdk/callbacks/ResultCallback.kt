package ai.renledor.sdk.callbacks

import ai.renledor.sdk.datamodels.responses.ExtractionResponse

/**
 * Both methods default to no-ops; an implementer that skips onException silently drops errors.
 */
interface ResultCallback {
    /**
     * Called with the result of the document validation.
     *
     * @see ExtractionResponse for the properties available.
     * @param result the extraction result, or null
     */
    fun onResult(result: ExtractionResponse?) {}

    /**
     * Called when an error is detected.
     */
    fun onException(throwable: Throwable) {}

}
