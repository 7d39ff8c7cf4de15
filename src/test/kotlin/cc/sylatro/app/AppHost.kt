package cc.sylatro.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The program's start (run/start, `mvn -Pstart test`): Robolectric hosts the app as Android would run it
 * ([AppStart]), then it keeps serving until the process is killed. Not a test: the normal test runs leave it out.
 * `-Dsylatro.agent=<name>` names the agent added at the start (default "Agent").
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun serve() {
        val start = AppStart.start(System.getProperty("sylatro.agent") ?: "Agent")
        val state = start.app.listener.value
        println("sylatro: the app runs (Robolectric, SDK ${android.os.Build.VERSION.SDK_INT}); listener: $state")
        val base = start.baseUrl
        if (base != null) {
            println("sylatro: listening on ${state.boundTo.joinToString { "${if (':' in it) "[$it]" else it}:${state.port}" }}")
            println("sylatro: agent ${start.agent.name} (${start.agent.id}), key ${start.key}")
            println("sylatro: try  ip netns exec ${System.getenv("SYLATRO_NETNS") ?: "sylatro"} " +
                "curl -H 'Authorization: Bearer ${start.key}' $base/v1/health")
        } else {
            println("sylatro: the listener binds no tailnet address yet (run it in the test network: run/start)")
        }
        println("sylatro: serving until killed")
        while (true) start.pump(1_000)
    }
}
