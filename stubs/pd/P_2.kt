// Stand-in for minified kotlin-stdlib functions: make maps.
package pd

object P_2 {
    fun <K, V> l(vararg pairs: Pair<K, V>): Map<K, V> = mapOf(*pairs)

    fun <K, V> f(pair: Pair<K, V>): Map<K, V> = mapOf(pair)
}
