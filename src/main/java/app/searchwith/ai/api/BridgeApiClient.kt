package app.searchwith.ai.api

import kotlinx.coroutines.delay

/**
 * Holds no state, so one instance can serve concurrent calls; each call can be cancelled during
 * its delay.
 */
class BridgeApiClient {

    /**
     * Returns a simulated AI overview for the query
     * @param sanitizedQuery The anonymized query
     * @param isPremium Whether the user has Premium subscription
     * @return String containing the AI overview
     */
    suspend fun fetchSummary(sanitizedQuery: String, isPremium: Boolean): String {
        // Simulate network delay
        delay(if (isPremium) 3000L else 1500L)

        // Both tiers insert the query verbatim between single quotes, after a header line and a
        // blank line.
        return if (isPremium) {
            "SearchWith AI Tier 2 (Premium) Analysis:\n\nComprehensive synthesis for '$sanitizedQuery'. Utilizing high-compute models, we have analyzed historical trends, technical specifications, and cross-platform sentiment. This summary provides an extended context window and zero-PII attribution."
        } else {
            "SearchWith AI Tier 1 (Standard) Analysis:\n\nBasic overview for '$sanitizedQuery'. This is a fast, anonymized summary generated via the standard Bridge API."
        }
    }
}
