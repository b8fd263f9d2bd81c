package ai.renledor.sdk.exceptions

/**
 * Exception thrown when a timeout occurs.
 * @param message The exception message.
 */
class TimeoutException(message: String) : RenleDorException(message)
