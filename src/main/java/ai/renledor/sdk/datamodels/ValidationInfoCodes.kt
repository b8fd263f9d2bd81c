package ai.renledor.sdk.datamodels

/**
 * Instructions for the user, one for each info code that the validation answers with; the
 * description is the text that RenleDorFragment shows.
 */
enum class ValidationInfoCodes(val description: String) {
    /**
     * updateInstructionsText shows a caller-supplied description in place of these texts when one
     * is given.
     */
    EXTRACTING("Document accepted, reading its data..."),
    DEPRECATED("This document version is no longer supported"),
    DOCUMENT_NOT_VISIBLE("Make sure the whole document is visible"),
    DOCUMENT_NOT_PRESENT("Place a document in front of the camera"),
    ANGLED_DOCUMENT("Hold the document straight, facing the camera"),
    DOCUMENT_TOO_SMALL("Move the document closer to the camera"),
    DOCUMENT_UNSUPPORTED("This document is not supported"),
    FLIP_DOCUMENT("Turn the document over to show its other side"),
    BACKGROUND_TOO_SIMILAR("Place the document on a background of another colour"),
    CAMERA_FOCUSING("Hold still while the camera focuses"),
    LOW_IMAGE_QUALITY("Image quality too low, improve the lighting"),
}
