// Stand-in for the Expo modules host: argument types by class and nullability.
package oc

import kotlin.reflect.KClass

class c_2 {
    companion object a_5 {
        private val types = HashMap<Pair<KClass<*>, Boolean>, b_2>()

        fun a(): MutableMap<Pair<KClass<*>, Boolean>, b_2> = types
    }
}
