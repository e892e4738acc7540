package app.wms.conversations

import com.google.gson.Gson
import serialization.GsonHolder

/**
 * Calls GsonHolder.get() on every invoke rather than holding the result.
 */
internal class GsonProvider : () -> Gson {
    override fun invoke(): Gson = GsonHolder.get()

    companion object {
        val instance = GsonProvider()
    }
}
