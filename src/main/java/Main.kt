/*
 * Builds and starts the server: the database manager is started first, the collection is filled
 * from the repository, and a cache invalidator gets a reload callback. Commands are registered
 * with an invoker that shares the repository's JWT manager, and a shutdown hook stops the network
 * manager and then the invalidator.
 */
import auth.JWTManager
import collection.CollectionManager
import commands.ClearCommand
import commands.HistoryCommand
import commands.InfoCommand
import commands.ShowCommand
import commands.SyncCommand
import database.CacheInvalidator
import database.DatabaseManager
import database.Repository
import network.NetworkManager
import runner.CommandInvoker

fun main() {
    val databaseManager = DatabaseManager()
    databaseManager.start()

    val jwtManager = JWTManager()
    val repository = Repository(jwtManager)
    val collectionManager = CollectionManager()
    collectionManager.load(repository.read())

    // каждое изменение в базе шлёт NOTIFY cache_changed: перечитываем коллекцию
    val cacheInvalidator = CacheInvalidator(databaseManager.dataSource) { collectionManager.load(repository.read()) }
    cacheInvalidator.start()

    val invoker = CommandInvoker(jwtManager)
    invoker.register(ShowCommand(collectionManager))
    invoker.register(InfoCommand(collectionManager))
    invoker.register(ClearCommand(collectionManager, repository))
    // HistoryCommand and SyncCommand are given the invoker itself rather than the collection.
    invoker.register(HistoryCommand(invoker))
    invoker.register(SyncCommand(invoker))

    // A non-numeric PORT makes toInt throw; an unset PORT means 8080.
    val networkManager = NetworkManager(System.getenv("PORT")?.toInt() ?: 8080, invoker, repository)
    Runtime.getRuntime().addShutdownHook(Thread {
        networkManager.stop()
        cacheInvalidator.stop()
    })
    networkManager.start()
}
