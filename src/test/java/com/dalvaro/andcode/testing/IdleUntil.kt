/*
 * Waits for a condition while the main looper runs, as the tests of the running app wait for its
 * coroutines and flows: each round idles the main looper (and whatever settle adds, such as a
 * Compose rule's waitForIdle) and fails with the failure text once the time is up.
 */
package com.dalvaro.andcode.testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf

fun idleUntil(millis: Long, failure: () -> String = { "timed out" }, settle: () -> Unit = {}, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + millis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        settle()
        if (done()) return
        check(System.currentTimeMillis() < deadline, failure)
        Thread.sleep(20)
    }
}
