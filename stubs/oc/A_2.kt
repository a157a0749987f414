// Stand-in for the Expo modules host: return types by class.
package oc

class A_2 {
    companion object a {
        private val types = HashMap<Class<*>, y_2>()

        fun a(): MutableMap<Class<*>, y_2> = types
    }
}
