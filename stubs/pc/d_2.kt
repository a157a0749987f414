// Stand-in for the Expo modules host: a type description with its expected type, a plain holder.
package pc

import kotlin.reflect.KType

class d_2(val expected: h_2, kType: () -> KType) : g_2(kType)
