package com.zenmetix.mobilitymap

/** One entry of `/api/notifications`, as [NotificationApi.parseList] reads it. */
data class AppNotification(
    val id: Int,
    val text: String,
    val typeRaw: String,
    val createdAt: String
)
