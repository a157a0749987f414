// Stand-in for minified kotlin-stdlib functions: hands on to kotlin.jvm.internal.Reflection.
package Dd

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.KTypeProjection

object H_2 {
    fun b(type: Class<*>): KClass<*> = Reflection.getOrCreateKotlinClass(type)

    fun f(type: Class<*>): KType = Reflection.nullableTypeOf(type)

    fun n(type: Class<*>): KType = Reflection.typeOf(type)

    fun o(type: Class<*>, argument: KTypeProjection): KType = Reflection.typeOf(type, argument)
}
