package app.searchwith.ai.logic

/** Removes personal data from a query before it is fetched, shown or logged. */
object PiiStripper {
    private val patterns = listOf(
        Regex("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+"), // e-mail addresses
        Regex("(?<!\\w)\\d([ -]?\\d){12,18}(?!\\w)"), // card-like digit runs
        Regex("(?<![\\w+])(\\+\\d{1,3}[ .-]?)?(\\(\\d{2,4}\\)|\\d{2,4})[ .-]?\\d{3,4}[ .-]?\\d{3,4}(?!\\w)") // phone numbers
    )

    fun strip(text: String): String = patterns.fold(text) { t, p -> p.replace(t, "") }.replace(Regex("\\s+"), " ").trim()
}
