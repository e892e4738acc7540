/*
 * Robolectric tests of ArticlesFragment against a local ChatServer. Before each test the server is
 * seeded with three categories, four articles and one related-articles entry. Each test opens the
 * fragment inside the already set up ChatActivity through open, which also installs a click
 * recorder. It then polls with waitUntil, which drains the main looper between sleeps, until the
 * RecyclerView holds the expected number of rows. rows, text and titles read what is on screen, so
 * most assertions compare visible titles and labels; a few tests read fragment.viewModel directly.
 * The server starts before the activity is built and stops after the activity is destroyed.
 */
package app.knowledgebase.articles

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import articles.ArticleListItem
import articles.ArticleListItem.ArticlesInfo
import articles.ArticleListItem.Category
import articles.ArticleListItem.ChatOptionItem
import chatserver.ChatServer
import com.zoho.livechat.android.R
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ArticlesFragmentTest {
    private lateinit var server: ChatServer
    private lateinit var controller: ActivityController<ChatActivity>
    private lateinit var fragment: ArticlesFragment
    /**
     * Items handed to the fragment's itemClickListener, in tap order; JUnit makes a new test
     * instance per test, so each test starts with an empty list.
     */
    private val clicked = mutableListOf<ArticleListItem>()

    @Before
    fun startServer() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        server = ChatServer().start(RuntimeEnvironment.getApplication())
        // Each category gives an id, a title, two counts and an optional parent id. k3 has parent
        // k1, so the top level shows only k1 and k2, and k3 appears only inside k1. k1's counts 3
        // and 2 surface as "3 articles" and "2 sub-categories". The "&amp;" in the title shows on
        // screen as "&".
        server.categories += listOf(Category("k1", "Billing &amp; plans", 3, 2), Category("k2", "Accounts", 1, 0), Category("k3", "Cards", 2, 0, "k1"))
        // a1, a2 and a4 belong to k2 and a3 to k1. The ArticlesInfo numbers set each row's count
        // text; a4 has none, and its count text reads as an empty string.
        server.articles += listOf(
            ChatOptionItem("a1", "Reset your password", "k2", ArticlesInfo(3)),
            ChatOptionItem("a2", "Change the PASSWORD rules", "k2", ArticlesInfo(1)),
            ChatOptionItem("a3", "Pay by card", "k1", ArticlesInfo(0)),
            ChatOptionItem("a4", "Close an account", "k2")
        )
        // Only a1 has related articles, which viewedAndRelatedArticlesRefreshWhileResumed reads
        // after tapping a1.
        server.relatedArticles["a1"] = listOf("a2", "a4")
        // setup() takes the activity through create, start and resume, so fragments added later
        // come up in a resumed host.
        controller = Robolectric.buildActivity(ChatActivity::class.java).setup()
    }

    @After
    fun stop() {
        controller.destroy()
        server.stop()
    }

    /**
     * Runs the tasks queued on the main looper, so results posted to the UI thread take effect.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Gives background loading up to 10 seconds. It idles the looper before every check, so a
     * condition already true after the first idle returns without sleeping. Past the deadline,
     * check throws IllegalStateException("timed out").
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        idle()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    private fun open(categoryId: String? = null) {
        // The id travels in the arguments under "category_id". The default null opens the top
        // level; "nope" in the error test is an id the server does not know.
        fragment = ArticlesFragment().apply { arguments = Bundle().apply { putString("category_id", categoryId) } }
        fragment.itemClickListener = { clicked += it }
        // commit() is asynchronous, so the fragment's view exists only once the main looper runs,
        // which waitUntil does.
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
    }

    private fun view(id: Int) = fragment.requireView().findViewById<View>(id)
    private fun rows(): List<View> = (view(R.id.articles_list) as RecyclerView).let { list -> List(list.childCount) { list.getChildAt(it) } }
    /**
     * A hidden label reads as "-", so assertions can tell a hidden label from a visible empty one.
     */
    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "-" }
    /**
     * A row holding the view i_2_N is read by that id and any other row by siq_category_title, so
     * titles covers both kinds of row in screen order.
     */
    private fun titles() = rows().map { text(it, if (it.findViewById<View>(R.id.i_2_N) != null) R.id.i_2_N else R.id.siq_category_title) }

    @Test
    fun opensWithArticlesAndCategoriesFromTheServerAndReportsTaps() {
        open()
        // Six rows: the two top-level categories first, then all four articles.
        waitUntil { rows().size == 6 }
        assertEquals(listOf("Billing & plans", "Accounts", "Reset your password", "Change the PASSWORD rules", "Pay by card", "Close an account"), titles())
        // Category cards: counts, singular and plural, and the separator only with both counts.
        assertEquals(listOf("3 articles", "2 sub-categories", "0"), rows()[0].let {
            listOf(text(it, R.id.siq_articles_count), text(it, R.id.articles_sub_categories_count), it.findViewById<View>(R.id.articles_and_sub_category_separator).visibility.toString())
        })
        // Visibility 8 is View.GONE and 0 (the row above) is View.VISIBLE. k2 has no
        // sub-categories, so that label is hidden and so is the separator.
        assertEquals(listOf("1 article", "-", "8"), rows()[1].let {
            listOf(text(it, R.id.siq_articles_count), text(it, R.id.articles_sub_categories_count), it.findViewById<View>(R.id.articles_and_sub_category_separator).visibility.toString())
        })
        // Article rows: the count text by count (the obfuscated strings hold their own names).
        assertEquals(listOf("l_2_f", "l_2_g", "l_2_t2", ""), rows().drop(2).map { text(it, R.id.i_2_Q) })
        // Only the first category card gets extra top padding; the first article row's padding is
        // not larger than the second's.
        assertEquals(listOf(true, false), listOf(rows()[0].paddingTop > rows()[1].paddingTop, rows()[2].paddingTop > rows()[3].paddingTop))
        // Taps k2's card, then a2's row. Categories are mapped by Category.id, and anything else
        // is cast to ChatOptionItem.
        rows()[1].performClick()
        rows()[3].performClick()
        assertEquals(listOf("k2", "a2"), clicked.map { (it as? Category)?.id ?: (it as ChatOptionItem).id })
        assertEquals(View.GONE, view(R.id.articles_progress).visibility)
    }

    @Test
    fun searchNarrowsTheListToMatchingTitles() {
        open()
        waitUntil { rows().size == 6 }
        (view(R.id.articles_search) as EditText).setText("passWORD")
        waitUntil { rows().size == 2 }
        assertEquals(listOf("Reset your password", "Change the PASSWORD rules"), titles())
        (view(R.id.articles_search) as EditText).setText("")
        waitUntil { rows().size == 6 }
    }

    @Test
    fun loadingAndErrorStatesShow() {
        // The server answers only once the test lets go of it: meanwhile the screen shows loading.
        synchronized(server) {
            // Opened while this thread holds the server's monitor, so one idle pass shows the
            // progress view and hides the state view.
            open()
            idle()
            assertEquals(View.VISIBLE, view(R.id.articles_progress).visibility)
            assertEquals(View.GONE, view(R.id.articles_state).visibility)
        }
        waitUntil { rows().size == 6 }
        assertEquals(View.GONE, view(R.id.articles_progress).visibility)
        // A category the server does not know: both loads fail.
        controller.get().supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        open("nope")
        waitUntil { view(R.id.articles_state).visibility == View.VISIBLE }
        assertEquals(View.GONE, view(R.id.articles_progress).visibility)
        // On failure the state view shows, the progress view is hidden and the list stays empty.
        assertEquals(0, rows().size)
    }

    @Test
    fun aCategoryListsItsOwnAndMarksItsSubCategoriesLoadedOnce() {
        open("k1")
        waitUntil { rows().size == 2 }
        // Inside k1 the list shows its sub-category k3 ("Cards") and its own article a3.
        assertEquals(listOf("Cards", "Pay by card"), titles())
        assertEquals(1, fragment.viewModel.loadedCategoryCount())
    }

    @Test
    fun viewedAndRelatedArticlesRefreshWhileResumed() {
        open()
        waitUntil { rows().size == 6 }
        // a5 is added only after the first load, so it can show up only through a refetch. Row 2
        // is a1.
        server.articles += ChatOptionItem("a5", "Refund policy", "k1", ArticlesInfo(2))
        rows()[2].performClick()
        // Viewing a1 refetches (a5 shows), loads its related articles, and these refetch once more.
        val model = fragment.viewModel
        // Waits until the related articles have arrived and the secondary pagination load has
        // finished, both read from the view model's flows.
        waitUntil { model.relatedArticlesFlow().value != null && model.secondaryDataStateFlow().value?.isPaginationLoading == false }
        // The six earlier rows plus a5.
        assertEquals(7, rows().size)
        assertEquals(listOf("a1"), fragment.viewModel.recentlyViewedFlow().value.map { it.id })
        assertEquals(listOf("a2", "a4"), fragment.viewModel.relatedArticlesFlow().value!!.map { it.id })
        // a6 is added, then the activity is paused. After 200 ms and an idle the list still has
        // seven rows, so nothing refetches while paused; resuming refetches, and a6 appears as the
        // eighth and last row.
        server.articles += ChatOptionItem("a6", "Gift cards", "k1")
        controller.pause()
        Thread.sleep(200)
        idle()
        assertEquals(7, rows().size)
        controller.resume()
        waitUntil { rows().size == 8 }
        assertEquals("Gift cards", titles().last())
    }
}
