/*
 * Reacts to user edits of the A (start) field by clearing the chosen origin and requesting new
 * suggestions. The skip flag and the current job live in Ref holders shared with the code that
 * creates this watcher. Setting the flag before a programmatic text change makes exactly the next
 * change be ignored. Nothing happens while A uses my location.
 */
package com.zenmetix.mobilitymap

import android.text.Editable
import android.text.TextWatcher

import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

internal class FromTextWatcher(
    private val ignoreFromTextChange: Ref.BooleanRef,
    private val controller: RouteNavigatorController,
    private val fromSuggestJob: Ref.ObjectRef<Job?>,
    private val fromAdapter: RouteNavigatorController.SuggestionAdapter,
    private val rvFromSuggestions: RecyclerView,
    private val rvSuggestions: RecyclerView,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // The flag is one-shot. It is reset here, so only the first change after it was set is
        // skipped.
        if (ignoreFromTextChange.element) {
            ignoreFromTextChange.element = false
            return
        }
        if (controller.useMyLocationForA) return
        // Typed text no longer matches a previously picked suggestion.
        controller.selectedOrigin = null
        // The previous job is passed in and the returned one stored, so the next edit hands this
        // job back.
        fromSuggestJob.element = controller.requestFromSuggestions(
            fromSuggestJob.element,
            fromAdapter,
            rvFromSuggestions,
            rvSuggestions,
            s?.toString().orEmpty()
        )
    }
}
