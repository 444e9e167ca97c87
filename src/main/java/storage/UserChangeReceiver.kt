package storage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galtavel.files_fm_app.FilesProvider

/** After a sign-in or sign-out the provider re-reads the login and re-announces its roots. */
class UserChangeReceiver(private val provider: FilesProvider) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        provider.notifyRootsChanged(true)
    }
}
