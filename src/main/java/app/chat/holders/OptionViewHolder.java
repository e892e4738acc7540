/*
 * Shows one entry of an article option list: an icon chosen by the current theme, a title with
 * HTML unescaped, and a count label. The constructor finds and styles the views once and stores
 * the click callback. bind runs for each position and wires taps so that they pass the item to
 * that callback.
 */
package app.chat.holders;

import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.e_2;
import com.zoho.livechat.android.h_2;
import com.zoho.livechat.android.i_2;
import com.zoho.livechat.android.l_2;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;
import com.zoho.livechat.android.utils.LiveChatUtil;

import articles.ArticleListItem;

import callbacks.ClickCallback;

import countrycodes.ThemeUtil;

import ui.UiUtil;

import common.EmptyResponse;

import viewutils.ViewUtil;

public class OptionViewHolder extends RecyclerView.ViewHolder {

    private ImageView iconView;
    private MobilistenTextView titleText;
    private MobilistenTextView countText;
    private ConstraintLayout itemLayout;
    private ClickCallback<ArticleListItem, EmptyResponse> onItemClick;

    public OptionViewHolder(View view, ClickCallback<ArticleListItem, EmptyResponse> onItemClick) {
        super(view);
        this.onItemClick = onItemClick;
        itemLayout = view.findViewById(i_2.P);
        ViewUtil.applyBackgroundColor(itemLayout, ThemeUtil.resolveColor(itemLayout.getContext(), e_2.i));
        iconView = view.findViewById(i_2.M);
        titleText = view.findViewById(i_2.N);
        titleText.setTypeface(UiUtil.getDefaultTypeface());
        countText = view.findViewById(i_2.Q);
        countText.setTypeface(UiUtil.getDefaultTypeface());
    }

    /**
     * With a null callback, taps do nothing.
     */
    private void onItemClicked(ArticleListItem.ChatOptionItem item, View view) {
        if (onItemClick != null) {
            onItemClick.invoke(item);
        }
    }

    public void bind(final ArticleListItem.ChatOptionItem item, final int index) {
        // The theme name is compared to "DARK" ignoring case, so any other name, or null, selects
        // the light icon.
        boolean darkTheme = "DARK".equalsIgnoreCase(ThemeUtil.getThemeName(iconView.getContext()));
        iconView.setImageDrawable(ResourcesCompat.getDrawable(iconView.getContext().getResources(), darkTheme ? h_2.f : h_2.e, iconView.getContext().getTheme()));
        // The first row gets 16 dp of top padding and the others 12 dp; the other three sides keep
        // their current padding. The padding is set on every bind because rows are recycled.
        itemView.setPadding(itemView.getPaddingLeft(), UiUtil.dpToPx(index == 0 ? 16 : 12), itemView.getPaddingRight(), itemView.getPaddingBottom());
        titleText.setText(LiveChatUtil.unescapeHtml(item.getTitle()));
        bindCountText(item);
        itemView.setOnClickListener(v -> onItemClicked(item, v));
    }

    /**
     * A count above 1 uses format string l_2.f and a count of exactly 1 uses l_2.g; for example, a
     * count of 5 is passed to the l_2.f format. Zero or a negative count shows the unformatted
     * l_2.t2. Null article info clears the text, so a reused row never shows an old count.
     */
    public void bindCountText(ArticleListItem.ChatOptionItem item) {
        if (item.getArticlesInfo() != null) {
            String count;
            if (item.getArticlesInfo().getCount() > 1) {
                count = String.format(countText.getContext().getString(l_2.f), item.getArticlesInfo().getCount());
            } else if (item.getArticlesInfo().getCount() == 1) {
                count = String.format(countText.getContext().getString(l_2.g), item.getArticlesInfo().getCount());
            } else {
                count = countText.getContext().getString(l_2.t2);
            }
            countText.setText(count);
        } else {
            countText.setText(null);
        }
    }
}
