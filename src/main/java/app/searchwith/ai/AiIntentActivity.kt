/*
 * Takes text handed over by another app's text selection or share action, shows an AI summary of
 * it in a bottom sheet, and then records the search through IPC. onCreate pulls the text out with
 * handleTextIntent, reads the tier flags from extras and composes AiSummaryBottomSheet. The sheet
 * strips the text with PiiStripper, fetches a summary through BridgeApiClient and passes the
 * stripped text back through onComplete. That callback runs performSecureLogging, which sends a
 * session entry and a history entry through the IPCManager bound in onCreate and unbound in
 * onDestroy. Premium styling comes from the user's XP rank or from either extra flag.
 */
package app.searchwith.ai

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.searchwith.ai.api.BridgeApiClient
import app.searchwith.ai.logic.PiiStripper
import app.searchwith.shared.data.PointLedger
import app.searchwith.shared.data.SearchDatabase
import app.searchwith.shared.ipc.IPCManager
import app.searchwith.shared.logic.CategoryMatcher
import app.searchwith.shared.models.getRankForXP
import app.searchwith.shared.ui.ContactFavicon
import app.searchwith.shared.ui.theme.SearchWithTheme
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Entry point for text from other apps; it closes at once when the intent carries no usable text.
 */
class AiIntentActivity : ComponentActivity() {

    /**
     * Lazy, so the manager is first created in onCreate, once the Activity can serve as a Context;
     * onDestroy unbinds this same instance.
     */
    private val ipcManager by lazy { IPCManager(this) }
    /**
     * Opened with a fresh MainScope; the point ledger, engine lookups and interests all come from
     * this database.
     */
    private val database by lazy { SearchDatabase.getDatabase(this, MainScope()) }
    private val bridgeApiClient by lazy { BridgeApiClient() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bind to the IPC services used for logging
        ipcManager.bindServices()

        // Null covers an unsupported action, a non-text share or a missing extra, and the activity
        // then closes without any UI. Services are bound before this check, and onDestroy still
        // unbinds them on this early path.
        val selectedText = handleTextIntent(intent)
        if (selectedText == null) {
            finish()
            return
        }

        // Read configuration passed via intent extras
        val isAdSupported = intent.getBooleanExtra("EXTRA_IS_AD_SUPPORTED", false)
        // Decides whether the logged category is derived from the query or fixed to Redacted; this
        // flag and the ad flag also make the sheet premium.
        val isTelemetryEnabled = intent.getBooleanExtra("EXTRA_IS_TELEMETRY_ENABLED", false)
        // The fallback name is also used to look up the engine icon and to label both log entries.
        val aiEngineName = intent.getStringExtra("EXTRA_AI_ENGINE") ?: "SearchWith AI"

        setContent {
            SearchWithTheme {
                // The ledger is null until the flow emits for the first time; until then the rank
                // comes from a default PointLedger's totalXP.
                val pointLedger by database.pointDao().getPointLedger().collectAsStateWithLifecycle(initialValue = null)
                val rank = getRankForXP((pointLedger ?: PointLedger()).totalXP)
                var engineIconRes by remember { mutableStateOf<String?>(null) }

                // Keyed on the engine name, so the lookup runs once per name; while it is pending,
                // or when no engine matches, the favicon gets null.
                LaunchedEffect(aiEngineName) {
                    val engine = database.searchEngineDao().getEngineByName(aiEngineName)
                    engineIconRes = engine?.iconResName
                }

                // isPremium can flip from false to true once the ledger loads, which restarts the
                // sheet's fetch because that fetch is keyed on the tier.
                AiSummaryBottomSheet(
                    query = selectedText,
                    engineName = aiEngineName,
                    engineIconResName = engineIconRes,
                    isPremium = rank.hasPremiumAI || isAdSupported || isTelemetryEnabled,
                    onDismiss = { finish() },
                    onComplete = { sanitized ->
                        performSecureLogging(sanitized, aiEngineName, isAdSupported, isTelemetryEnabled)
                    },
                    bridgeApiClient = bridgeApiClient
                )
            }
        }
    }

    /**
     * Launched on a new MainScope rather than a lifecycle-bound scope, so the database reads and
     * IPC calls are not cancelled when the activity finishes.
     */
    private fun performSecureLogging(
        sanitizedQuery: String,
        engineName: String,
        isAdSupported: Boolean,
        isTelemetryEnabled: Boolean
    ) {
        MainScope().launch {
            // Without telemetry the session log receives only the literal Redacted; with it, the
            // stripped query is matched against the first emitted snapshot of stored interests,
            // and only the matched category is sent.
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
            // The history entry gets the stripped query text itself rather than the category, plus
            // the engine's icon resource name, which is null when no engine matches.
            ipcManager.logSearchHistory(
                queryTypeOrText = sanitizedQuery,
                engineName = engineName,
                engineIconRes = engine?.iconResName
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with bindServices in onCreate, including the path where onCreate finished early.
        ipcManager.unbindServices()
    }

    /**
     * Accepts ACTION_PROCESS_TEXT and ACTION_SEND with a text MIME type; for example, a share
     * typed image/png or a PROCESS_TEXT intent without EXTRA_PROCESS_TEXT yields null.
     */
    private fun handleTextIntent(intent: Intent): String? {
        return when (intent.action) {
            Intent.ACTION_PROCESS_TEXT -> {
                // The extra may be a styled CharSequence; toString keeps only its characters.
                intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()
            }
            Intent.ACTION_SEND -> {
                // A null type compares as not true, so a share with no type is rejected.
                if (intent.type?.startsWith("text/") == true) {
                    intent.getStringExtra(Intent.EXTRA_TEXT)
                } else null
            }
            else -> null
        }
    }
}

// ==========================================
// THE BOTTOM SHEET UI (Search With AI)
// ==========================================
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiSummaryBottomSheet(
    query: String,
    engineName: String,
    engineIconResName: String?,
    isPremium: Boolean,
    onDismiss: () -> Unit,
    onComplete: (String) -> Unit,
    bridgeApiClient: BridgeApiClient
) {
    // isLoading starts true so the progress bar shows until the fetch in the effect below returns.
    val sheetState = rememberModalBottomSheetState()
    var summary by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(true) }

    // 1. PRIVACY FIRST: Strip PII immediately upon receiving the string
    val safeQuery = remember(query) { PiiStripper.strip(query) }

    // 2. Fetch AI Summary
    LaunchedEffect(safeQuery, isPremium) {
        // Keyed on the stripped text and the tier, so two raw queries that strip to the same string
        // share one fetch, and a tier that changes once the ledger has loaded fetches anew.
        // If the effect is cancelled while suspended in the fetch (key change or the sheet
        // leaving composition), the lines below never run and onComplete is not called.
        summary = bridgeApiClient.fetchSummary(safeQuery, isPremium)
        // Set even when the fetch returns null, so the error text replaces the progress bar.
        isLoading = false

        // 3. Hand the sanitized query back to the caller once the summary has arrived.
        onComplete(safeQuery)
    }

    // The premium tier uses a tonal surface at 4 dp elevation; the other tier uses the plain
    // surface.
    val containerColor = if (isPremium) MaterialTheme.colorScheme.surfaceColorAtElevation(4.dp) else MaterialTheme.colorScheme.surface

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = containerColor
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Receives the icon resource name, which is null until the engine lookup in the
                // activity completes.
                ContactFavicon(
                    domain = engineIconResName,
                    size = 28.dp,
                    fallbackSize = 20.dp,
                    containerColor = if (isPremium) Color(0xFFFFD700).copy(alpha=0.2f) else MaterialTheme.colorScheme.secondary
                )
                Spacer(Modifier.width(12.dp))
                // Prefixes Premium for the premium tier, for example Premium SearchWith AI.
                Text("${if(isPremium) "Premium " else ""}$engineName", color = if (isPremium) Color(0xFFFFD700) else MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.ExtraBold, style=MaterialTheme.typography.titleMedium)
                if (isPremium) {
                    Spacer(Modifier.width(8.dp))
                    Surface(shape = RoundedCornerShape(4.dp), color = Color(0xFFFFD700).copy(alpha=0.2f)) {
                        Text("Ad", color = Color(0xFFFFD700), modifier = Modifier.padding(horizontal=6.dp))
                    }
                } else {
                    Spacer(Modifier.width(8.dp))
                    Text("🚀🔍", fontSize = 14.sp)
                }
            }

            Spacer(Modifier.height(16.dp))

            // Switches from progress to result once, when the effect clears isLoading.
            if (isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = if (isPremium) Color(0xFFFFD700) else MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(12.dp))
                Text("Synthesizing data from $engineName...")
            } else {
                // A null summary renders a fixed error message.
                Text(summary ?: "Error fetching summary.", color = if(isPremium) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface, style=MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(24.dp))

                // Only dismisses the sheet; it starts no new fetch.
                Button(onClick = onDismiss, colors = if(isPremium) ButtonDefaults.buttonColors(containerColor = Color(0xFFDAA520)) else ButtonDefaults.buttonColors()) {
                    Text("Translating Search...")
                }
            }
        }
    }
}
