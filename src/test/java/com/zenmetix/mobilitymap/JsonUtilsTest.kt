/*
 * Checks how JSONObject.optIsActive reads an activity flag. The helper parses a literal and passes
 * a fallback that defaults to true. Booleans, numbers and words are accepted. The first listed key
 * present wins, and a missing flag gives the fallback.
 */
package com.zenmetix.mobilitymap

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonUtilsTest {
    private fun active(json: String, fallback: Boolean = true) = JSONObject(json).optIsActive(fallback)

    @Test
    fun activeFlagAcceptsBooleansNumbersAndWords() {
        assertEquals(false, active("""{"is_active": false}"""))
        assertEquals(false, active("""{"isActive": 0}"""))
        // A fraction such as 0.5 reads as false, while the padded, upper-case " YES " below reads
        // as true and "on" does not.
        assertEquals(false, active("""{"active": 0.5}"""))
        assertEquals(true, active("""{"active": " YES "}"""))
        assertEquals(false, active("""{"active": "on"}"""))
    }

    @Test
    fun firstKeyWinsAndNullOrMissingFallsBack() {
        // "is_active" is checked before "isActive", so its 1 wins over the later false.
        assertEquals(true, active("""{"is_active": 1, "isActive": false}"""))
        assertEquals(false, active("""{"is_active": null}""", fallback = false))
        assertEquals(true, active("""{}"""))
    }
}
