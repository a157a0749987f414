// Stand-in for the Expo modules host: an argument type, a plain holder.
package oc

import pc.g_2

class b_2(val type: g_2, val converters: Any?)
