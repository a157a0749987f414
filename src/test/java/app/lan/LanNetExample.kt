package app.lan

import oc.b_2
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: reads lines `functionName arg ...` from standard input, calls that function of the
 * module by name, prints each result and every event, and runs MODULE_DESTROY at the end of input.
 */
@RunWith(RobolectricTestRunner::class)
class LanNetExample {
    @Test
    fun run() {
        val host = Host()
        host.module.a().eventListener = { name, body -> println("event $name $body") }
        println("module ${host.definition.name}: ${host.definition.functions.keys.joinToString(" ")}")
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val name = line.substringBefore(' ')
            val function = host.definition.functions[name]
            if (function == null) {
                println("$name: no such function")
                continue
            }
            val words = line.substringAfter(' ', "").split(' ', limit = function.argTypes.size.coerceAtLeast(1))
            val args = function.argTypes.mapIndexed { i, type -> parse(words.getOrElse(i) { "null" }, type) }
            println(try { "$name -> ${function.body(args.toTypedArray())}" } catch (e: Exception) { "$name failed: $e" })
        }
        host.destroy()
        println("module destroyed")
    }

    /** A number is an Int, `[8080,8081]` a list of Ints, `null` null; a String argument keeps the text. */
    private fun parse(word: String, type: b_2): Any? = when {
        word == "null" -> null
        type.type.kType().classifier == String::class -> word
        word.startsWith("[") -> word.trim('[', ']').split(',').filter { it.isNotBlank() }.map { it.trim().toInt() }
        else -> word.toInt()
    }
}
