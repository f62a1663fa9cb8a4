package app.searchwith.ai

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.searchwith.ai.api.BridgeApiClient
import app.searchwith.shared.data.PointLedger
import app.searchwith.shared.data.SearchDatabase
import app.searchwith.shared.ipc.IPCManager
import app.searchwith.shared.logic.CategoryMatcher
import app.searchwith.shared.models.getRankForXP
import app.searchwith.shared.ui.theme.SearchWithTheme
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AiIntentActivity : ComponentActivity() {

    private val ipcManager by lazy { IPCManager(this) }
    private val database by lazy { SearchDatabase.getDatabase(this, MainScope()) }
    private val bridgeApiClient by lazy { BridgeApiClient() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bind to the IPC services used for logging
        ipcManager.bindServices()

        val selectedText = handleTextIntent(intent)
        if (selectedText == null) {
            finish()
            return
        }

        // Read configuration passed via intent extras
        val isAdSupported = intent.getBooleanExtra("EXTRA_IS_AD_SUPPORTED", false)
        val isTelemetryEnabled = intent.getBooleanExtra("EXTRA_IS_TELEMETRY_ENABLED", false)
        val aiEngineName = intent.getStringExtra("EXTRA_AI_ENGINE") ?: "SearchWith AI"

        setContent {
            SearchWithTheme {
                val pointLedger by database.pointDao().getPointLedger().collectAsStateWithLifecycle(initialValue = null)
                val rank = getRankForXP((pointLedger ?: PointLedger()).totalXP)
                var engineIconRes by remember { mutableStateOf<String?>(null) }

                LaunchedEffect(aiEngineName) {
                    val engine = database.searchEngineDao().getEngineByName(aiEngineName)
                    engineIconRes = engine?.iconResName
                }

                AiSummaryBottomSheet(
                    selectedText = selectedText,
                    aiEngineName = aiEngineName,
                    aiEngineIconRes = engineIconRes,
                    isPremium = rank.hasPremiumAI || isAdSupported || isTelemetryEnabled,
                    onDismiss = { finish() },
                    onSearchLogged = { sanitized ->
                        performSecureLogging(sanitized, aiEngineName, isAdSupported, isTelemetryEnabled)
                    },
                    bridgeApiClient = bridgeApiClient
                )
            }
        }
    }

    private fun performSecureLogging(
        sanitizedQuery: String,
        engineName: String,
        isAdSupported: Boolean,
        isTelemetryEnabled: Boolean
    ) {
        MainScope().launch {
            val category = if (!isTelemetryEnabled) "Redacted" else {
                val interests = database.interestDao().getAllInterests().first()
                CategoryMatcher.match(sanitizedQuery, interests)
            }

            // Log search session via IPC
            ipcManager.logSearch(
                sanitizedQuery = category,
                engineKey = engineName,
                windowTitle = "MASKED",
                isAdSupported = isAdSupported,
                isTelemetryEnabled = isTelemetryEnabled
            )

            // Log search history entry via IPC
            val engine = database.searchEngineDao().getEngineByName(engineName)
            ipcManager.logSearchHistory(
                queryTypeOrText = sanitizedQuery,
                engineName = engineName,
                engineIconRes = engine?.iconResName
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ipcManager.unbindServices()
    }

    private fun handleTextIntent(intent: Intent): String? {
        return when (intent.action) {
            Intent.ACTION_PROCESS_TEXT -> {
                intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
            }
            Intent.ACTION_SEND -> {
                if (intent.type?.startsWith("text/") == true) {
                    intent.getStringExtra(Intent.EXTRA_TEXT)
                } else null
            }
            else -> null
        }
    }
}
