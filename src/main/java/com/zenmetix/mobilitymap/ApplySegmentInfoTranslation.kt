/*
 * Translates a segment's name, and its note unless it is blank or the literal "null", to English,
 * then displays both on the main thread.
 */
package com.zenmetix.mobilitymap

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun translateSegmentInfo(
    name: String,
    note: String,
    activity: MainActivity,
    segmentId: Int,
    tvName: TextView,
    tvNote: TextView
) {
    val translatedName = TranslateHelper.translateToEnglish(name)
    val translatedNote = if (note.isNotBlank() && note != "null") {
        TranslateHelper.translateToEnglish(note)
    } else {
        note
    }
    withContext(Dispatchers.Main) {
        showSegmentInfoTranslation(activity, segmentId, tvName, translatedName, tvNote, note, translatedNote)
    }
}
