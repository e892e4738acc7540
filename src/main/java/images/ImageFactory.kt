package images

import android.app.Application

/** Makes the chat's images; bound to the app it was created for. */
class ImageFactory private constructor(val application: Application) {
    companion object {
        @JvmStatic
        fun create(app: Application): ImageFactory = ImageFactory(app)
    }
}
