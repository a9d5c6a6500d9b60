/*
 * Binds extra kernel32 entry points through JNA for overlapped I/O: a caller opens a handle with
 * CreateFile, makes an event with CreateEvent for the OVERLAPPED, starts ReadFile or WriteFile,
 * waits through GetOverlappedResult, and releases handles with CloseHandle.
 */
package win.nextbit.anynetgo.desktop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * Kernel32 补充：带 OVERLAPPED 参数的读写及事件函数。
 */
interface Kernel32Ex : StdCallLibrary {
    fun CreateFile(
        name: String, access: Int, share: Int,
        sec: Pointer?, disposition: Int, flags: Int, template: WinNT.HANDLE?,
    ): WinNT.HANDLE

    fun CreateEvent(
        sec: Pointer?, manualReset: Boolean, initialState: Boolean, name: String?,
    ): WinNT.HANDLE

    /** 手动复位 manual-reset event。 */
    fun ResetEvent(event: WinNT.HANDLE): Boolean

    /**
     * With an OVERLAPPED argument, a false return whose last error is ERROR_IO_PENDING means the
     * read is still running, not that it failed.
     */
    fun ReadFile(
        file: WinNT.HANDLE, buffer: Pointer, toRead: Int,
        read: IntByReference?, overlapped: WinBase.OVERLAPPED,
    ): Boolean

    fun WriteFile(
        file: WinNT.HANDLE, buffer: Pointer, toWrite: Int,
        written: IntByReference?, overlapped: WinBase.OVERLAPPED,
    ): Boolean

    /** wait=true 时阻塞至操作完成，返回 false 表示失败（见 GetLastError）。 */
    fun GetOverlappedResult(
        file: WinNT.HANDLE, overlapped: WinBase.OVERLAPPED,
        transferred: IntByReference, wait: Boolean,
    ): Boolean

    fun CloseHandle(handle: WinNT.HANDLE): Boolean

    companion object {
        /**
         * DEFAULT_OPTIONS binds CreateFile and CreateEvent to their Unicode W functions unless the
         * w32.ascii system property is set.
         */
        val INSTANCE: Kernel32Ex = Native.load("kernel32", Kernel32Ex::class.java, W32APIOptions.DEFAULT_OPTIONS)
    }
}
