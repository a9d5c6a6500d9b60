package win.nextbit.anynetgo.desktop

/**
 * Module-internal data class (DesktopShell uses it). Equality compares label and icon.
 */
internal data class Section(val label: String, val icon: String)
