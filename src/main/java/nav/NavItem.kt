package nav

/** One rail entry: the page route it opens and its label. */
data class NavItem(val route: String, val title: String)
