package unnamed

/**
 * Value holder with a single flag in the field named boolean.
 */
data class BackAlpha(val boolean: Boolean)
