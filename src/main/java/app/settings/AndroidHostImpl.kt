/*
 * The Android side the device-control actions run on (DefinitionDispatcher kind 12): its context
 * gives them system services such as the clipboard (DispatchAction).
 */
package app.settings

import android.content.Context

class AndroidHostImpl(val context: Context)
