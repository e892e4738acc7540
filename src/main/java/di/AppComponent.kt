package di

import com.velsarex.velsarex_cms.BroadCastActivity

/**
 * The app's injection component: fills the @Inject fields of the screens it is given.
 */
interface AppComponent {
    fun inject(activity: BroadCastActivity)
}
