package articles

/**
 * One entry of the knowledge-base articles list: an article or a category.
 */
sealed class ArticleListItem {

    /** How many articles stand behind an entry. */
    data class ArticlesInfo(val count: Int)

    data class ChatOptionItem(
        val id: String,
        val title: String,
        val categoryId: String? = null,
        val articlesInfo: ArticlesInfo? = null
    ) : ArticleListItem()

    data class Category(
        val id: String,
        val title: String?,
        val articleCount: Int,
        val subCategoryCount: Int,
        val parentId: String? = null
    ) : ArticleListItem()
}
