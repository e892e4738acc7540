package rc

import com.zoho.livechat.android.modules.knowledgebase.ui.viewmodels.ArticlesViewModel

/** True once a load has finished: a state is there and it is not loading. */
val ArticlesViewModel.DataState?.asBoolean: Boolean
    get() = this?.isPaginationLoading == false

val Boolean?.orFalse: Boolean
    get() = this ?: false

val Boolean?.isTrue: Boolean
    get() = this == true
