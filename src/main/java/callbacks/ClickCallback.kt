package callbacks

/** Reports a clicked item and returns the handler's result. */
fun interface ClickCallback<T, R> {
    fun invoke(item: T): R
}
