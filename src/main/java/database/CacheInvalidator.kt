/*
 * Runs a background daemon thread that keeps a pooled connection listening on the PostgreSQL
 * channel cache_changed and calls onInvalidated when a poll finds notifications. start launches
 * the thread, and stop clears the running flag and interrupts the thread, which ends both the
 * polling loop and the reconnect loop. Repository sends NOTIFY cache_changed inside its changing
 * transactions, so the callback fires once those commits become visible.
 */
package database

import io.github.oshai.kotlinlogging.KotlinLogging
import javax.sql.DataSource
import org.postgresql.PGConnection

private val logger = KotlinLogging.logger {}

/**
 * Listens to PostgreSQL NOTIFY 'cache_changed' and fires a callback.
 */
class CacheInvalidator(
    private val dataSource: DataSource,
    private val onInvalidated: () -> Unit,
) {
    /**
     * Volatile so that the false written by stop on another thread is seen by both loops without
     * further locking.
     */
    @Volatile
    private var running = false
    /**
     * Null until start runs; stop uses it only to interrupt the sleeping or polling thread.
     */
    private var thread: Thread? = null

    fun start() {
        running = true
        thread =
            Thread {
                while (running) {
                    try {
                        // Each pass of the outer loop borrows a fresh connection, and use closes
                        // it on any exception. While still running, the loop waits 5 seconds and
                        // then LISTENs again.
                        dataSource.connection.use { conn ->
                            conn.autoCommit = true // чтобы LISTEN не требовал транзакции

                            // unwrap reaches the PgJDBC connection behind the pool proxy, which is
                            // the only place received notifications can be read.
                            val pgConn = conn.unwrap(PGConnection::class.java)

                            conn.createStatement().use { stmt ->
                                stmt.execute("LISTEN cache_changed")
                            }

                            logger.info { "Listening for cache changes via PG NOTIFY..." }

                            // Polls every 500 ms, so a notification is handled up to about half a
                            // second late. Several notifications in one poll cause one callback.
                            while (running && !conn.isClosed) {
                                // getNotifications возвращает массив или null если ничего не пришло
                                val notifications = pgConn.notifications
                                if (!notifications.isNullOrEmpty()) {
                                    logger.debug { "Cache invalidation received" }
                                    onInvalidated()
                                }
                                // небольшая пауза чтобы не жрать CPU
                                Thread.sleep(500)
                            }
                        }
                    } catch (e: Exception) {
                        // After stop, the InterruptedException from a sleep is swallowed without
                        // logging, and the outer while check then exits.
                        if (running) {
                            logger.warn(e) { "Cache listener error, reconnecting in 5s..." }
                            Thread.sleep(5000)
                        }
                    }
                }
            }.apply {
                // A daemon thread does not keep the JVM alive at shutdown.
                isDaemon = true
                name = "pg-notify-listener"
                start()
            }
    }

    fun stop() {
        running = false
        // The interrupt wakes a pending sleep at once, so stop does not wait out the 500 ms or 5 s
        // pause.
        thread?.interrupt()
    }
}
