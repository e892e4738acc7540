/*
 * Shows a mixed list of article categories and articles in a RecyclerView. It picks a holder
 * layout per item and sends taps on either kind to one click callback.
 */
package app.knowledgebase.articles

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.chat.holders.ArticleCategoryViewHolder
import app.chat.holders.OptionViewHolder
import articles.ArticleListItem
import callbacks.ClickCallback
import com.zoho.livechat.android.R
import common.EmptyResponse

/** The articles screen's list: category cards and article rows. */
internal class ArticlesAdapter(private val onItemClick: ClickCallback<ArticleListItem, EmptyResponse>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<ArticleListItem> = emptyList()
        set(value) {
            field = value
            // Every assignment redraws all rows; there is no per-item diff.
            notifyDataSetChanged()
        }

    /**
     * Categories get CATEGORY and all other items ARTICLE. onBindViewHolder casts the holder by
     * item type, so these two must stay in step.
     */
    override fun getItemViewType(position: Int) = if (items[position] is ArticleListItem.Category) CATEGORY else ARTICLE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == CATEGORY) {
            // The category holder gets a lambda that forwards the tapped item to the same callback
            // the article rows use.
            ArticleCategoryViewHolder(inflater.inflate(R.layout.article_category_item, parent, false)) { onItemClick.invoke(it) }
        } else {
            OptionViewHolder(inflater.inflate(R.layout.article_option_item, parent, false), onItemClick)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The when covers both subclasses of the sealed item type, so every position binds to a
        // row.
        when (val item = items[position]) {
            is ArticleListItem.Category -> (holder as ArticleCategoryViewHolder).bind(item, position)
            is ArticleListItem.ChatOptionItem -> (holder as OptionViewHolder).bind(item, position)
        }
    }

    override fun getItemCount() = items.size

    private companion object {
        const val ARTICLE = 0
        const val CATEGORY = 1
    }
}
