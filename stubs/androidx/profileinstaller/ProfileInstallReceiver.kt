// Stands in for androidx.profileinstaller, with only the members that this project calls.
package androidx.profileinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ProfileInstallReceiver : BroadcastReceiver() {
    /**
     * Ignores every broadcast, unlike androidx, whose receiver acts on profile-install requests.
     */
    override fun onReceive(context: Context, intent: Intent) {}
}
