package ai.renledor.sdk.exceptions

/**
 * Exception thrown when nfc is not supported on this device
 * @param message The exception message.
 */
class NFCNotAvailable(message: String) : RenleDorException(message)
