// Stand-in for the Expo modules host: the app context that a module's a() returns.
package ec

import android.content.Context

class AppContext {
    /** The Android context; null until the host hands one in. */
    var context: Context? = null
    /** Where the host receives the module's events. */
    var eventListener: ((String, Map<String, Any?>) -> Unit)? = null

    fun B(): Context? = context
}
