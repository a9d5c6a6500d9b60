/*
 * Puts the app in the desktop system tray with a menu to show the window, connect or disconnect,
 * and quit, and keeps the icon, tooltip and labels in step with the arguments. One TrayIcon is
 * remembered; a DisposableEffect keyed on Unit builds the platform menu once, stores a
 * label-setting closure in a one-slot array, adds the icon to the tray and removes it on dispose.
 * Later LaunchedEffects swap the image when logoBytes changes, set the tooltip from brand, and
 * relabel the menu through the stored closure when locale or connected change.
 */
package win.nextbit.anynetgo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope

import java.awt.Font
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage

import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JWindow

import win.nextbit.anynetgo.ui.i18n.translate

/**
 * 系统托盘(点托盘图标恢复主窗口)。
 *
 * - 托盘图标：logoBytes 能解码时用圆角 logo 图，否则用内置图标。
 * - 菜单：显示 / 连接·断开 / 退出(文案随语言与连接态切换)。
 * - Windows 用 Swing JPopupMenu(配中文字体)，由 0×0 隐形窗口作 invoker 弹出。
 * - Linux / macOS 用 java.awt.PopupMenu。
 */
@Composable
fun ApplicationScope.DesktopTray(
    brand: String,
    logoBytes: ByteArray?,
    connected: Boolean,
    locale: String,
    onShow: () -> Unit,
    onToggleConnect: () -> Unit,
    onQuit: () -> Unit,
) {
    // TrayIcon itself throws where the platform has no system tray (e.g. a bare X server): no tray then.
    if (!SystemTray.isSupported()) return
    val trayIcon = remember {
        // The blank 16×16 transparent image is used only when the bundled icon cannot be read, so
        // TrayIcon always gets a non-null image.
        TrayIcon(bundledIcon() ?: BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
    }
    // 建一次托盘(+ Windows 下建一次 JPopupMenu)；文案切换只改标签，不重建。
    val labelSetter = remember { arrayOfNulls<((String, String, String) -> Unit)>(1) }
    // Keyed on Unit, this runs once while the composable stays in the composition, so the
    // listeners capture the callbacks passed at that time.
    DisposableEffect(Unit) {
        // Where the platform has no system tray the guard above has already returned; null here
        // only if the tray still cannot be had, and then the icon is never added.
        val tray = runCatching { SystemTray.getSystemTray() }.getOrNull()
        var anchorWindow: JWindow? = null // Windows only; disposed with the tray
        if (isWindows()) {
            val font = cjkFont()
            val menu = JPopupMenu()
            val jShow = JMenuItem().apply { this.font = font; addActionListener { onShow() } }
            val jConn = JMenuItem().apply { this.font = font; addActionListener { onToggleConnect() } }
            val jQuit = JMenuItem().apply { this.font = font; addActionListener { onQuit() } }
            menu.add(jShow); menu.addSeparator(); menu.add(jConn); menu.addSeparator(); menu.add(jQuit)
            // 隐形 anchor：0×0 窗口，作 JPopupMenu 的 invoker；菜单关闭时藏起。
            val anchor = JWindow().apply { setSize(0, 0) }
            anchorWindow = anchor
            // The anchor is hidden whether the menu closes by a choice or by cancelling, so the
            // invisible window does not stay shown.
            menu.addPopupMenuListener(object : javax.swing.event.PopupMenuListener {
                override fun popupMenuWillBecomeVisible(e: javax.swing.event.PopupMenuEvent) {}
                override fun popupMenuWillBecomeInvisible(e: javax.swing.event.PopupMenuEvent) { anchor.isVisible = false }
                override fun popupMenuCanceled(e: javax.swing.event.PopupMenuEvent) { anchor.isVisible = false }
            })
            trayIcon.addMouseListener(object : java.awt.event.MouseAdapter() {
                private fun popup() {
                    val p = runCatching { java.awt.MouseInfo.getPointerInfo().location }.getOrNull()
                    val s = menu.preferredSize
                    // Without a pointer location the menu is placed at the bottom-right of the
                    // usable screen area.
                    val scr = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
                    val cx = p?.x ?: (scr.x + scr.width); val cy = p?.y ?: (scr.y + scr.height)
                    val x = cx.coerceIn(scr.x, (scr.x + scr.width - s.width).coerceAtLeast(scr.x))
                    // Opens upward when the top stays on screen, else downward, then clamps the
                    // bottom edge. With a 1920×1040 area, a 150×90 menu and the pointer at (1900,
                    // 1060): x clamps to 1770, upy is 970, and y clamps to 950.
                    val upy = cy - s.height; val y = (if (upy >= scr.y) upy else cy)
                        .coerceIn(scr.y, (scr.y + scr.height - s.height).coerceAtLeast(scr.y))
                    anchor.setLocation(x, y); anchor.isVisible = true; anchor.toFront()
                    menu.show(anchor, 0, 0)
                }
                // The popup trigger is checked on both press and release because platforms differ
                // in which event carries it.
                override fun mousePressed(e: java.awt.event.MouseEvent) { if (e.isPopupTrigger) popup() }
                override fun mouseReleased(e: java.awt.event.MouseEvent) { if (e.isPopupTrigger) popup() }
            })
            // Later effects relabel through this closure, so the menu is never rebuilt.
            labelSetter[0] = { s, c, q -> jShow.text = s; jConn.text = c; jQuit.text = q }
        } else {
            val showItem = MenuItem()
            val connItem = MenuItem()
            val quitItem = MenuItem()
            val popup = PopupMenu().apply {
                showItem.addActionListener { onShow() }
                connItem.addActionListener { onToggleConnect() }
                quitItem.addActionListener { onQuit() }
                add(showItem); addSeparator(); add(connItem); addSeparator(); add(quitItem)
            }
            // Here AWT opens the popup itself on the platform's trigger, so no mouse listener or
            // anchor is needed.
            trayIcon.popupMenu = popup
            labelSetter[0] = { s, c, q -> showItem.label = s; connItem.label = c; quitItem.label = q }
        }
        // Sets the first labels at once, before the relabelling effect below runs.
        labelSetter[0]?.invoke(translate("显示主窗口", locale), translate(if (connected) "断开连接" else "连接", locale), translate("退出", locale))
        trayIcon.isImageAutoSize = true
        trayIcon.addActionListener { onShow() } // 双击恢复

        // Failures here are swallowed, leaving no icon shown instead of throwing out of the
        // effect.
        if (tray != null) runCatching { tray.add(trayIcon) }
        onDispose {
            if (tray != null) runCatching { tray.remove(trayIcon) }
            anchorWindow?.dispose()
        }
    }
    LaunchedEffect(logoBytes) {
        val siteImg = roundedTrayImage(logoBytes)
        if (logoBytes != null && siteImg == null) {
            System.err.println("[DesktopTray] site logo decode failed (${logoBytes.size} bytes) → fallback icon")
        }
        // Prefers the decoded site logo, then the bundled icon; if neither exists the current
        // image is kept.
        val decoded = siteImg ?: bundledIcon() ?: return@LaunchedEffect
        trayIcon.image = decoded
        // Windows：换图后 remove + re-add 以刷新托盘。
        if (isWindows() && siteImg != null) runCatching { val t = SystemTray.getSystemTray(); t.remove(trayIcon); t.add(trayIcon) }
    }
    LaunchedEffect(brand) { trayIcon.toolTip = brand }
    // Runs on every change of language or connection state, switching the middle item between its
    // connect and disconnect text.
    LaunchedEffect(locale, connected) {
        labelSetter[0]?.invoke(translate("显示主窗口", locale), translate(if (connected) "断开连接" else "连接", locale), translate("退出", locale))
    }
}

/** 选系统已装字体里的中文 UI 字(YaHei→SimSun→SimHei→Noto Sans CJK SC)；都没有才 SansSerif。*/
private fun cjkFont(): Font {
    val avail = runCatching {
        java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames.toSet()
    }.getOrDefault(emptySet())
    // List order is priority: the first family installed wins.
    val family = listOf("Microsoft YaHei UI", "Microsoft YaHei", "微软雅黑", "SimSun", "宋体", "SimHei", "Noto Sans CJK SC")
        .firstOrNull { it in avail } ?: "SansSerif"
    return Font(family, Font.PLAIN, 13)
}

/** 兜底/默认托盘图标：classpath 内置 app-icon.png。 */
private object TrayRes
/**
 * Null when the resource is missing, has no image reader, or throws while reading.
 */
private fun bundledIcon(): BufferedImage? = runCatching {
    TrayRes::class.java.getResourceAsStream("/app-icon.png")?.use { javax.imageio.ImageIO.read(it) }
}.getOrNull()
