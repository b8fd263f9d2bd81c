package ai.renledor.sdk.exceptions

/**
 * Exception thrown when RenleDor does not support given document template.
 * @param message The exception message.
 */
class UnsupportedTemplate(message: String) : RenleDorException(message)
