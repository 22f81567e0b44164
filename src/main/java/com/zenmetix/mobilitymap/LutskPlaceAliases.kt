package com.zenmetix.mobilitymap

/**
 * A tiny alias table that maps common Ukrainian/English place names to a
 * single display label.
 */
object LutskPlaceAliases {
    /**
     * Terms are compared only after normalize, so their case and spacing do not matter.
     */
    private data class AliasGroup(
        val terms: List<String>,
        val displayName: String,
    )

    /**
     * Order matters: displayLabel returns the first group with any matching term, so an earlier
     * group wins when a query matches terms in two groups.
     */
    private val groups = listOf(
        AliasGroup(
            listOf("загс", "рацс", "драцс", "реєстр актів"),
            "ДРАЦС (ЗАГС)",
        ),
        AliasGroup(
            listOf("цум", "універмаг", "port city"),
            "ЦУМ (універмаг)",
        ),
        AliasGroup(
            listOf("леніна", "lenina", "соборності", "sobornosti"),
            "вул. Соборності (вул. Леніна)",
        ),
        AliasGroup(
            listOf("дзержинського", "dzerzhynsky", "dzerzhynskoho", "волі", "воля", "voli"),
            "вул. Волі (вул. Дзержинського)",
        ),
        AliasGroup(
            listOf("чкалова", "chkalova", "шопена", "shopena"),
            "вул. Шопена (вул. Чкалова)",
        ),
        AliasGroup(
            listOf("likarnia", "likarnya", "лікарня", "hospital", "міська лікарня"),
            "Лікарня",
        ),
    )

    /**
     * Returns fallback when the query is blank or nothing matches; for example "Вул.  Волі 5"
     * normalizes to "вул. волі 5", which contains "волі" and yields "вул. Волі (вул.
     * Дзержинського)".
     */
    fun displayLabel(query: String, fallback: String): String {
        val normalizedQuery = query.normalize()
        return groups.firstOrNull { group ->
            group.terms.any { term -> matches(normalizedQuery, term.normalize()) }
        }?.displayName ?: fallback
    }

    /**
     * Lowercases, trims and collapses each whitespace run to one space, so "  ЦУМ   Port  City "
     * becomes "цум port city".
     */
    private fun String.normalize(): String =
        lowercase().trim().replace("\\s+".toRegex(), " ")

    private fun matches(query: String, term: String): Boolean {
        // Without this check an empty query would be contained in every term.
        if (query.isBlank() || term.isBlank()) return false
        if (query == term) return true
        // A query needs 3 letters to match part of a term, as in the prefix rule below.
        return query.contains(term) ||
            (query.length >= 3 && term.contains(query)) ||
            (term.length >= 3 && query.length >= 3 &&
                (term.startsWith(query) || query.startsWith(term)))
    }
}
