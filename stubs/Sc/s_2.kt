// Stand-in for the Expo modules host: the type descriptions that the module names.
package Sc

object s_2 {
    val b = n_2(Int::class.javaObjectType, false, emptyList())
    val l = n_2(String::class.java, false, emptyList())
    val m = n_2(String::class.java, true, emptyList())

    fun i(type: Class<*>, nullable: Boolean, parameters: List<n_2>, extra: Any?): n_2 =
        n_2(type, nullable, parameters)
}
