/*
 * Runs a UDP server on one socket. Four reader threads receive datagrams and hand each JSON text
 * to a processing ForkJoinPool. That pool decodes the text as an authentication request or,
 * failing that, as a command request. Authentication goes to the repository and commands to the
 * invoker, and each reply passes to a separate sender pool that encodes it as JSON and returns it
 * to the datagram's source address and port. All three stages share the socket; start begins
 * reading, and stop closes the socket, which ends the reader loops.
 */
package network

import database.Repository
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.RecursiveAction
import java.util.concurrent.RecursiveTask
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import mu.KotlinLogging
import runner.CommandInvoker

private val logger = KotlinLogging.logger {}

class NetworkManager(
    private val port: Int,
    private val invoker: CommandInvoker,
    private val repository: Repository
) {
    private val socket = DatagramSocket(port)
    private val readerPool: ExecutorService = Executors.newFixedThreadPool(4)
    private val processingPool = ForkJoinPool(Runtime.getRuntime().availableProcessors())
    private val senderPool = ForkJoinPool(Runtime.getRuntime().availableProcessors())

    fun start() {
        logger.info { "Server started on port $port. Waiting for connection..." }

        repeat(4) {
            readerPool.submit { readLoop() }
        }

        // Blocks the calling thread on itself, so start only returns if that thread is
        // interrupted.
        try { Thread.currentThread().join() } catch (e: InterruptedException) {}
    }

    private fun readLoop() {
        // Maximum UDP payload size
        val buf = ByteArray(65507)
        while (!socket.isClosed) {
            try {
                // Each receive gets its own copy of the buffer, so the four readers never write
                // into the same array.
                val packet = DatagramPacket(buf.copyOf(), buf.size)
                socket.receive(packet)

                val address = packet.address
                val clientPort = packet.port
                // Only packet.length bytes are decoded, so the unused end of the 65507-byte buffer
                // is ignored.
                val json = String(packet.data, 0, packet.length, Charsets.UTF_8)

                processingPool.submit(ProcessRequestTask(json, address, clientPort))
            } catch (e: Exception) {
                // Once stop has closed the socket, receive fails, and that expected error is not
                // logged.
                if (!socket.isClosed) logger.warn(e) { "Read error: ${e.message}" }
            }
        }
    }

    inner class ProcessRequestTask(
        private val json: String,
        private val address: InetAddress,
        private val clientPort: Int
    ) : RecursiveTask<Unit>() {
        override fun compute() {
            // Typed Any because it holds either an AuthResponse, whatever invoker.execute returns,
            // or an error Response.
            val response: Any = try {
                // An auth request is tried first; anything else is treated as a command request
                val authReq = try {
                    appJson.decodeFromString<AuthRequest>(json)
                } catch (e: SerializationException) {
                    null
                }
                if (authReq != null) {
                    handleAuth(authReq)
                } else {
                    val req = try {
                        appJson.decodeFromString<Request>(json)
                    } catch (e: SerializationException) {
                        logger.warn(e) { "Invalid request: ${e.message}" }
                        senderPool.submit(SendResponseTask(Response(false, "Некорректный формат запроса"), address, clientPort))
                        // Returns early because the format error reply is already queued, which
                        // prevents a second send below.
                        return
                    }

                    logger.info { "'${req.commandName}' from $address:$clientPort." }
                    invoker.execute(req)
                }
            } catch (e: Exception) {
                Response(false, "Внутренняя ошибка сервера: ${e.message}")
            }

            senderPool.submit(SendResponseTask(response, address, clientPort))
        }

        private fun handleAuth(req: AuthRequest): AuthResponse {
            val res =
                if (req.type == AuthType.LOGIN) repository.login(req.login, req.password)
                else repository.register(req.login, req.password)

            // The repository result is a pair whose two parts go straight into the success
            // response.
            return if (res != null) AuthResponse(true, "success", res.first, res.second)
            else AuthResponse(false, "login failed", null, null)
        }
    }

    inner class SendResponseTask(private val response: Any, private val address: InetAddress, private val clientPort: Int) : RecursiveAction() {
        override fun compute() {
            try {
                // Only Response and AuthResponse are encoded; any other value returns here and
                // nothing is sent.
                val jsonResponse =
                    when (response) {
                        is Response -> appJson.encodeToString(response)
                        is AuthResponse -> appJson.encodeToString(response)
                        else -> return
                    }.toByteArray(Charsets.UTF_8)

                val responsePacket = DatagramPacket(jsonResponse, jsonResponse.size, address, clientPort)
                // Sends from several sender-pool threads are serialized on the shared socket.
                synchronized(socket) {
                    socket.send(responsePacket)
                }
            } catch (e: Exception) {
                logger.warn(e) { "Send error: ${e.message}" }
            }
        }
    }

    fun stop() {
        logger.info { "Shutting down..." }
        // Closing the socket first makes blocked receive calls fail, so the reader loops exit
        // their while condition.
        socket.close()
        readerPool.shutdownNow()
        processingPool.shutdown()
        senderPool.shutdown()
    }
}
