/*
 * Robolectric tests that start the app through intents resolved by the manifest, then check the
 * Compose screen and the Bundles that LoggingServices records for both log components. intentOf
 * builds an intent from a key lookup, and open resolves and launches it. awaitSummary drains the
 * main looper until each service has enough messages. Start reuses the same helpers with JVM
 * system properties to run a single intent and print the results.
 */
package app.searchwith.ai

import android.app.Activity
import android.content.Intent
import android.content.Intent.ACTION_MAIN
import android.os.Looper.getMainLooper
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle.State.DESTROYED
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ActivityScenario.launch
import app.searchwith.ai.logic.PiiStripper
import app.searchwith.shared.data.Interest
import app.searchwith.shared.data.SearchDatabase
import app.searchwith.shared.ipc.IPCManager.Companion.SEARCH_HISTORY
import app.searchwith.shared.ipc.IPCManager.Companion.SEARCH_LOG
import app.searchwith.shared.logic.CategoryMatcher
import app.searchwith.shared.models.getRankForXP
import app.searchwith.stubs.LoggingServices
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiIntentActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * JUnit creates a new instance for each test, so the received lists start empty each time. A
     * second send in the same test must therefore wait for count 2.
     */
    private val logs = LoggingServices(SEARCH_LOG, SEARCH_HISTORY)

    /**
     * The pairs become a map lookup for intentOf; the !! fails the test when no activity resolves
     * the intent.
     */
    private fun open(vararg props: Pair<String, String>) = open(intentOf(mapOf(*props)::get))!!
    /**
     * count is the running total each service must reach, not the number for this call alone.
     */
    private fun send(text: String, count: Int = 1, vararg extras: Pair<String, String>) =
        open("action" to "SEND", "text" to text, *extras).also { rule.awaitSummary(logs, count) }
    /**
     * The true argument allows substring matches, so the quoted query can sit inside a longer text
     * node.
     */
    private fun shows(text: String) = rule.onNodeWithText(text, true).assertExists()

    @Test
    fun launcherOpensMainActivity() = open().onActivity { assertTrue(it is MainActivity) }.close()

    @Test
    fun selectedTextShowsStandardSheetWithStrippedQuery() {
        open("action" to "PROCESS_TEXT", "text" to "Mail jo@x.org or +1 555 123 4567 about pizza")
        shows("Synthesizing data from SearchWith AI...")
        rule.awaitSummary(logs)
        shows("Tier 1 (Standard)")
        // The email and the phone number are removed and the whitespace around them collapses to
        // single spaces.
        shows("'Mail or about pizza'")
    }

    @Test
    fun sharedTextShowsSheetAndOtherIntentsFinish() {
        send("flights to Oslo")
        shows("'flights to Oslo'")
        // These intents are an image type, a SEND with no text, and a VIEW action; each must
        // destroy the activity immediately. They are launched by explicit class, bypassing
        // manifest resolution.
        for (p in listOf(mapOf("action" to "SEND", "text" to "x", "type" to "image/png"), mapOf("action" to "SEND"), mapOf("action" to "VIEW", "text" to "x")))
            assertEquals(DESTROYED, launch<Activity>(intentOf(p::get).setClass(getApplication(), AiIntentActivity::class.java)).state)
    }

    @Test
    fun ledgerXpOrAdFlagMakesSheetPremium() {
        // This writes through the same singleton the activity uses; 1000 XP is Scholar's minimum,
        // which has hasPremiumAI.
        val db = SearchDatabase.getDatabase(getApplication(), MainScope()).openHelper.writableDatabase
        db.execSQL("UPDATE PointLedger SET totalXP = ?", arrayOf(1000))
        // use closes this scenario before the next launch.
        send("q").use { shows("Premium SearchWith AI"); shows("Tier 2 (Premium)") }
        db.execSQL("UPDATE PointLedger SET totalXP = ?", arrayOf(0))
        // Count 2, because the first send already logged one entry per service.
        send("q", 2, "EXTRA_IS_AD_SUPPORTED" to "true")
        shows("Tier 2 (Premium)")
    }

    @Test
    fun engineHeaderShowsItsFaviconOrFallback() {
        // "Google" is a seeded engine and "Nowhere" is not. The second launch expects the fallback
        // search icon, whose description is "No icon".
        send("q", 1, "EXTRA_AI_ENGINE" to "Google").use { listOf("G", "Google").forEach { rule.onNodeWithText(it).assertExists() } }
        open("action" to "SEND", "text" to "q", "EXTRA_AI_ENGINE" to "Nowhere")
        rule.onNodeWithContentDescription("No icon").assertExists()
    }

    @Test
    fun secureLoggingSendsCategoryAndStrippedHistory() {
        send("pizza near jo@x.org").close()
        send("pizza near jo@x.org", 2, "EXTRA_IS_TELEMETRY_ENABLED" to "true")
        // The first two SEARCH_LOG bundles: telemetry off, then on.
        val (off, on) = logs.received[SEARCH_LOG]!!
        assertEquals("Redacted", off.getString("sanitizedQuery"))
        // With telemetry on, the category replaces the query: "pizza" is a seeded Food keyword.
        assertEquals(listOf("Food", "SearchWith AI", "MASKED", true), listOf("sanitizedQuery", "engineKey", "windowTitle", "isTelemetryEnabled").map(on::get))
        // The second history entry keeps the stripped text and the seeded engine row's icon name.
        assertEquals(listOf("pizza near", "SearchWith AI", "searchwith"), listOf("queryTypeOrText", "engineName", "engineIconRes").map(logs.received[SEARCH_HISTORY]!![1]::get))
    }

    @Test
    fun dismissFinishesAndUnbinds() {
        val scenario = send("q")
        // After the click the activity is finishing, but its bindings remain until the scenario
        // closes and destroys it.
        rule.onNodeWithText("Translating Search...").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
        val services = shadowOf(getApplication())
        assertTrue(services.boundServiceConnections.isNotEmpty())
        scenario.close()
        assertTrue(services.boundServiceConnections.isEmpty())
    }

    @Test
    fun piiStripperRemovesPersonalDataAndKeepsTheRest() {
        val text = "to a.b+c@mail.example.com, (030) 1234-5678 or +44 20 7946 0958, card 4111 1111 1111 1111: top 10 of 1999-2005"
        // Short digit groups such as "10" and "1999-2005" survive. The punctuation left around the
        // removed items stays.
        assertEquals("to , or , card : top 10 of 1999-2005", PiiStripper.strip(text))
    }

    @Test
    fun rankAndCategoryRules() {
        // 999 sits just below Scholar's 1000 threshold.
        assertEquals(listOf(false, false, true), listOf(0, 999, 1000).map { getRankForXP(it).hasPremiumAI })
        val interests = listOf(Interest("Travel", "flight,hotel"), Interest("Food", "pizza"))
        assertEquals("Food", CategoryMatcher.match("Best PIZZA in town", interests))
        // "hotels" is not the word "hotel", and match compares whole words.
        assertEquals("General", CategoryMatcher.match("hotels", interests))
    }
}

/** The start, not a test: the manifest routes the intent that the properties make; it prints screen and logs. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun run() {
        val logs = LoggingServices(SEARCH_LOG, SEARCH_HISTORY)
        // Values come from JVM system properties, for example -Daction=SEND -Dtext=....
        val intent = intentOf { System.getProperty(it) }
        // return println prints the message and ends the run.
        val scenario = open(intent) ?: return println("No activity takes $intent")
        if (scenario.state == DESTROYED) return println("It finished at once")
        scenario.onActivity { println("${it.javaClass.simpleName} is open") }
        // A launcher intent produces no summary or log entries, so there is nothing to wait for.
        if (intent.action == ACTION_MAIN) return
        rule.awaitSummary(logs)
        // A substring match on "" selects every node that has text.
        rule.onAllNodes(hasText("", true)).fetchSemanticsNodes().forEach { println(it.config[Text].joinToString()) }
        logs.received.forEach { (c, l) -> println("${c.shortClassName} received $l") }
    }
}

/**
 * The action defaults to MAIN. Text goes into both the PROCESS_TEXT and TEXT extras with type
 * text/plain, which a "type" property overrides. toBoolean treats anything but "true" (ignoring
 * case) as false.
 */
fun intentOf(p: (String) -> String?) = Intent("android.intent.action." + (p("action") ?: "MAIN")).apply {
    p("text")?.let { putExtra(Intent.EXTRA_PROCESS_TEXT, it).putExtra(Intent.EXTRA_TEXT, it).type = "text/plain" }
    p("type")?.let { type = it }
    p("EXTRA_AI_ENGINE")?.let { putExtra("EXTRA_AI_ENGINE", it) }
    for (k in listOf("EXTRA_IS_AD_SUPPORTED", "EXTRA_IS_TELEMETRY_ENABLED")) p(k)?.let { putExtra(k, it.toBoolean()) }
    // The LAUNCHER category lets resolveActivity find the launcher entry.
    if (action == ACTION_MAIN) addCategory(Intent.CATEGORY_LAUNCHER)
}

/** Starts the activity that the manifest routes [intent] to, as the phone would; null if none. */
fun open(intent: Intent) = getApplication().packageManager.resolveActivity(intent, 0)?.activityInfo?.let {
    // setClassName makes the intent explicit for the resolved activity, so launch starts exactly
    // that one.
    ActivityScenario.launch<Activity>(intent.setClassName(it.packageName, it.name))
}

/** Waits until both services have [count] entries, sent once the summary shows. */
fun ComposeTestRule.awaitSummary(logs: LoggingServices, count: Int = 1) =
    waitUntil(10_000) { shadowOf(getMainLooper()).idle(); logs.received.values.all { it.size >= count } }
