package unnamed

/**
 * Posted when a finished video's file has been deleted, with its position in the list.
 */
data class VideoPosition(val pos: Int)
