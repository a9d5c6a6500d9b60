// Stand-in, Linux builds only (pom profile linux-standins): JNA's StdCall marker without its
// AltCallingConvention parent, so that the unchanged Kernel32Ex (a StdCallLibrary) binds with the
// C calling convention to stubs/kernel32 instead of failing on the Windows-only stdcall flag.
// Compiled into target/classes, which comes before jna.jar on the class path.
package com.sun.jna.win32

/**
 * JNA's StdCall also declares STDCALL_CONVENTION; this interface declares no members.
 */
interface StdCall
