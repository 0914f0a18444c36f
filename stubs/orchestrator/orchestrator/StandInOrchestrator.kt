package orchestrator

import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * STAND-IN for the orchestrator, an outside server that commands many workers and is not rebuilt
 * here. A WebSocket server on 127.0.0.1: it hands every message it receives to onMessage, answers
 * `register` with `registered` and that device id, and sends what it is given to the connected
 * worker until that worker closes. A worker that reconnects is taken again.
 */
class StandInOrchestrator(private val onMessage: (String) -> Unit) {
    private val server = MockWebServer()

    @Volatile
    var worker: WebSocket? = null
        private set

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            worker = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = Json.parseToJsonElement(text).jsonObject
            if (message["type"]?.jsonPrimitive?.content == "register") {
                webSocket.send(buildJsonObject {
                    put("type", "registered")
                    put("device_id", message.getValue("device_id").jsonPrimitive.content)
                }.toString())
            }
            onMessage(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            if (worker === webSocket) worker = null
            webSocket.close(code, null)
        }
    }

    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(listener)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "ws://127.0.0.1:${server.port}/"
    }

    fun send(text: String): Boolean = worker?.send(text) == true

    fun shutdown() = server.shutdown()
}

/** Starts the stand-in on the port given (8765 if none) and sends each line typed to the worker. */
fun main(args: Array<String>) {
    val orchestrator = StandInOrchestrator { println("<- $it") }
    println("Stand-in orchestrator on ${orchestrator.start(args.firstOrNull()?.toInt() ?: 8765)}")
    generateSequence(::readLine).filter { it.isNotBlank() }.forEach {
        println(if (orchestrator.send(it)) "-> $it" else "no worker connected")
    }
}
