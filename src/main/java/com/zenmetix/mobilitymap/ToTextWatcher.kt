/*
 * Reacts to user edits of the B (destination) field by clearing the chosen destination and
 * requesting new suggestions. The skip flag and current job are Ref holders shared with the
 * creating code. Unlike the A field, there is no my-location check, so every unskipped edit clears
 * selectedDestination.
 */
package com.zenmetix.mobilitymap

import android.text.Editable
import android.text.TextWatcher

import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

internal class ToTextWatcher(
    private val ignoreDestinationTextChange: Ref.BooleanRef,
    private val controller: RouteNavigatorController,
    private val toSuggestJob: Ref.ObjectRef<Job?>,
    private val toAdapter: RouteNavigatorController.SuggestionAdapter,
    private val rvSuggestions: RecyclerView,
    private val rvFromSuggestions: RecyclerView,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // The flag is one-shot. Set before a programmatic change, it suppresses exactly that one
        // change and is reset.
        if (ignoreDestinationTextChange.element) {
            ignoreDestinationTextChange.element = false
            return
        }
        // Forces the build to resolve B from text unless a suggestion is picked again.
        controller.selectedDestination = null
        // The returned job replaces the stored one and is passed back on the next edit.
        toSuggestJob.element = controller.requestToSuggestions(
            toSuggestJob.element,
            toAdapter,
            rvSuggestions,
            rvFromSuggestions,
            s?.toString().orEmpty()
        )
    }
}
