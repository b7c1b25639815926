// Stand-in for the app's account server, for tests and the start command: runs it on its own,
// `StandInMainKt [port]`, until the process is stopped.
package dev.telsalio.stubs

fun main(args: Array<String>) {
    val server = StandInServer(port = args.firstOrNull()?.toInt() ?: 0)
    println("Stand-in account server: ${server.start()} (pages at ${server.pageBaseUrl})")
    Thread.currentThread().join()
}
