/*
 * Renders a chat message that reports the outcome of a feedback request: the rating the visitor
 * gave with an icon, a reply to a written comment, or a thank-you text with a button that opens
 * the feedback dialog. The constructor looks up and styles the views once, and bind runs every
 * time the holder is reused. bind resets the rating group, recomputes the widths, and then picks
 * one of the three states from the attachment's feedback. showRatingIcon and createIconBackground
 * build the icon badge, and only the rated state calls them.
 */
package app.chat.holders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.view.ViewCompat;

import com.zoho.livechat.android.e_2;
import com.zoho.livechat.android.h_2;
import com.zoho.livechat.android.i_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.a_2;

import countrycodes.ThemeUtil;

import ui.UiUtil;

import model.ChatAttachment;

import viewutils.ViewUtil;

public class FeedbackViewHolder extends BaseMessageViewHolder {

    private final View iconContainer;
    private final Group ratingGroup;
    private final ImageView ratingIcon;
    private final ConstraintLayout contentLayout;
    private ConstraintLayout containerLayout;
    private TextView messageText;
    private TextView feedbackButton;
    private TextView timeText;

    public FeedbackViewHolder(View container, boolean revertMargin) {
        super(container, revertMargin);
        containerLayout = container.findViewById(i_2.R6);
        messageText = container.findViewById(i_2.Q6);
        messageText.setTypeface(UiUtil.getDefaultTypeface());
        iconContainer = itemView.findViewById(i_2.Z6);
        ratingGroup = itemView.findViewById(i_2.c5);
        ratingIcon = itemView.findViewById(i_2.Y6);
        contentLayout = itemView.findViewById(i_2.l);
        feedbackButton = container.findViewById(i_2.b5);
        feedbackButton.setTypeface(UiUtil.getButtonTypeface());
        float radius = UiUtil.dpToPx(12.0f);
        // The first four entries are zero and the last four are 12 dp, so only the corners
        // addressed by the last four entries are rounded.
        float[] radii = {0.0f, 0.0f, 0.0f, 0.0f, radius, radius, radius, radius};
        ViewUtil.applyRoundedBackground(feedbackButton, ThemeUtil.resolveColor(feedbackButton.getContext(), e_2.h0), radii, true);
        timeText = itemView.findViewById(i_2.d5);
        timeText.setTypeface(UiUtil.getDefaultTypeface());
    }


    @Override
    public void bind(SalesIQChat chat, ChatAttachment chatAttachment) {
        super.bind(chat, chatAttachment);
        // Holders are recycled, so the rating group is hidden first in case an earlier bind showed
        // it; only the rated branch shows it again.
        ratingGroup.setVisibility(View.GONE);
        // The container gets 20 dp more than the content, and the message gets 28 dp less. For
        // example, with a content width of 600 px and 1 dp = 2 px, this gives 640, 600 and 544 px.
        containerLayout.setMaxWidth(getMaxContentWidth() + UiUtil.dpToPx(20));
        contentLayout.setMaxWidth(getMaxContentWidth());
        messageText.setMaxWidth(getMaxContentWidth() - UiUtil.dpToPx(28));
        // Rating stays 0 when there is no feedback or its rating is null, and a 0 rating falls
        // through to the comment or thank-you branch.
        int rating = 0;
        String feedback = null;
        if (chatAttachment.getFeedback() != null) {
            rating = chatAttachment.getFeedback().getRating() != null ? chatAttachment.getFeedback().getRating() : 0;
            feedback = chatAttachment.getFeedback().getComment();
        }
        // The listener is set again on every bind so that it captures the chat of the current row
        // rather than one from an earlier bind.
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveChatUtil.showFeedbackDialog(feedbackButton.getContext(), chat);
            }
        });
        Drawable drawable = null;
        // Only ratings 1, 2 and 3 pick a drawable; any other value leaves drawable null.
        switch (rating) {
            case 1:
                drawable = feedbackButton.getContext().getResources().getDrawable(h_2.n3);
                break;
            case 2:
                drawable = feedbackButton.getContext().getResources().getDrawable(h_2.j3);
                break;
            case 3:
                drawable = feedbackButton.getContext().getResources().getDrawable(h_2.b3);
                break;
        }
        // A non-zero rating takes priority over a comment, and the button shows only when there is
        // neither a rating nor a non-empty comment.
        if (rating != 0) {
            messageText.setText(LiveChatUtil.getRatingResponse(feedbackButton.getContext(), rating));
            showRatingIcon(drawable);
            feedbackButton.setVisibility(View.GONE);
        } else {
            // An empty comment string counts the same as no comment.
            if ((feedback != null && feedback.length() > 0)) {
                messageText.setText(LiveChatUtil.getFeedbackResponse(chat, messageText.getContext()));
                feedbackButton.setVisibility(View.GONE);
            } else {
                messageText.setText(LiveChatUtil.getThankingResponse(chat, messageText.getContext()));
                feedbackButton.setVisibility(View.VISIBLE);
            }
        }
        timeText.setText(chatAttachment.getTimeText());
    }

    /**
     * The icon and its container move by the same 18 dp, so they stay aligned. The shift is
     * positive when a_2.e() returns true and negative otherwise.
     */
    void showRatingIcon(Drawable drawable) {
        ratingGroup.setVisibility(View.VISIBLE);
        if (a_2.e()) {
            ratingIcon.setTranslationX(UiUtil.dpToPx(18));
            iconContainer.setTranslationX(UiUtil.dpToPx(18));
        } else {
            ratingIcon.setTranslationX(-UiUtil.dpToPx(18));
            iconContainer.setTranslationX(-UiUtil.dpToPx(18));
        }
        ratingIcon.setImageDrawable(drawable);
        ratingIcon.setVisibility(View.VISIBLE);
        ViewCompat.setBackground(iconContainer, createIconBackground(iconContainer.getContext()));
    }

    /**
     * A new drawable is built on each call, with all eight radii at 20 dp, a themed fill and a
     * themed 0.67 dp stroke.
     */
    private GradientDrawable createIconBackground(Context context) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        float radius = UiUtil.dpToPx(20.0f);
        float[] radii = new float[8];
        java.util.Arrays.fill(radii, radius);
        gradientDrawable.setCornerRadii(radii);
        gradientDrawable.setColor(ThemeUtil.resolveColor(context, e_2.T));
        gradientDrawable.setStroke(UiUtil.dpToPx(0.67f), ThemeUtil.resolveColor(context, e_2.e1));
        return gradientDrawable;
    }
}
