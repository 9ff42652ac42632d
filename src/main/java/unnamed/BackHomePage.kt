package unnamed

/**
 * Posted when a tab goes back from its first page to the home grid, with the action "backHome".
 */
data class BackHomePage(val action: String)
