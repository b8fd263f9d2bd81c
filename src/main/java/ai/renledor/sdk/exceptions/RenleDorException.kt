package ai.renledor.sdk.exceptions

/**
 * Base class for all exceptions in the RenleDor SDK.
 * @param message The exception message.
 */
open class RenleDorException(message: String) : Exception(message) {
}
