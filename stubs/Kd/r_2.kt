// Stand-in for a minified kotlin-stdlib class: hands on to KTypeProjection.invariant.
package Kd

import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

class r_2 {
    companion object c {
        fun d(type: KType): KTypeProjection = KTypeProjection.invariant(type)
    }
}
