package storage

import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException

/** Deletes a temporary download once its reader has closed it. */
class FileCloseListener(private val file: File) : ParcelFileDescriptor.OnCloseListener {
    override fun onClose(e: IOException?) {
        file.delete()
    }
}
