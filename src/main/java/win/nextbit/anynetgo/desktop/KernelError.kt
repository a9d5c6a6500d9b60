package win.nextbit.anynetgo.desktop

import java.io.IOException

/**
 * 连接失败。[code] 为 IPC 码（可为 null），[detail] 为附加细节（可为 null）。
 */
class KernelError(message: String, val code: String? = null, val detail: String? = null) :
    IOException(message)
