// Stand-in for the Expo modules host: a return converter, a plain holder of its class.
package oc

class z_2(val type: Class<*>) {
    companion object {
        /** A built-in converter for the class; this stand-in has none. */
        fun a(type: Class<*>): z_2? = null

        fun b(type: Class<*>, custom: Any?): z_2 = z_2(type)
    }
}
