/*
 * Callback receiving an NFC extraction result and face image, or an exception.
 */
package ai.renledor.sdk.callbacks

import ai.renledor.sdk.datamodels.responses.NFCExtractionResponse

interface NFCResultCallback {
    fun onResult(result: NFCExtractionResponse?, faceImage: String?) {}
    fun onException(throwable: Throwable) {}
}
