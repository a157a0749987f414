// Stand-in for the Expo modules host: an expected type, a plain holder.
package pc

import Sc.n_2

class h_2(val type: n_2) {
    companion object {
        fun a(type: n_2): h_2 = h_2(type)
    }
}
