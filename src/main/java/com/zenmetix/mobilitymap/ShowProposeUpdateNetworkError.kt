/*
 * Shows a short toast for a network error during a propose-update request.
 */
package com.zenmetix.mobilitymap

import android.widget.Toast

fun MainActivity.showProposeUpdateNetworkError() {
    Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
}
