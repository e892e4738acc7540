package timing

/** The clock the chat parts stamp events and messages with. */
object TimeUtil {
    /** The current time in ms. */
    fun now(): Long = System.currentTimeMillis()
}
