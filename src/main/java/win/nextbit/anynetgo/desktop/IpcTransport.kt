/*
 * Carries Envelope values both ways over a channel that must be closed.
 */
package win.nextbit.anynetgo.desktop

/** IPC 信封传输。 */
interface IpcTransport : AutoCloseable {
    fun write(env: Envelope)
    fun read(): Envelope
}
