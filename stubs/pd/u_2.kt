// Stand-in for a minified kotlin-stdlib function: the empty list.
package pd

object u_2 {
    fun n(): List<Any?> = emptyList()
}
