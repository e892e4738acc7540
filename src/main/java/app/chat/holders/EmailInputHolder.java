/*
 * Renders a chat message that asks the user for an email address: the prompt text, an optional
 * avatar, and, while the message can still be answered, an input row with a submit button. The
 * holder is its own TextWatcher, so while attachTextWatcher is in effect each edit is handed to
 * presenter.V as a one-entry map keyed "value". bind fills the field from the "value" entry
 * returned by presenter.O, or else from the input config's value, and then checks the trimmed text
 * against Patterns.EMAIL_ADDRESS. The submit click reads presenter.O again and only sends a value
 * that passes the same check.
 */
package app.chat.holders;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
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

import java.util.Hashtable;
import java.util.List;

import countrycodes.ThemeUtil;
import files.FileUtils;
import listeners.InputListener;
import listeners.MessageActionListener;
import model.ChatAttachment;
import ui.UiUtil;

public class EmailInputHolder extends BaseMessageViewHolder implements TextWatcher {

    private ImageView avatarView;
    private TextView nameView;
    private EditText inputField;
    private ConstraintLayout container;
    private LinearLayout inputContainer;
    private RelativeLayout submitButton;
    private TextView errorView,timeView,statusView;
    private InputListener listener;
    private m_2 presenter;
    private MessageActionListener actionListener;
    public EmailInputHolder(View itemView, boolean isRightSide, InputListener listener, m_2 messagePresenter, MessageActionListener actionListener) {
        super(itemView, isRightSide);
        this.listener = listener;
        this.presenter = messagePresenter;
        this.actionListener = actionListener;
        container = itemView.findViewById(i_2.T2);
        avatarView = itemView.findViewById(i_2.E1);
        nameView = itemView.findViewById(i_2.j5);
        nameView.setTypeface(UiUtil.getDefaultTypeface());
        applyMessageTextStyle(nameView);
        inputField = itemView.findViewById(i_2.M1);
        inputField.setBackground(ThemeUtil.createRoundedDrawable(Color.TRANSPARENT, ThemeUtil.resolveColor(inputField.getContext(), e_2.I),
                UiUtil.dpToPx(4), 0, 0));
        inputField.setTypeface(UiUtil.getDefaultTypeface());
        inputContainer = itemView.findViewById(i_2.N1);
        submitButton = itemView.findViewById(i_2.Z1);
        errorView = itemView.findViewById(i_2.O1);
        errorView.setTypeface(UiUtil.getDefaultTypeface());
        timeView = itemView.findViewById(i_2.k5);
        timeView.setTypeface(UiUtil.getDefaultTypeface());
        statusView = itemView.findViewById(i_2.O5);
        statusView.setTypeface(UiUtil.getDefaultTypeface());

    }

    /**
     * When isErrored is true, the error line becomes visible and shows the config's first error
     * message, or l_2.i1 when that list is null or empty. If getInput() is null, the view is made
     * visible but keeps whatever text it showed before.
     */
    private void showError(boolean isErrored, ChatAttachment.InputConfig inputConfig){
        if(isErrored){
            errorView.setVisibility(View.VISIBLE);
            if(inputConfig.getInput()!=null) {
                List<String> errors = inputConfig.getInput().getErrorMessages();
                if (errors != null && errors.size() > 0) {
                    errorView.setText(errors.get(0));
                } else {
                    errorView.setText(l_2.i1);
                }
            }
        }
        else{
            errorView.setVisibility(View.GONE);
        }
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
        // s is the whole field text, not just the changed range, and a new single-entry map is
        // built on every keystroke.
        ht.put("value", s.toString());
        presenter.V(ht);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides the error, so an error from bind or from a failed submit only lasts until
        // the user types. Because bind's setText calls run before its showError call, bind's own
        // check still decides the final visibility.
        errorView.setVisibility(View.GONE);
    }


    @Override
    public void bind(SalesIQChat chat, ChatAttachment message) {
        super.bind(chat, message);
        applyBubbleBackground(container, e_2.e1);
        m_2.U(nameView,message.getMessage(),isRightSide);
        boolean isAvatarHidden;
        // The avatar is shown only when the config, its image and the image URL are all non-null.
        // The resulting isAvatarHidden flag also chooses the width limits and is passed to the
        // footer.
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


        // The input row appears only for an interactive message in a chat whose status is 2, 5 or
        // 6, and whose config has an input. Otherwise the row is hidden, and none of the field,
        // error or submit setup below runs.
        if (!message.isInteractive() ||
                (chat.getStatus() != 2 && chat.getStatus() != 6 && chat.getStatus() != 5) ||
                (message.getInputConfig() == null || message.getInputConfig().getInput() == null)) {

            inputContainer.setVisibility(View.GONE);

        } else {
            inputContainer.setVisibility(View.VISIBLE);
            inputField.setHint(message.getInputConfig().getInput().getPlaceholder());

            Hashtable<String, String> ht = presenter.O();
            String value = null;
            if (ht != null) {
                value = ht.get("value");
            }
            if (value != null && value.length() > 0) {
                inputField.setText(value);
                // Puts the cursor at the end of the restored text.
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

            // An empty or all-space field counts as no error, so a fresh prompt shows no error
            // line. A non-empty entry such as "abc" has no @, fails EMAIL_ADDRESS, and does show
            // the error.
            String emailValue = inputField.getText().toString().trim();
            boolean isErrored = emailValue.length()>0 && !Patterns.EMAIL_ADDRESS.matcher(emailValue).matches();
            showError(isErrored,message.getInputConfig());

            applyButtonBackground(submitButton, UiUtil.dpToPx(3), e_2.a);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value comes from presenter.O, not from the EditText. A trimmed,
                    // non-empty value matching EMAIL_ADDRESS is sent as both text and payload with
                    // type WidgetInputEmail, after which presenter.V receives null; anything else
                    // shows the error line.
                    Hashtable<String, String> ht = presenter.O();
                    String value = null;
                    if (ht != null) {
                        value = ht.get("value");
                    }
                    if (value != null && value.trim().length() > 0&&Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches()) {
                        listener.sendMessage(value.trim(), ChatAttachment.MessageType.WidgetInputEmail, value.trim(), null);
                        presenter.V(null);
                    } else {
                        showError(true,message.getInputConfig());
                    }
                }
            });

        }

        // With no avatar the bubble may use the default max width, and with one it uses the image
        // max width. In both cases the name text is capped 28 dp narrower than the bubble.
        if (isAvatarHidden) {
            container.setMaxWidth(getDefaultMaxWidth());
            nameView.setMaxWidth(getDefaultMaxWidth()-UiUtil.dpToPx(28));
        } else {
            container.setMaxWidth(getImageMaxWidth());
            nameView.setMaxWidth(getImageMaxWidth()-UiUtil.dpToPx(28));
        }

        bindMessageFooter(message,isAvatarHidden,container, timeView, statusView,true);

    }
}
