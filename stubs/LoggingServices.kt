// Stand-in for the SearchWith app's logging services (another program): registered with Robolectric for the
// components that IPCManager binds, it keeps the Bundles that each is sent.
package app.searchwith.stubs

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LoggingServices(vararg components: ComponentName) {
    val received = components.associateWith { c ->
        mutableListOf<Bundle>().also { log ->
            val messenger = Messenger(Handler(Looper.getMainLooper()) { log += it.data; true })
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(c), c, messenger.binder)
        }
    }
}
