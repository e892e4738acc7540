package di

import com.velsarex.velsarex_cms.App
import com.velsarex.velsarex_cms.data.LocalCacheProvider

/**
 * Provides the objects the component injects.
 */
class InjectionModule(private val app: App) {
    fun provideLocalCacheProvider() = LocalCacheProvider(app)
}
