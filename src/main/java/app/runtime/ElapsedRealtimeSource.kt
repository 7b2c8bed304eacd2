package app.runtime

import android.os.SystemClock

/** Clock source reading [SystemClock.elapsedRealtime]. */
private val ElapsedRealtimeSource: () -> Long = SystemClock::elapsedRealtime
