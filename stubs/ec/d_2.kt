// Stand-in for the Expo modules host: the builder of a module's definition.
package ec

import Zb.a_2
import Zb.e_2 as EventName
import bc.r_2

class d_2(private val module: c_2) {
    private var name: String? = null
    private val functions = LinkedHashMap<String, r_2>()
    private val eventNames = ArrayList<String>()
    private val listeners = HashMap<EventName, a_2>()

    fun p(name: String) {
        this.name = name
    }

    fun n(): MutableMap<String, r_2> = functions

    /** The converters handed to argument types; this stand-in has no custom ones. */
    fun k(): Any? = null

    fun d(vararg names: String) {
        eventNames.addAll(names)
    }

    fun t(): MutableMap<EventName, a_2> = listeners

    fun r(): e_2 = e_2(name ?: module.javaClass.simpleName, functions, eventNames, listeners)
}
