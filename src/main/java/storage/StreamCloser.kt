package storage

import android.os.CancellationSignal
import java.io.Closeable

/** Closes the stream when the caller cancels, which ends a read still running on it. */
class StreamCloser(private val stream: Closeable) : CancellationSignal.OnCancelListener {
    override fun onCancel() {
        stream.close()
    }
}
