package ai.renledor.sdk.exceptions

/**
 * Exception thrown when camera is not available on device.
 * @param message The exception message.
 */
class CameraNotAvailable(message: String) : RenleDorException(message)
