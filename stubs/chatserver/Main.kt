// Starts the stub chat server (ChatServer.kt) on its own, for the app's start command:
//   --port N          the port (default 8080)
//   --staff name:role the account that gets a staff role (ow or admin) when it registers; repeatable
package chatserver

fun main(args: Array<String>) {
    var port = 8080
    val staff = HashMap<String, String>()
    args.toList().chunked(2).forEach { (flag, value) ->
        when (flag) {
            "--port" -> port = value.toInt()
            "--staff" -> staff[value.substringBefore(':')] = value.substringAfter(':')
            else -> error("unknown option $flag")
        }
    }
    val server = ChatServer(staff).start(port)
    println("TEAM Chat stub server on http://localhost:${server.port}")
    Thread.currentThread().join()
}
