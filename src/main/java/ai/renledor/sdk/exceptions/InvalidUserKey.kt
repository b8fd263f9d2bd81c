package ai.renledor.sdk.exceptions

/**
 * Exception thrown when the user key is not valid.
 * @param message The exception message.
 */
class InvalidUserKey(message: String) : RenleDorException(message)
