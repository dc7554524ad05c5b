package collection

import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import models.HumanBeing
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Keeps the collection in memory. It is read from the network threads
 * while the cache listener refills it, so the list is replaced whole.
 */
class CollectionManager {
    /**
     * Set once at construction; load does not reset it.
     */
    private val initializationDate: LocalDateTime = LocalDateTime.now()

    @Volatile
    private var collection = CopyOnWriteArrayList<HumanBeing>()

    // Заменяет содержимое коллекции тем, что прочитано из базы
    fun load(items: List<HumanBeing>) {
        // Builds a fresh list and swaps the reference, so a reader already holding the old list
        // keeps a consistent snapshot.
        collection = CopyOnWriteArrayList(items)
        logger.debug { "Collection loaded: ${items.size} elements" }
    }

    fun getAll(): List<HumanBeing> = collection

    fun isEmpty(): Boolean = collection.isEmpty()

    fun removeById(id: UUID) {
        collection.removeIf { it.id == id }
    }

    fun getInfo(): String =
        "Тип коллекции: ${collection.javaClass.simpleName}\n" +
            "Дата инициализации: $initializationDate\n" +
            "Количество элементов: ${collection.size}"
}
