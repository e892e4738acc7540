package response

/** The result of a chat call: its data, or an error. */
class ChatResponse<out T> private constructor(val data: T?, val error: Error?) {
    val isSuccess: Boolean get() = error == null

    /** What went wrong: an HTTP status, [NOT_FOUND] for an unknown message or chat, or [NETWORK]. */
    class Error(val code: Int, val message: String) {
        override fun toString() = "$code: $message"
    }

    override fun toString() = if (isSuccess) "success($data)" else "failure($error)"

    companion object {
        const val NOT_FOUND = 404
        const val NETWORK = -1

        fun <T> success(data: T): ChatResponse<T> = ChatResponse(data, null)

        fun failure(code: Int, message: String): ChatResponse<Nothing> = ChatResponse(null, Error(code, message))
    }
}
