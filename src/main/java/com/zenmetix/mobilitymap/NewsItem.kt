package com.zenmetix.mobilitymap

/** One news post. */
data class NewsItem(
    val id: Int,
    val title: String,
    val body: String,
    val createdAt: String,
    val createdBy: String
)
