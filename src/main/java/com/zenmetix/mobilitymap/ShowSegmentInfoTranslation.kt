/*
 * Writes translated segment text into the details views only if that segment's details are still
 * open, so a late translation for another segment is dropped.
 */
package com.zenmetix.mobilitymap

import android.widget.TextView

fun showSegmentInfoTranslation(
    activity: MainActivity,
    segmentId: Int,
    tvName: TextView,
    translatedName: String,
    tvNote: TextView,
    note: String,
    translatedNote: String
) {
    if (activity.openDetailsSegmentId != segmentId) return

    tvName.text = translatedName

    if (note.isNotBlank() && note != "null") {
        tvNote.text = activity.getString(R.string.note_with_value, translatedNote)
    } else {
        tvNote.text = activity.getString(R.string.note_missing)
    }
}
