/*
 * Renders an incoming or outgoing chat bubble in which the user picks from a list of options, with
 * an optional image or video thumbnail above the message text. bind resets the per-message
 * selection state, then builds one tappable chip per option through createOptionView. A chip's
 * click handler either answers at once for single selection, or toggles an entry in selectedTexts
 * or selectedOptions and enables or dims the submit button. Tapping submit reaches onClick, which
 * joins the chosen texts and hands them, with a JSON payload, to the WidgetResponseListener. The
 * two lists and the multiSelect flag are shared by all chips of the message bound last, so chips
 * only act correctly after the bind that created them.
 */
package app.chat.holders;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.JsonElement;
import com.zoho.livechat.android.e_2;
import com.zoho.livechat.android.h_2;
import com.zoho.livechat.android.i_2;
import com.zoho.livechat.android.l_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.ui.m_2;
import com.zoho.livechat.android.ui.customviews.FlowLayout;
import com.zoho.livechat.android.utils.LiveChatUtil;

import model.ChatAttachment;
import model.ChatAttachment.MessageType;
import countrycodes.ThemeUtil;
import ui.UiUtil;
import listeners.MessageActionListener;
import listeners.WidgetResponseListener;
import files.FileUtils;
import serialization.JsonUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class OptionsWidgetViewHolder extends BaseMessageViewHolder implements View.OnClickListener {

    /**
     * Fixed at construction, so every message bound to this holder gets the same single-selection
     * or multi-select chip colours and click behaviour.
     */
    private ChatAttachment.MessageType widgetType;
    private MessageActionListener chatActionHandler;

    private ImageView imageView;
    private TextView messageText;

    private FlowLayout optionsLayout;
    private WidgetResponseListener actionListener;

    private ConstraintLayout cardContainer;

    private final RelativeLayout videoClickArea;
    private final RelativeLayout videoContainer;
    private ImageView playIcon;
    private LinearLayout submitLayout;
    private TextView submitText;
    private TextView footerText;
    private TextView timeText;

    /**
     * Chosen texts for options given as plain strings, in tap order; a text appears at most once
     * because a second tap removes it.
     */
    private ArrayList<String> selectedTexts = new ArrayList<>();
    /**
     * Chosen options given as JSON objects, each stored as a table with "id" and "text" keys, in
     * tap order.
     */
    private ArrayList<Hashtable<String, String>> selectedOptions = new ArrayList<>();
    private boolean multiSelect = false;

    /**
     * Caches the child views, fixes the card width to getMessageMaxWidth, tints the submit
     * background with a theme colour and sets typefaces once, so bind only has to fill in content.
     */
    public OptionsWidgetViewHolder(View view, boolean send, WidgetResponseListener actionListener, ChatAttachment.MessageType widgetType, MessageActionListener chatActionHandler) {
        super(view, send);
        super.setWidgetListener(actionListener);
        this.actionListener = actionListener;
        this.widgetType = widgetType;
        this.chatActionHandler = chatActionHandler;

        cardContainer = view.findViewById(i_2.g3);
        ConstraintLayout.LayoutParams cardParams = (ConstraintLayout.LayoutParams) cardContainer.getLayoutParams();
        cardParams.width = getMessageMaxWidth();
        cardContainer.setLayoutParams(cardParams);
        // Taps on the card body do nothing; only the image, the video area, the chips and submit
        // react.
        cardContainer.setOnClickListener(null);

        imageView = view.findViewById(i_2.E1);
        messageText = view.findViewById(i_2.f8);
        messageText.setTypeface(UiUtil.getRegularTypeface());
        setupMessageTextView(messageText);

        optionsLayout = view.findViewById(i_2.F2);
        videoContainer = view.findViewById(i_2.N6);
        videoClickArea = view.findViewById(i_2.K5);
        playIcon = view.findViewById(i_2.J5);
        submitLayout = view.findViewById(i_2.n1);
        submitLayout.getBackground().setColorFilter(ThemeUtil.getThemeColor(submitLayout.getContext(), e_2.I), PorterDuff.Mode.SRC_ATOP);
        submitText = view.findViewById(i_2.p1);
        submitText.setTypeface(UiUtil.getMediumTypeface());

        timeText = view.findViewById(i_2.p5);
        timeText.setTypeface(UiUtil.getRegularTypeface());

        footerText = view.findViewById(i_2.g8);
        footerText.setTypeface(UiUtil.getRegularTypeface());
    }

    /**
     * Only the submit view is handled; a click from any other view id falls through and sends
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == submitLayout.getId()) {
            // multiSelect picks which list to report. With options Red and Blue chosen as objects,
            // the text becomes "Red, Blue" and the payload is the JSON list of both id and text
            // tables.
            if (multiSelect) {
                if (!selectedOptions.isEmpty() && actionListener != null) {
                    String text = "";
                    ArrayList<String> optionTexts = new ArrayList<>();
                    for (int i = 0; i < selectedOptions.size(); i++) {
                        optionTexts.add(selectedOptions.get(i).get("text"));
                    }
                    text = TextUtils.join(", ", optionTexts);
                    actionListener.onWidgetResponse(text, MessageType.WidgetMultiSelect, JsonUtil.toJson(selectedOptions), null);
                }
            } else {
                // An empty selection or a missing listener sends nothing. Here the payload is the
                // JSON array of the chosen strings, such as ["Red","Blue"].
                if (!selectedTexts.isEmpty() && actionListener != null) {
                    String text = TextUtils.join(", ", selectedTexts);
                    actionListener.onWidgetResponse(text, MessageType.WidgetMultiSelect, JsonUtil.toJson(selectedTexts), null);
                }
            }
        }
    }

    @Override
    public void bind(SalesIQChat chat, ChatAttachment message) {

        super.bind(chat, message);

        // The text may use the card's maximum width minus 28dp, leaving room for the card's inner
        // spacing.
        cardContainer.setMaxWidth(getMessageMaxWidth());
        messageText.setMaxWidth(cardContainer.getMaxWidth() - UiUtil.dpToPx(28));

        // Clearing both lists and the flag first keeps selections from an earlier bind from
        // leaking into this message's submit.
        selectedTexts.clear();
        selectedOptions.clear();
        multiSelect = false;

        m_2.U(messageText, message.getMessage(), isSent);

        String imageUrl = null;
        boolean noImage = false;
        videoContainer.setVisibility(View.GONE);
        // A display card counts as having an image when it has either an image URL or a media
        // thumbnail; otherwise the image is hidden and noImage tells the footer code so.
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && (message.getMeta().getDisplayCard().getImage() != null || (message.getMeta().getDisplayCard().getMedia() != null && message.getMeta().getDisplayCard().getMedia().getThumbnail() != null))) {
            imageUrl = message.getMeta().getDisplayCard().getImage();
            // For a video card the media thumbnail replaces the image URL, and the play overlay
            // opens the media URL through openVideoUrl.
            if (message.getMeta().getDisplayCard().getType() == MessageType.WidgetVideo) {
                if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getMedia() != null) {
                    imageUrl = LiveChatUtil.getString(message.getMeta().getDisplayCard().getMedia().getThumbnail());
                }
                videoContainer.setVisibility(View.VISIBLE);
                playIcon.setImageResource(h_2.l3);
                playIcon.setPadding(0, 0, 0, 0);
                videoClickArea.setOnClickListener(view -> openVideoUrl(message, view));
            }
            imageView.setVisibility(View.VISIBLE);
            FileUtils.loadImage(imageView, imageUrl, 12);
        } else {
            imageView.setVisibility(View.GONE);
            noImage = true;
        }

        // Set on every bind, even when the image is hidden, and assumes chatActionHandler is not
        // null when the image is tapped.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatActionHandler.onImageClick(message);
            }
        });

        // Options and submit start hidden with zero padding, so nothing from an earlier bind
        // remains unless this message turns it back on.
        optionsLayout.setVisibility(View.GONE);
        submitLayout.setVisibility(View.GONE);
        optionsLayout.setPadding(0, 0, 0, 0);
        if (message.getMeta() != null && message.isInteractive()) {
            // Chips are built only for interactive messages in chats whose status is 2, 5 or 6 and
            // that carry an input card; in any other case the options stay hidden.
            if (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) {
                if (message.getMeta().getInputCard() != null) {
                    // Removing old chips first stops each bind from adding another copy of the
                    // option list.
                    optionsLayout.removeAllViews();
                    com.google.gson.JsonArray optionsArray = null;
                    if (message.getMeta().getInputCard().getOptions() != null) {
                        optionsArray = message.getMeta().getInputCard().getOptions().getAsJsonArray();
                    }
                    if (optionsArray != null && optionsArray.size() > 0) {
                        // A 10dp bottom padding is added only when there is at least one option to
                        // show.
                        optionsLayout.setPadding(0, 0, 0, UiUtil.dpToPx(10));
                        optionsLayout.setVisibility(View.VISIBLE);

                        // The submit button appears only for multi-select widgets. selectedTexts
                        // was just cleared, so each bind starts with submit dimmed to 0.38 alpha
                        // and no click listener until a chip is chosen.
                        if (widgetType == MessageType.WidgetMultiSelect) {
                            submitLayout.setVisibility(View.VISIBLE);
                            if (selectedTexts.isEmpty()) {
                                submitText.setAlpha(0.38F);
                                submitLayout.setOnClickListener(null);
                            } else {
                                submitText.setAlpha(1.0F);
                                submitLayout.setOnClickListener(this);
                            }
                        }

                        for (int i = 0; i < optionsArray.size(); i++) {
                            JsonElement jsonElement = optionsArray.get(i);

                            // Null entries in the options array are skipped rather than drawn as
                            // empty chips.
                            if (jsonElement == null || jsonElement.isJsonNull()) {
                                continue;
                            }

                            View itemView = null;
                            if (jsonElement.isJsonObject()) {
                                // This flag makes submit report selectedOptions, the id and text
                                // pairs, instead of selectedTexts. Each bind starts it false.
                                multiSelect = true;
                                itemView = createOptionView(jsonElement.getAsJsonObject().get("text").getAsString(), jsonElement.getAsJsonObject().get("id").getAsString(), message.getMeta().getInputCard().getMaxSelection());
                            } else if (!jsonElement.isJsonNull()) {
                                // Any other non-null element is read as a plain string with no id,
                                // so its chip uses the selectedTexts path.
                                itemView = createOptionView(jsonElement.getAsString(), null, message.getMeta().getInputCard().getMaxSelection());
                            }
                            if (itemView != null) {
                                optionsLayout.addView(itemView);
                            }
                        }
                        // Chips count as content under the text, so the footer is laid out as if
                        // an image were present.
                        noImage = false;
                    }
                }
            }
        }

        // Sent and received bubbles use different theme colours for the time stamp.
        if (isSent) {
            timeText.setTextColor(ThemeUtil.getThemeColor(timeText.getContext(), e_2.n1));
        } else {
            timeText.setTextColor(ThemeUtil.getThemeColor(timeText.getContext(), e_2.o1));
        }

        bindTimeAndFooter(message, noImage, cardContainer, timeText, footerText, true);

        // The footer sits 4dp from the bottom when submit is shown below it, and 10dp otherwise.
        setFooterBottomMargin(submitLayout.getVisibility() == View.VISIBLE ? 4 : 10);
    }

    /**
     * Opens the display card's media URL. It does nothing when the action handler is null or any
     * link in the meta, card, media and URL chain is missing.
     */
    private void openVideoUrl(final ChatAttachment messageObject, View v) {
        if (chatActionHandler != null) {
            if (messageObject.getMeta() != null && messageObject.getMeta().getDisplayCard() != null && messageObject.getMeta().getDisplayCard().getMedia() != null && messageObject.getMeta().getDisplayCard().getMedia().getUrl() != null) {
                LiveChatUtil.openUrl(LiveChatUtil.getString(messageObject.getMeta().getDisplayCard().getMedia().getUrl()));
            }
        }
    }

    /**
     * Builds one chip as a RelativeLayout holding a CardView (16dp corners, no elevation,
     * transparent) that holds a clickable LinearLayout holding the label. Colours depend on
     * widgetType. maxSelection 0 means no limit, and a null id sends taps to the plain-text
     * selection path.
     */
    private View createOptionView(final String text, final String id, final int maxSelection) {

        RelativeLayout view = new RelativeLayout(optionsLayout.getContext());
        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp1);

        CardView cardView = new CardView(optionsLayout.getContext());
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardView.setLayoutParams(rlp);
        cardView.setRadius(UiUtil.dpToPx(16));
        cardView.setCardElevation(0);
        cardView.setCardBackgroundColor(Color.TRANSPARENT);

        final LinearLayout foregroundView = new LinearLayout(optionsLayout.getContext());
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        foregroundView.setLayoutParams(llp);
        LiveChatUtil.applySelectableItemBackground(foregroundView);
        // A minimum width of 42dp keeps very short labels, such as a single letter, wide enough to
        // tap.
        foregroundView.setMinimumWidth(UiUtil.dpToPx(42));
        foregroundView.setGravity(Gravity.CENTER_HORIZONTAL);
        if (widgetType == MessageType.WidgetSingleSelection) {
            foregroundView.setBackgroundColor(ThemeUtil.getThemeColor(foregroundView.getContext(), e_2.V));
        } else {
            foregroundView.setBackgroundColor(ThemeUtil.getThemeColor(foregroundView.getContext(), e_2.O));
        }
        foregroundView.setClickable(true);

        TextView textView = new TextView(optionsLayout.getContext());
        textView.setTypeface(UiUtil.getRegularTypeface());
        LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvlp.setMargins(UiUtil.dpToPx(12), UiUtil.dpToPx(8), UiUtil.dpToPx(12), UiUtil.dpToPx(8));
        textView.setLayoutParams(tvlp);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        if (widgetType == MessageType.WidgetSingleSelection) {
            textView.setTextColor(ThemeUtil.getThemeColor(textView.getContext(), e_2.U));
        } else {
            textView.setTextColor(ThemeUtil.getThemeColor(textView.getContext(), e_2.P));
        }
        textView.setText(text);
        textView.setTypeface(UiUtil.getRegularTypeface());
        foregroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A single-selection tap answers at once with the text as both display text and
                // payload, plus the id, which is null for plain-string options; no state is kept.
                if (widgetType == MessageType.WidgetSingleSelection) {
                    if (actionListener != null) {
                        actionListener.onWidgetResponse(text, MessageType.WidgetSingleSelection, text, id);
                    }
                } else {
                    if (id != null) { // options with ids

                        boolean isNewSelection = true;
                        // Matching is by text, ignoring case, not by id. With Yes already chosen,
                        // tapping a chip labelled yes removes the entry, restores the unselected
                        // colours and skips the add below.
                        for (int i = 0; i < selectedOptions.size(); i++) {

                            Hashtable<String, String> option = selectedOptions.get(i);
                            if (option != null && text.equalsIgnoreCase(LiveChatUtil.getString(option.get("text")))) {
                                isNewSelection = false;
                                selectedOptions.remove(i);
                                foregroundView.setBackgroundColor(ThemeUtil.getThemeColor(foregroundView.getContext(), e_2.O));
                                textView.setTextColor(ThemeUtil.getThemeColor(textView.getContext(), e_2.P));
                                break;
                            }
                        }
                        if (isNewSelection) {
                            // A new pick is refused once the list holds maxSelection entries. With
                            // maxSelection 2 and two chosen, a third tap shows the limit toast and
                            // changes nothing; with maxSelection 0, sizes never match, so there is
                            // no cap.
                            if (maxSelection == 0 || selectedOptions.size() != maxSelection) {
                                Hashtable<String, String> option = new Hashtable<String, String>();
                                option.put("id", id);
                                option.put("text", text);
                                selectedOptions.add(option);

                                foregroundView.setBackgroundColor(ThemeUtil.getThemeColor(foregroundView.getContext(), e_2.M));
                                textView.setTextColor(ThemeUtil.getThemeColor(textView.getContext(), e_2.N));
                            } else {
                                Toast.makeText(cardView.getContext(), l_2.k2, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Submit is enabled only while at least one option is chosen, and is
                        // dimmed and unclickable again once the last one is removed.
                        if (selectedOptions.isEmpty()) {
                            submitText.setAlpha(0.38F);
                            submitLayout.setOnClickListener(null);
                        } else {
                            submitText.setAlpha(1.0F);
                            submitLayout.setOnClickListener(OptionsWidgetViewHolder.this);
                        }

                    } else {
                        // plain text options without ids
                        if (selectedTexts.contains(text)) {
                            // Removes the exact, case-sensitive string, unlike the id path above,
                            // and resets the chip to the unselected colours.
                            selectedTexts.remove(text);
                            foregroundView.setBackgroundColor(ThemeUtil.getThemeColor(foregroundView.getContext(), e_2.O));
                            textView.setTextColor(ThemeUtil.getThemeColor(textView.getContext(), e_2.P));
                        } else {
                            // Applies the same cap as the id path. With maxSelection 3 and three
                            // texts chosen, a fourth tap only shows the toast.
                            if (maxSelection == 0 || selectedTexts.size() != maxSelection) {
                                selectedTexts.add(text);
                                foregroundView.setBackgroundColor(ThemeUtil.getThemeColor(foregroundView.getContext(), e_2.M));
                                textView.setTextColor(ThemeUtil.getThemeColor(textView.getContext(), e_2.N));
                            } else {
                                Toast.makeText(cardView.getContext(), l_2.k2, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Keeps submit in step with selectedTexts after every toggle, so an empty
                        // list can never be submitted.
                        if (selectedTexts.isEmpty()) {
                            submitText.setAlpha(0.38F);
                            submitLayout.setOnClickListener(null);
                        } else {
                            submitText.setAlpha(1.0F);
                            submitLayout.setOnClickListener(OptionsWidgetViewHolder.this);
                        }
                    }
                }
            }
        });

        // Nesting runs from the inside out, label into clickable layer into card into outer
        // layout, and the outer RelativeLayout is what the FlowLayout receives.
        foregroundView.addView(textView);
        cardView.addView(foregroundView);
        view.addView(cardView);

        return view;
    }

    /**
     * Takes the margin in dp and converts it to pixels. The footer's layout params must be
     * MarginLayoutParams, or the cast throws a ClassCastException.
     */
    private void setFooterBottomMargin(int size) {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) footerText.getLayoutParams();
        p.bottomMargin = UiUtil.dpToPx(size);
        footerText.setLayoutParams(p);
    }
}
