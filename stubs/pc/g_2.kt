// Stand-in for the Expo modules host: a type description, a plain holder of its KType.
package pc

import kotlin.reflect.KType

open class g_2(val kType: () -> KType) {
    companion object {
        fun c(type: KType): g_2 = g_2 { type }
    }
}
