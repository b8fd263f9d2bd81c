package ai.renledor.sdk.exceptions

/**
 * Exception thrown when the data used to access nfc tag is invalid.
 * @param message The exception message.
 */
class BadNFCKeyDataException(message: String) : RenleDorException(message)
