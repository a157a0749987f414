package app.lan

import ec.e_2
import java.net.ConnectException
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment

/** Does the Expo host's part: hands the module an app context, builds its definition, collects its events. */
class Host {
    val module = LanNetModule()
    val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>>>()
    val definition: e_2

    init {
        module.a().context = RuntimeEnvironment.getApplication()
        module.a().eventListener = { name, body -> events.add(name to body) }
        definition = module.d()
    }

    fun call(name: String, vararg args: Any?): Any? = definition.functions.getValue(name).body(arrayOf(*args))

    fun destroy() = definition.listeners.getValue(Zb.e_2.MODULE_DESTROY).body()

    fun nextEvent(): Pair<String, Map<String, Any?>> =
        events.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no event")
}

/**
 * Whether a connection to the port is refused. It waits a moment first: a server socket closed while
 * its accept thread is blocked can still take a connection until that thread wakes.
 */
fun connectionRefused(port: Int): Boolean {
    Thread.sleep(200)
    return runCatching { Socket("localhost", port).close() }.exceptionOrNull() is ConnectException
}
