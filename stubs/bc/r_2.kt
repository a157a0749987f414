// Stand-in for the Expo modules host: a module function; the host calls body with the arguments.
package bc

import oc.b_2
import oc.y_2

class r_2(
    val name: String,
    val argTypes: Array<b_2>,
    val returnType: y_2,
    val body: (Array<Any?>) -> Any?
)
