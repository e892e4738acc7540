/*
 * Displays a chat message that carries a file attachment in a recycled list row, showing an open,
 * download, in-progress or retry state. The constructor looks up every view once and applies
 * colors for the row's side. bind fills in the file name, size and extension, lays out either a
 * reply-style or a plain bubble, then picks the action state from the message status and from
 * whether a complete local copy exists. Clicks go to startDownload (queues the file and rebinds),
 * onFileOpenClick (hands the file to the listener) or onAttachmentClick (delegates to
 * handleAttachmentAction, whose callback rebinds on success). bind stores the message and chat
 * that the click handlers and updateUploadProgress read later, so it must run before any of them.
 */
package app.chat.holders;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.DrawableIds;
import com.zoho.livechat.android.ColorIds;
import com.zoho.livechat.android.StringIds;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.ui.MessageUiUtil;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.utils.LiveChatUtil;

import java.io.File;
import java.net.URLEncoder;

import api.ApiUrls;

import model.ChatAttachment;

import countrycodes.ThemeUtil;
import countrycodes.FileDownloadManager;
import countrycodes.FileNameUtil;

import ui.UiUtil;

import listeners.MessageActionListener;

import viewutils.ViewUtil;

import common.EmptyResponse;

/**
 * One instance is reused for many messages as the list scrolls, so bind resets every view whose
 * state depends on the message rather than relying on constructor defaults.
 */
public class AttachmentViewHolder extends BaseMessageViewHolder {

    private ConstraintLayout bubbleLayout;

    private ConstraintLayout attachmentLayout;

    private ConstraintLayout textLayout;

    private ImageView fileIcon;

    private TextView fileNameText;

    private TextView fileSizeText;

    private View iconBackground;

    private RelativeLayout openLayout;

    private RelativeLayout downloadLayout;

    private ImageView actionIcon;

    private CircularProgressView progressView;

    private RelativeLayout attachmentContainer;

    private TextView extensionText;

    private TextView messageText;

    private TextView captionText;

    /**
     * Last message passed to bind or returned by a download callback; click handlers and progress
     * updates act on it.
     */
    private ChatAttachment message;

    /**
     * Chat from the last bind, reused when a download result or download start triggers a rebind.
     */
    private SalesIQChat chat;

    /**
     * Receives open-file requests and is also passed into handleAttachmentAction; may be null, in
     * which case opening a file does nothing.
     */
    private MessageActionListener listener;

    /**
     * Status indicator inside the reply layout; kept hidden for left-aligned rows.
     */
    public ImageView previewIcon;

    /**
     * Status indicator used by the plain (non-reply) layout on right-aligned rows.
     */
    public ImageView statusIcon;

    private TextView statusText;

    /**
     * leftAlign decides the side for the holder's whole life, so the bubble and text colors set
     * here are never changed again by bind.
     */
    public AttachmentViewHolder(View view, boolean leftAlign, MessageActionListener listener) {
        super(view, leftAlign);
        this.listener = listener;
        bubbleLayout = view.findViewById(ViewIds.attachmentBubble);
        textLayout = view.findViewById(ViewIds.attachmentTextLayout);
        messageText = view.findViewById(ViewIds.attachmentMessageText);
        attachmentLayout = view.findViewById(ViewIds.attachmentContentLayout);
        fileIcon = view.findViewById(ViewIds.attachmentFileIcon);
        fileNameText = view.findViewById(ViewIds.attachmentFileName);
        fileNameText.setTypeface(UiUtil.getMediumTypeface());
        fileSizeText = view.findViewById(ViewIds.attachmentFileSize);
        fileSizeText.setTypeface(UiUtil.getRegularTypeface());
        downloadLayout = view.findViewById(ViewIds.attachmentDownloadLayout);
        openLayout = view.findViewById(ViewIds.attachmentOpenLayout);
        actionIcon = view.findViewById(ViewIds.attachmentActionIcon);
        progressView = view.findViewById(ViewIds.attachmentProgress);
        attachmentContainer = view.findViewById(ViewIds.attachmentContainer);
        extensionText = view.findViewById(ViewIds.attachmentExtension);
        extensionText.setTypeface(UiUtil.getRegularTypeface());
        iconBackground = view.findViewById(ViewIds.attachmentIconBackground);
        captionText = view.findViewById(ViewIds.attachmentCaption);
        captionText.setTypeface(UiUtil.getRegularTypeface());
        captionText.setTextColor(ThemeUtil.getThemeColor(captionText.getContext(), android.R.attr.textColorPrimary));
        previewIcon = view.findViewById(ViewIds.attachmentPreviewIcon);
        statusIcon = view.findViewById(ViewIds.attachmentStatusIcon);
        statusText = view.findViewById(ViewIds.attachmentStatusText);
        statusText.setTypeface(UiUtil.getRegularTypeface());
        // Left-aligned rows hide the preview status icon up front; the reply branch of bind only
        // makes it visible on the right side.
        if (leftAlign) {
            applyBubbleBackground(bubbleLayout, ColorIds.leftBubbleBackground);
            captionText.setBackgroundColor(ThemeUtil.getThemeColor(captionText.getContext(), ColorIds.leftBubbleBackground));
            messageText.setTextColor(ThemeUtil.getThemeColor(messageText.getContext(), ColorIds.leftMessageText));
            previewIcon.setVisibility(View.GONE);
        } else {
            applyBubbleBackground(bubbleLayout, ColorIds.rightBubbleBackground);
            messageText.setTextColor(ThemeUtil.getThemeColor(messageText.getContext(), ColorIds.rightMessageText));
        }
        // Registered once here rather than in bind; it reads the message and chat fields when
        // tapped, so it always acts on the most recently bound message.
        downloadLayout.setOnClickListener((View v) -> {
            onAttachmentClick(listener, v);
        });
        setupMessageTextView(captionText);
    }

    /**
     * Takes the text after the last dot, but only when a dot exists and is not the first
     * character: "report.pdf" gives "pdf", while ".bashrc" has no extension and "archive." gives
     * an empty string, so both fall back to the default extension string. A null name throws
     * inside the try, is logged, and also ends in the default.
     */
    private String getFileExtension(Context context, String name) {
        String extension = null;
        try {
            if (name.lastIndexOf(".") != -1 && name.lastIndexOf(".") != 0) {
                extension = name.substring(name.lastIndexOf(".") + 1);
            }
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        if (TextUtils.isEmpty(extension)) {
            extension = context.getString(StringIds.defaultFileExtension);
        }
        return extension;
    }

    /**
     * Builds the download endpoint from the base URL, the screen name and the chat's visitor id,
     * then appends the media URL, size and URL-encoded file name as query parameters. Only the
     * file name goes through URLEncoder. If any step throws, the error is logged and the string
     * built so far is returned, e.g. with url and file_size but no file_name if encoding fails, or
     * "" if the first step fails.
     */
    private String buildDownloadUrl(SalesIQChat chat, ChatAttachment.MessageMedia media) {
        String url = "";
        try {
            url = ApiUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid());
            url += "?url=" + media.getUrl() + "&file_size=" + media.getSize();
            url += "&file_name=" + URLEncoder.encode(media.getFileName(), "UTF-8");
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return url;
    }

    /**
     * Callback for handleAttachmentAction: always keeps the returned item as the current message,
     * but rebinds only when status is true; EmptyResponse.INSTANCE is returned because the
     * callback type requires a result.
     */
    private EmptyResponse onDownloadResult(Boolean status, ChatAttachment chatItem) {
        this.message = chatItem;
        if (status) {
            bind(chat, chatItem);
        }
        return EmptyResponse.INSTANCE;
    }

    /**
     * The current message, action icon and listener go to handleAttachmentAction in the base
     * class; its result flows back through onDownloadResult.
     */
    private void onAttachmentClick(MessageActionListener listener, View v) {
        handleAttachmentAction(chat, message, actionIcon, listener, (Boolean status, ChatAttachment chatItem) -> onDownloadResult(status, chatItem));
    }

    private void onFileOpenClick(File file, View v) {
        if (listener != null) {
            listener.openFile(file);
        }
    }

    /**
     * The local file name is derived from the media's file name and the message id parsed as a
     * long. After queueing, the rebind finds isDownloading true for this message id and switches
     * to the cancel icon, the indeterminate spinner and a cleared container click.
     */
    private void startDownload(ChatAttachment chatItem, String url, ChatAttachment.MessageMedia media, SalesIQChat chat, View v) {
        FileDownloadManager.getInstance().download(chatItem.getChatId(), chatItem.getMessageId(), url, FileNameUtil.INSTANCE.getFileName(media.getFileName(), LiveChatUtil.getLong(chatItem.getMessageId())), media.getSize());
        actionIcon.setImageResource(DrawableIds.cancelIcon);
        bind(chat, chatItem);
    }

    /**
     * Only the icon, status and spinner are changed here; the caller sets download and open layout
     * visibility beforehand.
     */
    private void showFailureState() {
        statusIcon.setVisibility(View.GONE);
        actionIcon.setImageResource(DrawableIds.retryIcon);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Ignores updates unless the bound message is uploading or downloading under this key, the key
     * equals the bound message id, the holder is still attached to a position, and progress is not
     * negative. The id check matters because a recycled holder may already show a different
     * message when an old transfer reports progress.
     */
    public void updateUploadProgress(String key, int progress) {
        if (((message.getStatus() == ChatAttachment.MessageOrder.Uploading || FileDownloadManager.getInstance().isDownloading(key)) && message.getMessageId().equals(key)) && getAdapterPosition() != RecyclerView.NO_POSITION && progress > -1) {
            // Switch from the indeterminate spinner to real progress
            if(progressView.isIndeterminate()) {
                progressView.stopAnimation();
                progressView.setIndeterminate(false);
            }
            progressView.setProgress(progress);
        }
    }

    /**
     * The caption is hidden first and re-shown only in the reply branch, so a caption left over
     * from a previous reply message never appears on a plain one. When media is null, everything
     * after that is skipped.
     */
    @Override
    public void bind(SalesIQChat chat, ChatAttachment message) {
        super.bind(chat, message);
        bubbleLayout.setMaxWidth(getMaxBubbleWidth());
        this.message = message;
        this.chat = chat;
        captionText.setVisibility(View.GONE);
        ChatAttachment.MessageMedia media = message.getMedia();
        if (media != null) {
            fileNameText.setText(media.getFileName());
            // The size is converted to a String because getDisplayFileSize takes text.
            fileSizeText.setText(LiveChatUtil.getDisplayFileSize(bubbleLayout.getContext(), media.getSize() + ""));
            extensionText.setText(getFileExtension(extensionText.getContext(), media.getFileName()));
            String messageBody = message.getMessage();
            // Reply messages show the file card with the reply text in the caption view above it,
            // and the message body goes to statusText instead of messageText.
            if (message.getReplyInfo() != null) {
                textLayout.setVisibility(View.GONE);
                attachmentLayout.setVisibility(View.VISIBLE);
                // 10 dp on all four sides here, unlike the plain layout, which uses no bottom
                // padding.
                attachmentContainer.setPadding(UiUtil.dpToPx(10f), UiUtil.dpToPx(10f), UiUtil.dpToPx(10f), UiUtil.dpToPx(10f));
                captionText.setVisibility(View.VISIBLE);
                MessageUiUtil.setReplyText(captionText, message.getReplyInfo(), leftAlign);
                statusText.setText(messageBody);
                if (leftAlign) {
                    progressView.setColor(ThemeUtil.getThemeColor(progressView.getContext(), ColorIds.leftReplyAccent));
                    fileIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(fileIcon.getContext(), DrawableIds.fileIcon, ThemeUtil.getThemeColor(fileIcon.getContext(), ColorIds.leftReplyAccent)));
                    openLayout.setBackground(ThemeUtil.createShapeDrawable(GradientDrawable.OVAL, ThemeUtil.getThemeColor(openLayout.getContext(), ColorIds.leftReplyActionBackground)));
                    actionIcon.setColorFilter(ThemeUtil.getThemeColor(actionIcon.getContext(), ColorIds.leftReplyAccent));
                    iconBackground.setBackground(ThemeUtil.createShapeDrawable(GradientDrawable.OVAL, ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.leftReplyIconBackground)));
                    extensionText.setTextColor(ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.leftReplyExtensionText));
                    statusText.setTextColor(ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.leftMessageText));
                    downloadLayout.setBackground(ThemeUtil.createShapeDrawable(GradientDrawable.OVAL, ThemeUtil.getThemeColor(downloadLayout.getContext(), ColorIds.leftReplyActionBackground)));
                    captionText.setTextColor(ThemeUtil.getThemeColor(captionText.getContext(), android.R.attr.textColorPrimary));
                    fileSizeText.setTextColor(ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.leftReplyFileSizeText));
                    fileNameText.setTextColor(ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.leftReplyFileNameText));
                } else {
                    progressView.setColor(ThemeUtil.getThemeColor(progressView.getContext(), ColorIds.rightReplyAccent));
                    fileIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(fileIcon.getContext(), DrawableIds.fileIcon, ThemeUtil.getThemeColor(fileIcon.getContext(), ColorIds.rightReplyAccent)));
                    openLayout.setBackground(ThemeUtil.createShapeDrawable(GradientDrawable.OVAL, ThemeUtil.getThemeColor(openLayout.getContext(), ColorIds.rightReplyActionBackground)));
                    actionIcon.setColorFilter(ThemeUtil.getThemeColor(actionIcon.getContext(), ColorIds.rightReplyAccent));
                    iconBackground.setBackground(ThemeUtil.createShapeDrawable(GradientDrawable.OVAL, ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.rightReplyIconBackground)));
                    extensionText.setTextColor(ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.rightReplyExtensionText));
                    statusText.setTextColor(ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.rightMessageText));
                    downloadLayout.setBackground(ThemeUtil.createShapeDrawable(GradientDrawable.OVAL, ThemeUtil.getThemeColor(downloadLayout.getContext(), ColorIds.rightReplyActionBackground)));
                    captionText.setTextColor(ThemeUtil.getThemeColor(captionText.getContext(), ColorIds.rightCaptionText));
                    fileSizeText.setTextColor(ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.rightReplyFileSizeText));
                    fileNameText.setTextColor(ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.rightReplyFileNameText));
                    // Only the right side shows this status icon, built from the message status
                    // and its read flag, where a null read flag counts as unread.
                    previewIcon.setVisibility(View.VISIBLE);
                    setMessageStatusIcon(previewIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                }
                // Round only the top corners of the container
                float cornerRadius = UiUtil.dpToPx(10);
                float outerRadii[] = new float[8];
                outerRadii[0] = cornerRadius;
                outerRadii[1] = cornerRadius;
                outerRadii[2] = cornerRadius;
                outerRadii[3] = cornerRadius;
                outerRadii[4] = 0;
                outerRadii[5] = 0;
                outerRadii[6] = 0;
                outerRadii[7] = 0;
                // The container color is the same for both sides; only the corner shape set above
                // differs from the plain layout.
                ViewUtil.setRoundedBackground(attachmentContainer, outerRadii, null, ThemeUtil.getThemeColor(bubbleLayout.getContext(), ColorIds.replyContainerBackground));
            } else {
                captionText.setVisibility(View.GONE);
                attachmentLayout.setVisibility(View.GONE);
                textLayout.setVisibility(View.VISIBLE);
                if (leftAlign) {
                    progressView.setColor(ThemeUtil.getThemeColor(progressView.getContext(), ColorIds.leftAttachmentAccent));
                    fileIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(fileIcon.getContext(), DrawableIds.fileIcon, ThemeUtil.getThemeColor(fileIcon.getContext(), ColorIds.leftAttachmentAccent)));
                    openLayout.setBackground(ThemeUtil.createShapeDrawable(GradientDrawable.OVAL, ThemeUtil.getThemeColor(openLayout.getContext(), ColorIds.leftAttachmentActionBackground)));
                    actionIcon.setColorFilter(ThemeUtil.getThemeColor(actionIcon.getContext(), ColorIds.leftAttachmentAccent));
                    iconBackground.setBackground(ThemeUtil.createShapeDrawable(GradientDrawable.OVAL, ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.leftAttachmentIconBackground)));
                    extensionText.setTextColor(ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.leftAttachmentExtensionText));
                    downloadLayout.setBackground(ThemeUtil.createShapeDrawable(GradientDrawable.OVAL, ThemeUtil.getThemeColor(downloadLayout.getContext(), ColorIds.leftAttachmentActionBackground)));
                    fileSizeText.setTextColor(ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.leftAttachmentFileSizeText));
                    fileNameText.setTextColor(ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.leftAttachmentFileNameText));
                    textLayout.setBackgroundColor(ThemeUtil.getThemeColor(textLayout.getContext(), ColorIds.leftBubbleBackground));
                    attachmentContainer.setBackgroundColor(ThemeUtil.getThemeColor(attachmentContainer.getContext(), ColorIds.leftBubbleBackground));
                } else {
                    progressView.setColor(ThemeUtil.getThemeColor(progressView.getContext(), ColorIds.rightAttachmentAccent));
                    fileIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(fileIcon.getContext(), DrawableIds.fileIcon, ThemeUtil.getThemeColor(fileIcon.getContext(), ColorIds.rightAttachmentAccent)));
                    openLayout.setBackground(ThemeUtil.createShapeDrawable(GradientDrawable.OVAL, ThemeUtil.getThemeColor(openLayout.getContext(), ColorIds.rightAttachmentActionBackground)));
                    actionIcon.setColorFilter(ThemeUtil.getThemeColor(actionIcon.getContext(), ColorIds.rightAttachmentAccent));
                    iconBackground.setBackground(ThemeUtil.createShapeDrawable(GradientDrawable.OVAL, ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.rightAttachmentIconBackground)));
                    extensionText.setTextColor(ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.rightAttachmentExtensionText));
                    downloadLayout.setBackground(ThemeUtil.createShapeDrawable(GradientDrawable.OVAL, ThemeUtil.getThemeColor(downloadLayout.getContext(), ColorIds.rightAttachmentActionBackground)));
                    fileSizeText.setTextColor(ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.rightAttachmentFileSizeText));
                    fileNameText.setTextColor(ThemeUtil.getThemeColor(fileNameText.getContext(), ColorIds.rightAttachmentFileNameText));
                    textLayout.setBackgroundColor(ThemeUtil.getThemeColor(textLayout.getContext(), ColorIds.rightBubbleBackground));
                    attachmentContainer.setBackgroundColor(ThemeUtil.getThemeColor(attachmentContainer.getContext(), ColorIds.rightBubbleBackground));
                }
                attachmentContainer.setPadding(UiUtil.dpToPx(10f), UiUtil.dpToPx(10f), UiUtil.dpToPx(10f), 0);
                messageText.setText(messageBody);
                // Right-aligned plain rows swap the preview icon for statusIcon, so only one
                // status indicator is visible at a time.
                if (!leftAlign) {
                    previewIcon.setVisibility(View.GONE);
                    statusIcon.setVisibility(View.VISIBLE);
                    setMessageStatusIcon(statusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                }
            }
            // For a sent message the action depends on the local copy: it needs a recorded file
            // path, the file must exist on disk, and the downloaded size must be at least the
            // media size, otherwise the download path is taken.
            if (message.getStatus() == ChatAttachment.MessageOrder.Sent) {
                File file = null;
                if (message.getLocalMedia() != null && message.getLocalMedia().getFilePath() != null) {
                    file = new File(message.getLocalMedia().getFilePath());
                }
                // A fully downloaded local copy can be opened directly
                if (file != null && file.exists() && message.getLocalMedia().getDownloadedSize() >= media.getSize()) {
                    downloadLayout.setVisibility(View.GONE);
                    openLayout.setVisibility(View.VISIBLE);
                    actionIcon.setImageDrawable(actionIcon.getContext().getResources().getDrawable(DrawableIds.openFileIcon));
                    // A separate local is needed because file is reassigned above, and the lambda
                    // can only capture an effectively final variable.
                    File localFile = file;
                    attachmentContainer.setOnClickListener((View v) -> onFileOpenClick(localFile, v));
                } else {
                    // The URL is built before checking the download state, but only the
                    // start-download click in the idle branch uses it.
                    String url = buildDownloadUrl(chat, media);
                    downloadLayout.setVisibility(View.VISIBLE);
                    openLayout.setVisibility(View.GONE);
                    // While a download for this message id is running, the spinner stays
                    // indeterminate until updateUploadProgress delivers a real value, and the
                    // container click is removed so a second tap cannot queue the same file again.
                    if (FileDownloadManager.getInstance().isDownloading(message.getMessageId())) {
                        actionIcon.setImageResource(DrawableIds.cancelIcon);
                        progressView.setVisibility(View.VISIBLE);
                        if(!progressView.isIndeterminate()) {
                            progressView.setIndeterminate(true);
                        }
                        attachmentContainer.setOnClickListener(null);
                    } else {
                        actionIcon.setImageResource(DrawableIds.downloadIcon);
                        progressView.setVisibility(View.GONE);
                        // Captures this bind's message, URL, media and chat, so the tap starts a
                        // download for the message shown at bind time.
                        attachmentContainer.setOnClickListener((View v) -> startDownload(message, url, media, chat, v));
                    }
                }
            } else if (message.getStatus() == ChatAttachment.MessageOrder.Sending || message.getStatus() == ChatAttachment.MessageOrder.Uploading || message.getStatus() == ChatAttachment.MessageOrder.Failure) {
                downloadLayout.setVisibility(View.VISIBLE);
                openLayout.setVisibility(View.GONE);
                // A tap on the body must not act on the file a previous bind showed.
                attachmentContainer.setOnClickListener(null);
                if (message.getStatus() == ChatAttachment.MessageOrder.Failure) {
                    showFailureState();
                } else {
                    // Sending and uploading show the cancel icon with an indeterminate spinner,
                    // which updateUploadProgress switches to determinate once uploading progress
                    // arrives.
                    actionIcon.setImageResource(DrawableIds.cancelIcon);
                    progressView.setVisibility(View.VISIBLE);
                    openLayout.setVisibility(View.GONE);
                    if(!progressView.isIndeterminate()) {
                        progressView.setIndeterminate(true);
                    }
                }
            }
        }
    }

}
