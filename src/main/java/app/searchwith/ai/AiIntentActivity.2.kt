package app.searchwith.ai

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

import app.searchwith.ai.api.BridgeApiClient
import app.searchwith.ai.logic.PiiStripper
import app.searchwith.shared.ui.ContactFavicon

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
    val sheetState = rememberModalBottomSheetState()
    var summary by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(true) }

    // 1. PRIVACY FIRST: Strip PII immediately upon receiving the string
    val safeQuery = remember(query) { PiiStripper.strip(query) }

    // 2. Fetch AI Summary
    LaunchedEffect(safeQuery) {
        // Keyed on the stripped text, so two raw queries that strip to the same string share one
        // fetch. If the effect is cancelled while suspended in the fetch (key change or the sheet
        // leaving composition), the lines below never run and onComplete is not called.
        summary = bridgeApiClient.fetchSummary(safeQuery, isPremium)
        // Neither this flag nor summary is reset when the key changes, so after the first result a
        // new query keeps showing the previous summary until its own fetch finishes.
        isLoading = false

        // 3. Hand the sanitized query back to the caller once the summary has arrived.
        onComplete(safeQuery)
    }

    // Premium uses a tonal surface at 4.dp elevation so it reads as distinct from the default
    // sheet colour.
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
                ContactFavicon(
                    domain = engineIconResName,
                    size = 28.dp,
                    fallbackSize = 20.dp,
                    containerColor = if (isPremium) Color(0xFFFFD700).copy(alpha=0.2f) else MaterialTheme.colorScheme.secondary
                )
                Spacer(Modifier.width(12.dp))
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

            if (isLoading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = if (isPremium) Color(0xFFFFD700) else MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(12.dp))
                Text("Synthesizing data from $engineName...")
            } else {
                // A null result from the fetch is shown as the error message rather than an empty
                // body.
                Text(summary ?: "Error fetching summary.", color = if(isPremium) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface, style=MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(24.dp))

                // Same callback as swiping the sheet away, so the caller sees one dismissal path.
                Button(onClick = onDismiss, colors = if(isPremium) ButtonDefaults.buttonColors(containerColor = Color(0xFFDAA520)) else ButtonDefaults.buttonColors()) {
                    Text("Translating Search...")
                }
            }
        }
    }
}
