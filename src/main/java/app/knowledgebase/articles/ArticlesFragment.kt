/*
 * Shows a searchable list of knowledge-base categories and articles and keeps a progress view and
 * a state message in step with an ArticlesViewModel. Eight small collector classes each follow one
 * view-model flow, write what they see into the fragment's public state fields, and then call one
 * of its refresh methods. All of them share the same fields (searchQuery, the loading and error
 * flags, hasCategories, loadingRequested), so the outcome depends on the order in which emissions
 * arrive. onViewCreated must set the category id and the lateinit views before it launches the
 * collectors, because the first emission may already touch them. Emissions of recently viewed,
 * related state or related articles only trigger a new fetch through fetchArticles, whose results
 * come back through the article and category flows.
 */
package app.knowledgebase.articles

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.knowledgebase.ui.viewmodels.ArticlesViewModel
import common.EmptyResponse
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import articles.ArticleListItem
import rc.asBoolean
import rc.isTrue
import rc.orFalse

private class CollectArticlesLambda(private val fragment: ArticlesFragment) {
    /**
     * Runs for as long as the launching coroutine lives and hands every article-list emission to
     * ArticleListCollector.
     */
    suspend operator fun invoke() = fragment.viewModel.articleListFlow().collect(ArticleListCollector(fragment))

    private class ArticleListCollector(private val fragment: ArticlesFragment) : FlowCollector<List<ArticleListItem.ChatOptionItem>> {
        override suspend fun emit(articles: List<ArticleListItem.ChatOptionItem>) {
            updateArticles(articles)
        }

        private fun updateArticles(articles: List<ArticleListItem.ChatOptionItem>) {
            // A new list can change which titles match, so an active query is run again against
            // the fresh titles before the list is redrawn.
            if (fragment.searchQuery.isNullOrEmpty().not()) {
                fragment.viewModel.searchArticles(articles.map { it.title }, fragment.searchQuery)
            }
            // The flag is read from the current value of the data-state flow at this moment, not
            // from an emission of that flow.
            fragment.isInitialLoading = fragment.viewModel.dataStateFlow().value.asBoolean
            fragment.updateArticlesUi()
        }

    }
}

private class CollectCategoriesLambda(private val fragment: ArticlesFragment) {
    suspend operator fun invoke() = fragment.viewModel.categoriesFlow().collect(CategoryListCollector(fragment))

    private class CategoryListCollector(private val fragment: ArticlesFragment) : FlowCollector<List<ArticleListItem.Category>?> {
        override suspend fun emit(categories: List<ArticleListItem.Category>?) {
            updateCategories(categories)
        }

        private fun updateCategories(categories: List<ArticleListItem.Category>?) {
            // This is set before the null check, so a null emission still updates hasCategories
            // but returns without a redraw.
            fragment.hasCategories = fragment.viewModel.secondaryDataStateFlow().value.asBoolean
            if (categories == null) return
            fragment.viewModel.apply {
                // All three must hold, for example categoryId "7", a loaded count of 0 and 3
                // categories; at the top level (categoryId null) this never fires.
                if (fragment.isCategoryFilterActive && loadedCategoryCount() < 1 && categories.isNotEmpty()) {
                    setCategoriesLoaded(true)
                }
            }
            fragment.updateCategoriesUi()
        }
    }
}

private class CollectDataStateLambda(private val fragment: ArticlesFragment) {
    suspend operator fun invoke() = fragment.viewModel.dataStateFlow().collect(DataStateCollector(fragment))

    private class DataStateCollector(private val fragment: ArticlesFragment) : FlowCollector<ArticlesViewModel.DataState?> {

        override suspend fun emit(data: ArticlesViewModel.DataState?) {
            updateDataState(data)
        }

        private fun updateDataState(data: ArticlesViewModel.DataState?) {
            // For a null state, the safe call passes null on to orFalse.
            fragment.hasError = data?.hasError.orFalse
            // Comparing with false rather than negating means a null state (null == false) skips
            // this branch, and only a state that has finished paginating marks the initial load.
            if (data?.isPaginationLoading == false) {
                fragment.isInitialLoading = true
                fragment.updateDataStateUi()
            }
            // isLoading is cleared on every emission, so when the branch above ran, the UI is
            // refreshed twice in one emission.
            fragment.isLoading = false
            fragment.updateDataStateUi()
        }

    }
}

private class CollectSecondDataStateLambda(private val fragment: ArticlesFragment) {
    suspend operator fun invoke() = fragment.viewModel.secondaryDataStateFlow().collect(SecondDataStateCollector(fragment))

    private class SecondDataStateCollector(private val fragment: ArticlesFragment) : FlowCollector<ArticlesViewModel.DataState?> {
        override suspend fun emit(data: ArticlesViewModel.DataState?) {
            updateSecondDataState(data)
        }

        private fun updateSecondDataState(data: ArticlesViewModel.DataState?) {
            fragment.secondaryHasError = data?.hasError.orFalse
            // This mirrors the primary collector, but a finished secondary load turns on the
            // category section shown by showItems.
            if (data?.isPaginationLoading == false) {
                fragment.hasCategories = true
                fragment.updateDataStateUi()
            }
            fragment.isLoading = false
            fragment.updateDataStateUi()
        }

    }
}

private class CollectRecentlyViewedLambda(private val fragment: ArticlesFragment) {
    suspend operator fun invoke() = fragment.viewModel.recentlyViewedFlow().collect(RecentlyViewedCollector(fragment))

    private class RecentlyViewedCollector(private val fragment: ArticlesFragment) : FlowCollector<List<ArticleListItem.ChatOptionItem>> {

        override suspend fun emit(recentlyViewed: List<ArticleListItem.ChatOptionItem>) {
            updateRecentlyViewed(recentlyViewed)
        }

        private fun updateRecentlyViewed(recentlyViewed: List<ArticleListItem.ChatOptionItem>) {
            // Because fetchArticles sets loadingRequested, every emission after the first fetch
            // reports isLoading as true.
            fragment.isLoading = fragment.loadingRequested.isTrue
            fragment.fetchArticles()
        }

    }
}

private class CollectChildRecentlyViewedLambda(private val fragment: ArticlesFragment) {
    suspend operator fun invoke() = fragment.viewModel.childRecentlyViewedFlow().collect(ChildRecentlyViewedCollector(fragment))

    private class ChildRecentlyViewedCollector(private val fragment: ArticlesFragment) : FlowCollector<List<ArticleListItem.ChatOptionItem>> {

        override suspend fun emit(childRecentlyViewed: List<ArticleListItem.ChatOptionItem>) {
            updateChildRecentlyViewed(childRecentlyViewed)
        }

        private fun updateChildRecentlyViewed(childRecentlyViewed: List<ArticleListItem.ChatOptionItem>) {
            // The child list is ignored; as with recently viewed items, any change only starts a
            // new fetch.
            fragment.isLoading = fragment.loadingRequested.isTrue
            fragment.fetchArticles()
        }

    }
}

private class CollectRelatedStateLambda(private val fragment: ArticlesFragment) {
    suspend operator fun invoke() = fragment.viewModel.relatedStateFlow().collect(RelatedStateCollector(fragment))

    private class RelatedStateCollector(private val fragment: ArticlesFragment) : FlowCollector<ArticlesViewModel.RelatedState> {
        override suspend fun emit(relatedState: ArticlesViewModel.RelatedState) {
            updateRelatedState(relatedState)
        }

        private fun updateRelatedState(relatedState: ArticlesViewModel.RelatedState) {
            // The refresh happens before the fetch, so it shows the flags as they were when this
            // state arrived.
            fragment.updateDataStateUi()
            // Only this path asks the view model to refresh related items as well.
            fragment.fetchArticles(shouldUpdateRelated = true)
        }

    }
}

private class RepeatOnLifecycleLambda(private val fragment: ArticlesFragment) {
    /**
     * The block starts each time the fragment reaches RESUMED and is cancelled when it drops below
     * that, so collection starts again after every resume.
     */
    suspend operator fun invoke() = fragment.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        fragment.viewModel.relatedArticlesFlow().collect(RelatedArticlesCollector(fragment))
    }

    private class RelatedArticlesCollector(private val fragment: ArticlesFragment) : FlowCollector<List<ArticleListItem.ChatOptionItem>?> {
        override suspend fun emit(relatedArticles: List<ArticleListItem.ChatOptionItem>?) {
            updateRelatedArticles(relatedArticles)
        }

        private fun updateRelatedArticles(relatedArticles: List<ArticleListItem.ChatOptionItem>?) {
            // The emitted list is not used; each emission only starts a fetch.
            fragment.fetchArticles()
        }

    }
}

/**
 * The knowledge-base articles screen: a search field, the categories and articles of one category
 * (argument "category_id"; none for the top level) from the view model, and their load states.
 */
class ArticlesFragment : Fragment() {

    /**
     * The view model is scoped to this fragment and created on first access, which happens in
     * onViewCreated.
     */
    val viewModel: ArticlesViewModel by lazy { ViewModelProvider(this)[ArticlesViewModel::class.java] }
    /**
     * Null or empty means no search is active and showItems shows everything.
     */
    var searchQuery: String? = null
    /**
     * Together with isLoading and hasError, this decides whether the progress view is shown in
     * updateDataStateUi.
     */
    var isInitialLoading = false
    /**
     * When true and no search is active, showItems puts the categories before the articles.
     */
    var hasCategories = false
    val isCategoryFilterActive: Boolean
        get() = viewModel.categoryId != null
    var hasError = false
    var isLoading = false
    var secondaryHasError = false
    /**
     * This stays null until the first fetchArticles call and is true from then on.
     */
    var loadingRequested: Boolean? = null

    /** Told of each tapped article or category. */
    var itemClickListener: ((ArticleListItem) -> Unit)? = null

    /**
     * These lateinit views are assigned in onViewCreated; calling a refresh method before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: ArticlesAdapter
    private lateinit var progress: View
    private lateinit var stateText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.articles_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must come before the collectors launch so that isCategoryFilterActive is right from
        // the first emission; a missing argument gives null, which means the top level.
        viewModel.categoryId = arguments?.getString("category_id")
        adapter = ArticlesAdapter { item -> onItemClicked(item); EmptyResponse }
        val list = view.findViewById<RecyclerView>(R.id.articles_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        progress = view.findViewById(R.id.articles_progress)
        stateText = view.findViewById(R.id.articles_state)
        // Every edit runs search, so clearing the field restores the full list.
        view.findViewById<EditText>(R.id.articles_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = search(s?.toString())
        })
        // The collectors run while the view lives.
        listOf<suspend () -> Unit>(
            { CollectArticlesLambda(this)() }, { CollectCategoriesLambda(this)() },
            { CollectDataStateLambda(this)() }, { CollectSecondDataStateLambda(this)() },
            { CollectRecentlyViewedLambda(this)() }, { CollectChildRecentlyViewedLambda(this)() },
            { CollectRelatedStateLambda(this)() }, { RepeatOnLifecycleLambda(this)() }
        ).forEach { collector -> viewLifecycleOwner.lifecycleScope.launch { collector() } }
    }

    /** Narrows the list to the articles whose titles hold the query; empty shows all again. */
    fun search(query: String?) {
        searchQuery = query
        // Titles are taken from the list current at the time of typing; later article emissions
        // run the search again in ArticleListCollector.
        viewModel.searchArticles(viewModel.articleListFlow().value.map { it.title }, query)
        updateArticlesUi()
    }

    fun fetchArticles(shouldUpdateRelated: Boolean = false) {
        // This is set before the request so that later recently-viewed emissions report loading.
        loadingRequested = true
        viewModel.fetchArticles(updateRelated = shouldUpdateRelated)
    }

    /**
     * Both the articles path and the categories path rebuild the whole list the same way.
     */
    fun updateArticlesUi() = showItems()

    fun updateCategoriesUi() = showItems()

    fun updateDataStateUi() {
        // An error always hides the progress view; otherwise, for example, isLoading false with
        // isInitialLoading false still shows it, and only isInitialLoading true with isLoading
        // false hides it.
        progress.visibility = if (!hasError && (isLoading || !isInitialLoading)) View.VISIBLE else View.GONE
        // An error from either the primary or the secondary state shows the message.
        stateText.visibility = if (hasError || secondaryHasError) View.VISIBLE else View.GONE
    }

    private fun showItems() {
        val articles = viewModel.articleListFlow().value
        // With no query, for example 2 categories and 5 articles, the adapter gets 7 items with
        // the categories first.
        adapter.items = if (searchQuery.isNullOrEmpty()) {
            (if (hasCategories) viewModel.categoriesFlow().value.orEmpty() else emptyList()) + articles
        } else {
            val matches = viewModel.searchResultsFlow().value.orEmpty()
            // During a search, categories are never shown, and every article whose title is among
            // the results stays, duplicates included.
            articles.filter { it.title in matches }
        }
    }

    private fun onItemClicked(item: ArticleListItem) {
        // Only articles are recorded as viewed; categories go straight to the listener, and
        // nothing happens beyond that if no listener is set.
        if (item is ArticleListItem.ChatOptionItem) viewModel.articleViewed(item)
        itemClickListener?.invoke(item)
    }
}
