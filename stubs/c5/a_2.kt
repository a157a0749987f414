// Stand-in for the host's trace helper: hands on to android.os.Trace.
package c5

import android.os.Trace

object a_2 {
    fun c(name: String) = Trace.beginSection(name)

    fun f() = Trace.endSection()
}
