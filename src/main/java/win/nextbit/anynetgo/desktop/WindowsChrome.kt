package win.nextbit.anynetgo.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import java.awt.Window

/**
 * Windows window chrome: native dark title bar via DWM.
 *
 * Enabling DWMWA_USE_IMMERSIVE_DARK_MODE on the window's HWND makes the caption match the
 * dark UI. Attribute 20 is the current spelling; 19 is the pre-20H1 one — we try 20 then
 * fall back to 19, and no-op on non-Windows. The dwmapi binding never links off Windows
 * because we never reach the Native.load call there.
 */
object WindowsChrome {
    private val isWindows = (System.getProperty("os.name") ?: "").startsWith("Windows")

    private const val DWMWA_USE_IMMERSIVE_DARK_MODE = 20
    private const val DWMWA_USE_IMMERSIVE_DARK_MODE_PRE_20H1 = 19

    private interface Dwmapi : Library {
        fun DwmSetWindowAttribute(hwnd: WinDef.HWND, dwAttribute: Int, pvAttribute: Pointer, cbAttribute: Int): Int

        companion object {
            /**
             * This load runs on first access to INSTANCE, which only happens after the isWindows
             * check.
             */
            val INSTANCE: Dwmapi = Native.load("dwmapi", Dwmapi::class.java)
        }
    }

    /** Recolour [window]'s native caption for dark themes. No-op off Windows or if DWM rejects it. */
    fun applyDarkTitleBar(window: Window, dark: Boolean = true) {
        if (!isWindows) return
        runCatching {
            // When JNA gives no pointer, return quietly. This return leaves applyDarkTitleBar
            // because runCatching is inline.
            val ptr = Native.getWindowPointer(window) ?: return
            val hwnd = WinDef.HWND(ptr)
            val on = IntByReference(if (dark) 1 else 0)
            val dwm = Dwmapi.INSTANCE
            // A non-zero HRESULT means this attribute was rejected, so retry with 19. The 4 is the
            // byte size of the Int flag.
            if (dwm.DwmSetWindowAttribute(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE, on.pointer, 4) != 0) {
                dwm.DwmSetWindowAttribute(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE_PRE_20H1, on.pointer, 4)
            }
        }
    }
}
