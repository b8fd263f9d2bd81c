package ai.renledor.sdk.exceptions

/**
 * Exception thrown when an error happened during analysis.
 * @param message The exception message.
 */
class ErrorDuringAnalysis(message: String) : RenleDorException(message)
