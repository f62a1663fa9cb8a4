/*
 * Maps an XP total to the highest rank whose minXP it reaches.
 */
package app.searchwith.shared.models

data class Rank(val name: String, val minXP: Int, val hasPremiumAI: Boolean)

val ranks = listOf(Rank("Newcomer", 0, false), Rank("Seeker", 100, false), Rank("Scholar", 1000, true), Rank("Oracle", 5000, true))

/**
 * last only works if ranks stays sorted by minXP; a negative xp matches no rank and throws.
 */
fun getRankForXP(xp: Int): Rank = ranks.last { xp >= it.minXP }
