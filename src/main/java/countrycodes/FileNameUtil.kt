package countrycodes

/**
 * Local names of downloaded chat files.
 */
object FileNameUtil {
    /** The file's name prefixed with the message id, so that equal names of two messages differ. */
    fun getFileName(name: String, id: Long): String = id.toString() + "_" + name.replace('/', '_')
}
