// Stand-in for a minified kotlin-stdlib function: makes a Pair.
package od

object w_2 {
    fun <A, B> a(first: A, second: B): Pair<A, B> = Pair(first, second)
}
