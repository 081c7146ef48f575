/*
 * Process-wide list of registered initializers, kept in order with duplicates; initializers
 * exposes the live list.
 */
package events

/**
 * Keeps the initializers that the app's parts register at start.
 */
object EventBus {
    private val registered = mutableListOf<Any>()

    val initializers: List<Any>
        get() = registered

    fun registerInitializer(initializer: Any) {
        registered += initializer
    }
}
