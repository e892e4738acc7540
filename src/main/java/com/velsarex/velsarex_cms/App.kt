package com.velsarex.velsarex_cms

import android.app.Application
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import di.AppComponent
import di.AppComponentBuilder
import di.InjectionModule

/**
 * Implements ViewModelStoreOwner so view models kept in this store are tied to the application
 * process rather than to any one activity.
 */
class App : Application(), ViewModelStoreOwner {
    // region Properties
    /*
      Application-wide ViewModelStore, created on first access
     */
    private val storeLazy = lazy(ViewModelStoreInitializer)

    override val viewModelStore: ViewModelStore
        get() = storeLazy.value
    // endregion Properties

    // region Lifecycle
    override fun onCreate() {
        super.onCreate()
        // The component is built here. getComponent() throws if it is called before onCreate,
        // because the lateinit field is still unset.
        component = AppComponentBuilder.builder().injectionModule(InjectionModule(this)).build()
    }
    // endregion Lifecycle

    // region Inner classes
    private object ViewModelStoreInitializer : () -> ViewModelStore {
        override fun invoke(): ViewModelStore = ViewModelStore()
    }
    // endregion Inner classes

    // region Companion object
    /*
      Companion object holding the injection component, built once in onCreate
    */
    companion object {
        private lateinit var component: AppComponent
        fun getComponent() = component
    }
    // endregion Companion object
}
