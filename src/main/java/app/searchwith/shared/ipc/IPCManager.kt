/*
 * Binds to two services in the app.searchwith package and forwards log records to them as Bundles
 * inside Messenger messages. Each connection stores the service's Messenger under its component
 * once it connects and removes it on disconnect. send looks the Messenger up, so a log call made
 * before the connection completes or after unbindServices is dropped without error. bindServices
 * must run before logging, and unbindServices releases the same connection objects.
 */
package app.searchwith.shared.ipc

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import androidx.core.os.bundleOf

/** Sends what this app logs to the SearchWith app's logging services, as Messenger messages. */
class IPCManager(private val context: Context) {
    private val messengers = HashMap<ComponentName, Messenger>()
    /**
     * There is one connection object per component, and it is kept so that unbindService receives
     * the exact instance that was bound.
     */
    private val connections = listOf(SEARCH_LOG, SEARCH_HISTORY).associateWith {
        object : ServiceConnection {
            /**
             * The Messenger map is filled only here, so the log methods send nothing until the
             * service has connected.
             */
            override fun onServiceConnected(name: ComponentName, binder: IBinder) { messengers[name] = Messenger(binder) }
            override fun onServiceDisconnected(name: ComponentName) { messengers.remove(name) }
        }
    }

    fun bindServices() = connections.forEach { (component, connection) ->
        context.bindService(Intent().setComponent(component), connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Each key becomes a Bundle entry, and the receiving service reads the values under these
     * exact names.
     */
    fun logSearch(sanitizedQuery: String, engineKey: String, windowTitle: String, isAdSupported: Boolean, isTelemetryEnabled: Boolean) =
        send(SEARCH_LOG, bundleOf("sanitizedQuery" to sanitizedQuery, "engineKey" to engineKey, "windowTitle" to windowTitle,
            "isAdSupported" to isAdSupported, "isTelemetryEnabled" to isTelemetryEnabled))

    fun logSearchHistory(queryTypeOrText: String, engineName: String, engineIconRes: String?) =
        send(SEARCH_HISTORY, bundleOf("queryTypeOrText" to queryTypeOrText, "engineName" to engineName, "engineIconRes" to engineIconRes))

    /** Android asks for this even where a bind failed. */
    fun unbindServices() {
        // Clearing the map afterwards makes later log calls send nothing.
        connections.values.forEach(context::unbindService)
        messengers.clear()
    }

    /**
     * When no Messenger is stored, the call returns null and no message is created or sent.
     */
    private fun send(component: ComponentName, data: Bundle) = messengers[component]?.send(Message().also { it.data = data })

    companion object {
        val SEARCH_LOG = ComponentName("app.searchwith", "app.searchwith.ipc.SearchLogService")
        val SEARCH_HISTORY = ComponentName("app.searchwith", "app.searchwith.ipc.SearchHistoryService")
    }
}
