/* Stand-in for the Windows kernel32 named-pipe calls used by PipeClient/Kernel32Ex (through JNA), used on
 * Linux for tests and local runs: \\.\pipe\NAME becomes a Unix stream socket at $PIPE_DIR/NAME (default
 * /tmp). Reads and writes complete synchronously. Build: gcc -shared -fPIC -O2 -o libkernel32.so kernel32.c */
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/eventfd.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>
#include <wchar.h>

typedef void *HANDLE;
typedef int BOOL;
typedef unsigned int DWORD;
#define INVALID_HANDLE ((HANDLE)(intptr_t)-1)

static BOOL fail(int err) { errno = err; return 0; }

HANDLE CreateFileW(const wchar_t *name, DWORD access, DWORD share, void *sec, DWORD disp, DWORD flags, HANDLE tmpl) {
    static const wchar_t prefix[] = L"\\\\.\\pipe\\";
    size_t plen = wcslen(prefix);
    struct sockaddr_un sa = { .sun_family = AF_UNIX };
    char pipe[256];
    size_t i;
    if (!name || wcsncmp(name, prefix, plen) != 0) { errno = 2; return INVALID_HANDLE; }
    for (i = 0; name[plen + i] && i < sizeof pipe - 1; i++) pipe[i] = name[plen + i] < 128 ? (char)name[plen + i] : '?';
    pipe[i] = 0;
    const char *dir = getenv("PIPE_DIR");
    if (snprintf(sa.sun_path, sizeof sa.sun_path, "%s/%s", dir && *dir ? dir : "/tmp", pipe) >= (int)sizeof sa.sun_path) {
        errno = ENAMETOOLONG; return INVALID_HANDLE;
    }
    int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0) { errno = errno == EAGAIN ? 231 : errno; return INVALID_HANDLE; }
    if (connect(fd, (struct sockaddr *)&sa, sizeof sa) != 0) {
        int e = errno;
        close(fd);
        errno = (e == ENOENT || e == ECONNREFUSED) ? 2 : e == EAGAIN ? 231 : e;
        return INVALID_HANDLE;
    }
    return (HANDLE)(intptr_t)fd;
}

HANDLE CreateEventW(void *sec, BOOL manualReset, BOOL initialState, const wchar_t *name) {
    int fd = eventfd(0, EFD_CLOEXEC); /* a real fd of our own, so CloseHandle can close every handle */
    return fd < 0 ? NULL : (HANDLE)(intptr_t)fd;
}

BOOL ResetEvent(HANDLE event) { return 1; }

BOOL ReadFile(HANDLE h, void *buf, DWORD n, DWORD *got, void *ov) {
    ssize_t r;
    do r = read((int)(intptr_t)h, buf, n); while (r < 0 && errno == EINTR);
    if (r < 0) return fail(errno);
    if (got) *got = (DWORD)r;
    return 1;
}

BOOL WriteFile(HANDLE h, const void *buf, DWORD n, DWORD *put, void *ov) {
    DWORD off = 0;
    while (off < n) {
        ssize_t w = send((int)(intptr_t)h, (const char *)buf + off, n - off, MSG_NOSIGNAL);
        if (w < 0 && errno == EINTR) continue;
        if (w < 0) return fail(errno);
        off += (DWORD)w;
    }
    if (put) *put = off;
    return 1;
}

BOOL GetOverlappedResult(HANDLE h, void *ov, DWORD *transferred, BOOL wait) { return 1; }

BOOL CloseHandle(HANDLE h) {
    if (h == INVALID_HANDLE || h == NULL) return fail(6); /* ERROR_INVALID_HANDLE */
    return close((int)(intptr_t)h) == 0 ? 1 : fail(errno);
}
