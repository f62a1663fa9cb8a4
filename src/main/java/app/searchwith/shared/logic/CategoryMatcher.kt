package app.searchwith.shared.logic

import app.searchwith.shared.data.Interest

object CategoryMatcher {
    /** The first interest with a word in [query], case aside; else "General". */
    fun match(query: String, interests: List<Interest>): String {
        val words = query.lowercase().split(Regex("\\W+")).toSet()
        return interests.firstOrNull { i -> i.keywords.split(',').any { it in words } }?.name ?: "General"
    }
}
