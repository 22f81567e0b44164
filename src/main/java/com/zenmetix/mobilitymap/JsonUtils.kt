package com.zenmetix.mobilitymap

import org.json.JSONObject

/** Parses the active flag from API JSON (supports is_active, isActive, active; Boolean, Number, String). */
internal fun JSONObject.optIsActive(fallback: Boolean = true): Boolean {
    // Keys are checked in this order, so is_active wins over isActive, and isActive wins over
    // active. A null value counts as missing.
    if (has("is_active") && !isNull("is_active")) return parseActiveValue(get("is_active"))
    if (has("isActive") && !isNull("isActive")) return parseActiveValue(get("isActive"))
    if (has("active") && !isNull("active")) return parseActiveValue(get("active"))
    return fallback
}

/**
 * A number is truncated before the test, so 0.5 becomes 0 and reads as false. Strings other than
 * true/1/t/yes, such as "on", read as false. Unknown types read as true.
 */
private fun parseActiveValue(value: Any): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value.trim().lowercase() in listOf("true", "1", "t", "yes")
    else -> true
}
