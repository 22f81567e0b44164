package com.zenmetix.mobilitymap

/** In-memory settings of the running app, set from the fetched profile. */
object AppSettings {
    @Volatile
    var isModerator: Boolean = false
}
