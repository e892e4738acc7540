package di

import com.velsarex.velsarex_cms.BroadCastActivity

/**
 * Builds the [AppComponent] from its module. The component keeps one instance of each provided
 * object for the whole process.
 */
class AppComponentBuilder private constructor() {
    private lateinit var injectionModule: InjectionModule

    fun injectionModule(module: InjectionModule): AppComponentBuilder {
        injectionModule = module
        return this
    }

    fun build(): AppComponent {
        val module = injectionModule
        return object : AppComponent {
            private val cacheProvider by lazy { module.provideLocalCacheProvider() }

            override fun inject(activity: BroadCastActivity) {
                activity.cacheProvider = cacheProvider
            }
        }
    }

    companion object {
        @JvmStatic
        fun builder() = AppComponentBuilder()
    }
}
