/*
 * Renders one article category row for a RecyclerView: a themed card with a light or dark icon,
 * the unescaped title, and singular or plural counts of articles and sub-categories. Styling that
 * never varies is applied once in init, while bind resets every per-item view state, because a
 * recycled holder still shows the previous category. The separator and spacer are visible only
 * when both counts are positive, and a row tap passes the bound category to the optional callback.
 */
package app.chat.holders

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import articles.ArticleListItem
import com.zoho.livechat.android.ColorIds
import com.zoho.livechat.android.DrawableIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView
import com.zoho.livechat.android.utils.LiveChatUtil
import countrycodes.ThemeUtil
import helpers.hide
import helpers.setCardBackground
import helpers.show
import ui.UiUtil

/**
 * The click callback is optional; when it is null, tapping a row does nothing.
 */
internal class ArticleCategoryViewHolder(itemView: View, private val onCategoryClick: ((ArticleListItem.Category) -> Unit)?) : RecyclerView.ViewHolder(itemView) {

    private val categoryLayout: ConstraintLayout = itemView.findViewById(ViewIds.article_category_parent)
    private val titleText: MobilistenTextView = itemView.findViewById(ViewIds.siq_category_title)
    private val articlesCountText: MobilistenTextView = itemView.findViewById(ViewIds.siq_articles_count)
    private val subCategoriesCountText: MobilistenTextView = itemView.findViewById(ViewIds.articles_sub_categories_count)
    private val spacer: View = itemView.findViewById(ViewIds.articles_and_sub_category_spacer)
    private val separator: View = itemView.findViewById(ViewIds.articles_and_sub_category_separator)

    private val iconView: ImageView = itemView.findViewById(ViewIds.article_or_category_icon)

    /**
     * Background color and typefaces are the same for every category, so they are set once per
     * holder instead of on each bind.
     */
    init {
        categoryLayout.setCardBackground(
            ThemeUtil.resolveColor(categoryLayout.context, ColorIds.article_category_background)
        )
        val typeface = UiUtil.typeface()
        subCategoriesCountText.typeface = typeface
        titleText.typeface = typeface
        articlesCountText.typeface = typeface
    }

    private fun hideSeparators() {
        separator.hide()
        spacer.hide()
    }

    private fun showSeparators() {
        separator.show()
        spacer.show()
    }

     /**
      * position only drives the top padding: row 0 gets 16dp and every other row 12dp, while left,
      * right and bottom padding keep their current values.
      */
     fun bind(category: ArticleListItem.Category, position: Int) {
        spacer.visibility = View.GONE
         // The theme name is compared case-insensitively, so "dark" or "Dark" also selects the
         // dark icon.
         val resource = if ("DARK".equals(ThemeUtil.currentTheme(iconView.context), ignoreCase = true)) {
             DrawableIds.article_category_icon_dark
         } else {
             DrawableIds.article_category_icon_light
         }
         iconView.setImageResource(resource)
        itemView.setPadding(
            itemView.paddingLeft,
            if (position == 0) UiUtil.dpToPx(16f) else UiUtil.dpToPx(12f),
            itemView.paddingRight,
            itemView.paddingBottom
        )
        titleText.text = LiveChatUtil.unescapeHtml(category.title)
        // Counts pick text by number: 1 uses the singular string, 5 formats the plural string with
        // 5, and 0 hides the text. Showing the separators here is provisional, because the
        // sub-category check below can hide them again; with 3 articles and 0 sub-categories the
        // divider ends up hidden.
        if (category.articleCount > 0) {
            articlesCountText.text =
                if (category.articleCount > 1) String.format(
                    itemView.resources.getString(StringIds.siq_articles_count_many),
                    category.articleCount
                ) else itemView.resources.getString(StringIds.articles_count_single)
            articlesCountText.show()
            showSeparators()
        } else {
            articlesCountText.hide()
            hideSeparators()
        }
        if (category.subCategoryCount > 0) {
            subCategoriesCountText.text =
                if (category.subCategoryCount > 1) String.format(
                    articlesCountText.context.getString(StringIds.articles_sub_categories_counts),
                    category.subCategoryCount
                ) else articlesCountText.context.getString(StringIds.articles_sub_categories_count_one)
            subCategoriesCountText.visibility = View.VISIBLE
        } else {
            subCategoriesCountText.visibility = View.GONE
            hideSeparators()
        }
        // The listener is replaced on each bind so the lambda captures the category now shown.
        itemView.setOnClickListener { onCategoryClick?.invoke(category) }
    }
}
