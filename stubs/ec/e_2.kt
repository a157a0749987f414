// Stand-in for the Expo modules host: a module's definition, read by the host.
package ec

import Zb.a_2
import Zb.e_2 as EventName
import bc.r_2

class e_2(
    val name: String,
    val functions: Map<String, r_2>,
    val eventNames: List<String>,
    val listeners: Map<EventName, a_2>
)
