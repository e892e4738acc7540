/*
 * Renders a chat message that asks the user for a name: a title, an optional avatar, and, while
 * the message can still be answered, an input row with a submit button. The holder is its own
 * TextWatcher, so once attachTextWatcher runs, each edit is handed to presenter.V as a map keyed
 * "value". bind fills the field from the "value" entry of presenter.O or from the config's value,
 * then focuses the field and opens the keyboard. Submit accepts any trimmed text that is not blank
 * and sends it as WidgetInputName, with no format check, unlike EmailInputHolder.
 */
package app.chat.holders;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.e_2;
import com.zoho.livechat.android.i_2;
import com.zoho.livechat.android.l_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.ui.m_2;
import com.zoho.livechat.android.utils.LiveChatUtil;

import java.util.Hashtable;
import java.util.List;

import countrycodes.ThemeUtil;
import files.FileUtils;
import listeners.InputListener;
import listeners.MessageActionListener;
import model.ChatAttachment;
import ui.UiUtil;

public class NameInputHolder extends BaseMessageViewHolder implements TextWatcher {

    private ConstraintLayout container;
    private ImageView avatarView;
    private TextView titleView, timeView, statusView;
    private LinearLayout inputContainer;
    private EditText inputField;
    private RelativeLayout submitButton;
    private ImageView iconView;
    private TextView errorView;
    private InputListener listener;
    private m_2 presenter;
    private MessageActionListener actionListener;
    public NameInputHolder(View itemView, boolean isRightSide, InputListener listener, m_2 messagePresenter, MessageActionListener actionListener) {
        super(itemView, isRightSide);
        this.listener = listener;
        this.presenter = messagePresenter;
        this.actionListener = actionListener;
        container = itemView.findViewById(i_2.U2);
        // Width is fixed once here to the default max width. bind never changes it, whether or
        // not the avatar shows.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        params.width = getDefaultMaxWidth();
        container.setLayoutParams(params);
        avatarView = itemView.findViewById(i_2.E1);
        titleView = itemView.findViewById(i_2.P5);
        titleView.setTypeface(UiUtil.getDefaultTypeface());
        applyMessageTextStyle(titleView);
        inputField = itemView.findViewById(i_2.P1);
        inputField.setBackground(ThemeUtil.createRoundedDrawable(Color.TRANSPARENT, ThemeUtil.resolveColor(inputField.getContext(), e_2.I),
                UiUtil.dpToPx(4), 0, 0));
        inputField.setTypeface(UiUtil.getDefaultTypeface());
        inputContainer = itemView.findViewById(i_2.Q1);
        submitButton = itemView.findViewById(i_2.Z1);
        iconView = itemView.findViewById(i_2.a2);
        iconView.setColorFilter(ThemeUtil.resolveColor(iconView.getContext(), e_2.h1));
        errorView = itemView.findViewById(i_2.O1);
        errorView.setTypeface(UiUtil.getDefaultTypeface());
        timeView = itemView.findViewById(i_2.l5);
        timeView.setTypeface(UiUtil.getDefaultTypeface());
        statusView = itemView.findViewById(i_2.Q5);
        statusView.setTypeface(UiUtil.getDefaultTypeface());
    }

    /**
     * While attached, every edit passes the full text to presenter.V, including the setText calls
     * in bind.
     */
    public void detachTextWatcher() {
        inputField.removeTextChangedListener(this);
    }

    public void attachTextWatcher() {
        inputField.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Keep the typed value so it survives rebinding
        Hashtable<String, String> ht = new Hashtable<>();
        // The full current text is stored under "value" in a new map on each change, including
        // changes made by bind's setText while the watcher is attached.
        ht.put("value", s.toString());
        presenter.V(ht);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Typing hides the error shown by a failed submit, so the error stays visible only until
        // the next edit.
        errorView.setVisibility(View.GONE);
    }

    @Override
    public void bind(SalesIQChat chat, ChatAttachment message) {
        super.bind(chat, message);
        // Unlike the email prompt, no bubble background is applied here. The title is the only
        // text, and its width is not capped in bind.
        m_2.U(titleView,message.getMessage(),isRightSide);
        boolean isAvatarHidden;
        if (message.getInputConfig() != null && message.getInputConfig().getImage() != null && message.getInputConfig().getImage().getUrl() != null) {
            isAvatarHidden = false;
            avatarView.setVisibility(View.VISIBLE);
            FileUtils.loadRoundedImage(avatarView, message.getInputConfig().getImage().getUrl(),12f);
        } else {
            isAvatarHidden = true;
            avatarView.setVisibility(View.GONE);
        }

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onImageClick(message);
            }
        });
        // This is the same gate as the email prompt. It needs an interactive message, a chat
        // status of 2, 6 or 5, and a config with an input, and if any of these fails the row is
        // hidden.
        if (!message.isInteractive() || !(chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) || message.getInputConfig() == null || message.getInputConfig().getInput() == null) {
            inputContainer.setVisibility(View.GONE);
        } else {
            inputContainer.setVisibility(View.VISIBLE);
            inputField.setHint(message.getInputConfig().getInput().getPlaceholder());
            // The error is hidden on every bind that shows the row, and bind itself never shows
            // it. Only a failed submit makes it visible.
            errorView.setVisibility(View.GONE);

            // The field text is chosen in this order: a non-empty "value" from presenter.O, then
            // cleared when the config has no value, otherwise the config value after it is passed
            // to presenter.V. The cursor then moves to the end.
            Hashtable<String, String> ht = presenter.O();
            String value = null;
            if (ht != null) {
                value = ht.get("value");
            }
            if (value != null && value.length() > 0) {
                inputField.setText(value);
                inputField.setSelection(inputField.getText().toString().length());
            } else if (message.getInputConfig().getInput().getValue() == null) {
                inputField.setText(null);
            } else {
                ht = new Hashtable<>();
                ht.put("value", message.getInputConfig().getInput().getValue());
                presenter.V(ht);
                inputField.setText(message.getInputConfig().getInput().getValue());
                inputField.setSelection(inputField.getText().toString().length());
            }

            // Focus and the keyboard request are posted to run later on the UI thread rather than
            // inside bind. Every bind that shows the row queues this again, so rebinding refocuses
            // the field.
            inputField.post(new Runnable() {
                @Override
                public void run() {
                    inputField.requestFocus();
                    LiveChatUtil.showKeyboard(inputField);
                }
            });


            applyButtonBackground(submitButton, UiUtil.dpToPx(3), e_2.a);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value comes from presenter.O, not from the EditText. Any value that is
                    // non-blank after trimming, for example "  Ann " becoming "Ann", is sent as
                    // text and payload with type WidgetInputName, and then presenter.V receives
                    // null.
                    Hashtable<String, String> ht = presenter.O();
                    String value = null;
                    if (ht != null) {
                        value = ht.get("value");
                    }
                    if (value != null && value.trim().length() > 0) {
                        listener.sendMessage(value.trim(), ChatAttachment.MessageType.WidgetInputName, value.trim(), null);
                        presenter.V(null);
                    } else {
                        errorView.setVisibility(View.VISIBLE);
                        List<String> errors = message.getInputConfig().getInput().getErrorMessages();
                        if (errors != null && errors.size() > 0) {
                            // The error text is the config's first error message, or l_2.l1 when
                            // the list is null or empty.
                            errorView.setText(errors.get(0) + "");
                        } else {
                            errorView.setText(l_2.l1);
                        }
                    }
                }
            });
        }
        // The width was fixed in the constructor, so unlike the email holder there is no
        // avatar-based width branch before the footer is bound.
        bindMessageFooter(message,isAvatarHidden,container,timeView, statusView,true);
    }
}
