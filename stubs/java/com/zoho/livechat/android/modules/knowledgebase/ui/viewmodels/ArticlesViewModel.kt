/*
 * Stand-in for the chat SDK's knowledge-base articles view model (outside code that cannot be had
 * here): articles and categories from the chat server, search, recently viewed and related
 * articles, and the load states, as the articles screen collects them.
 */
package com.zoho.livechat.android.modules.knowledgebase.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiUrls
import articles.ArticleListItem
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class ArticlesViewModel : ViewModel() {

    /** A list's load: running or done, and whether the last one failed. */
    data class DataState(val isPaginationLoading: Boolean, val hasError: Boolean)

    /** The article whose related articles are shown (null: none). */
    data class RelatedState(val articleId: String?)

    private val client = OkHttpClient()
    private val gson = Gson()
    private val articles = MutableStateFlow<List<ArticleListItem.ChatOptionItem>>(emptyList())
    private val categories = MutableStateFlow<List<ArticleListItem.Category>?>(null)
    private val dataState = MutableStateFlow<DataState?>(null)
    private val secondaryDataState = MutableStateFlow<DataState?>(null)
    private val searchResults = MutableStateFlow<List<String>?>(null)
    private val recentlyViewed = MutableStateFlow<List<ArticleListItem.ChatOptionItem>>(emptyList())
    private val relatedState = MutableStateFlow(RelatedState(null))
    private val relatedArticles = MutableStateFlow<List<ArticleListItem.ChatOptionItem>?>(null)
    private var loadedCategories = 0
    private var fetchJob: Job? = null

    /** The category whose articles and sub-categories are listed (null: the top level). */
    var categoryId: String? = null

    /** A state's current value and its changes, as a plain Flow (collecting it returns Unit). */
    class ValueFlow<T>(private val state: StateFlow<T>) : Flow<T> by state {
        val value: T
            get() = state.value
    }

    fun articleListFlow() = ValueFlow(articles)
    fun categoriesFlow() = ValueFlow(categories)
    fun dataStateFlow() = ValueFlow(dataState)
    fun secondaryDataStateFlow() = ValueFlow(secondaryDataState)
    fun searchResultsFlow(): StateFlow<List<String>?> = searchResults
    fun recentlyViewedFlow() = ValueFlow(recentlyViewed)
    fun relatedStateFlow(): Flow<RelatedState> = relatedState
    fun relatedArticlesFlow() = ValueFlow(relatedArticles)

    /** The recently viewed articles of the listed category. */
    fun childRecentlyViewedFlow(): Flow<List<ArticleListItem.ChatOptionItem>> =
        recentlyViewed.map { viewed -> viewed.filter { it.categoryId != null && it.categoryId == categoryId } }
            .distinctUntilChanged()

    fun loadedCategoryCount(): Int = loadedCategories

    fun setCategoriesLoaded(loaded: Boolean) {
        loadedCategories = if (loaded) categories.value?.size ?: 0 else 0
    }

    /** Keeps the titles that hold the query (case ignored); a null query clears the search. */
    fun searchArticles(titles: List<String>, query: String?) {
        searchResults.value = query?.let { titles.filter { title -> title.contains(query, ignoreCase = true) } }
    }

    /** Puts an opened article first in the recently viewed and asks for its related articles. */
    fun articleViewed(article: ArticleListItem.ChatOptionItem) {
        recentlyViewed.value = listOf(article) + recentlyViewed.value.filter { it.id != article.id }
        relatedState.value = RelatedState(article.id)
    }

    /**
     * Loads the articles and categories of the listed category from the chat server (and the
     * related articles when asked); a newer fetch replaces a running one.
     */
    fun fetchArticles(updateRelated: Boolean = false) {
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            dataState.value = DataState(isPaginationLoading = true, hasError = dataState.value?.hasError == true)
            secondaryDataState.value = DataState(isPaginationLoading = true, hasError = secondaryDataState.value?.hasError == true)
            val loadedArticles = get("articles", Array<ArticleListItem.ChatOptionItem>::class.java, "category_id" to categoryId)
            // The state first, so that the list's collectors read it as done.
            dataState.value = DataState(isPaginationLoading = false, hasError = loadedArticles == null)
            loadedArticles?.let { articles.value = it.toList() }
            val loadedCategories = get("articles/categories", Array<ArticleListItem.Category>::class.java, "parent_id" to categoryId)
            secondaryDataState.value = DataState(isPaginationLoading = false, hasError = loadedCategories == null)
            loadedCategories?.let { categories.value = it.toList() }
            val articleId = relatedState.value.articleId
            if (updateRelated && articleId != null) {
                get("articles/$articleId/related", Array<ArticleListItem.ChatOptionItem>::class.java)
                    ?.let { relatedArticles.value = it.toList() }
            }
        }
    }

    /** One GET on the chat server; null when it fails or does not answer. */
    private suspend fun <T> get(path: String, type: Class<T>, query: Pair<String, String?>? = null): T? =
        withContext(Dispatchers.IO) {
            runCatching {
                val url = "${ApiUrls.getBaseUrl()}/$path".toHttpUrl().newBuilder()
                query?.second?.let { url.addQueryParameter(query.first, it) }
                client.newCall(Request.Builder().url(url.build()).build()).execute().use { response ->
                    if (response.isSuccessful) gson.fromJson(response.body!!.string(), type) else null
                }
            }.getOrNull()
        }
}
