package com.zenmetix.mobilitymap

/** Diese Datenklasse beschreibt einen einzelnen News-Beitrag für die App. */
data class NewsItem(
    val id: Int,
    val title: String,
    val body: String,
    val createdAt: String,
    val createdBy: String
)
