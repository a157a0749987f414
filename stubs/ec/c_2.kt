// Stand-in for the Expo modules host: the base class of a native module.
package ec

abstract class c_2 {
    private val appContext = AppContext()

    /** Builds the module's definition. */
    abstract fun d(): e_2

    fun a(): AppContext = appContext

    /** Hands an event to the host. */
    fun j(name: String, body: Map<String, Any?>) {
        appContext.eventListener?.invoke(name, body)
    }
}
