package win.nextbit.anynetgo.desktop

/**
 * File-private data class. Equality compares label and icon.
 */
private data class Section(val label: String, val icon: String)
