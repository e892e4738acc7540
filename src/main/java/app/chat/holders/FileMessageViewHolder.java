/*
 * Binds a chat message that carries a file attachment into a list row, and drives that row's
 * upload, download and audio-style playback controls. bind picks the caption layout (file name
 * only) or the tagged layout (file name plus message text), applies the sender or receiver
 * colours, and then chooses one of four states: transfer in progress or failed, downloaded and
 * playable, downloading, or downloadable. The URL built by buildDownloadUrl serves as the key
 * shared with MediaPlaybackUtil and ProgressTracker, so playback position and the active item
 * persist across rebinds and recycled holders. Click handlers call back into startDownload,
 * onFileClicked and the base class's performDownload, and each of these ends in another bind.
 */
package app.chat.holders;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import model.ChatAttachment;

import com.zoho.livechat.android.ColorIds;
import com.zoho.livechat.android.DrawableIds;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.ui.MessageTextBinder;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout;
import com.zoho.livechat.android.utils.LiveChatUtil;

import common.EmptyResponse;

import api.ApiUrls;

import countrycodes.FileDownloadManager;
import countrycodes.FileNameUtil;
import countrycodes.MediaPlaybackUtil;
import countrycodes.ProgressTracker;
import countrycodes.ThemeUtil;

import java.io.File;
import java.net.URLEncoder;

import listeners.MessageActionListener;

import ui.UiUtil;

import viewutils.ViewUtil;

/**
 * Holder for one file-message row; the chat and message fields hold whatever bind received last,
 * and every callback reads them from there.
 */
public class FileMessageViewHolder extends BaseMessageViewHolder {

    /**
     * Public so that outside code can reach it; for received messages without text, bind feeds it
     * the message status.
     */
    public ImageView failureIcon;
    private MobilistenFlexboxLayout tagLayout;
    private ConstraintLayout rootLayout, captionLayout;
    private RelativeLayout actionLayout, downloadLayout, openLayout;
    private TextView messageText, sizeText, fileNameText, captionText;
    private ImageView fileIcon, actionIcon;
    private CircularProgressView progressView;
    private LinearLayout borderLayout, containerLayout;
    private SeekBar seekBar;
    /**
     * Set on each bind and read by the download click handler, so a click always acts on the
     * currently bound chat.
     */
    private SalesIQChat chat;
    /**
     * The attachment last bound. The progress callbacks compare its id with theirs to ignore
     * updates meant for a message this recycled holder no longer shows.
     */
    private ChatAttachment message;
    public ImageView statusIcon;
    /**
     * Kept in a field because the playable state clears the download layout's handler, and bind
     * has to reattach this same instance.
     */
    private View.OnClickListener downloadClickListener;

    /**
     * Looks up every child view once and fixes the container to the base class's maximum width, so
     * all file bubbles share one width whatever their content.
     */
    public FileMessageViewHolder(View view, boolean isSender, MessageActionListener messageActionListener) {
        super(view, isSender);
        this.isSender = isSender;
        containerLayout = view.findViewById(ViewIds.fileContainer);
        ConstraintLayout.LayoutParams containerParams = (ConstraintLayout.LayoutParams) containerLayout.getLayoutParams();
        containerParams.width = getMaxWidth();
        containerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        containerLayout.setLayoutParams(containerParams);
        borderLayout = view.findViewById(ViewIds.fileBorderLayout);
        rootLayout = view.findViewById(ViewIds.fileRootLayout);
        fileIcon = view.findViewById(ViewIds.fileIcon);
        actionLayout = view.findViewById(ViewIds.fileActionLayout);
        downloadLayout = view.findViewById(ViewIds.fileDownloadLayout);
        openLayout = view.findViewById(ViewIds.fileOpenLayout);
        progressView = view.findViewById(ViewIds.fileProgressView);
        actionIcon = view.findViewById(ViewIds.fileActionIcon);
        seekBar = view.findViewById(ViewIds.fileSeekBar);
        sizeText = view.findViewById(ViewIds.fileSizeText);
        sizeText.setTypeface(UiUtil.getRegularTypeface());
        captionLayout = view.findViewById(ViewIds.fileCaptionLayout);
        tagLayout = view.findViewById(ViewIds.fileTagLayout);
        captionText = view.findViewById(ViewIds.fileCaptionText);
        captionText.setTypeface(UiUtil.getMediumTypeface());
        fileNameText = view.findViewById(ViewIds.fileNameText);
        fileNameText.setTypeface(UiUtil.getMediumTypeface());
        failureIcon = view.findViewById(ViewIds.fileFailureIcon);
        statusIcon = view.findViewById(ViewIds.fileStatusIcon);
        messageText = view.findViewById(ViewIds.fileMessageText);
        
        downloadClickListener = v -> onDownloadClicked(messageActionListener,v);
        downloadLayout.setOnClickListener(downloadClickListener);
    }

    /**
     * Maps the two flags to one of four accent colours. For example, a received message with text
     * gives receiverCaptionedAccent.
     */
    private static int getColorResource(boolean isSender, boolean hasMessage) {
        return isSender
                ? (hasMessage ? ColorIds.senderCaptionedAccent : ColorIds.senderAccent)
                : (hasMessage ? ColorIds.receiverCaptionedAccent : ColorIds.receiverAccent);
    }

    /**
     * Treats the input as milliseconds and returns minutes:seconds with the seconds zero-padded.
     * For example, "65000" gives 65 s, which becomes "1:05", and "600000" gives "10:00". A null
     * input returns null, and a non-numeric string throws NumberFormatException from Long.valueOf.
     */
    private static String formatDuration(String totalDuration) {
        String finalDurationString = null;
        if (totalDuration != null) {
            Long finalDuration = Long.valueOf(totalDuration) / 1000;
            finalDurationString = finalDuration / 60 + ":" + (finalDuration % 60 < 10 ? "0" : "") + finalDuration % 60;
        }
        return finalDurationString;
    }

    /**
     * Both icon variants use the accent from getColorResource. Only the base drawable differs: the
     * active one here and the idle one in getIdleIconDrawable.
     */
    private Drawable getActiveIconDrawable(boolean isSender, boolean hasMessage) {
        // The drawable is recoloured for the context of openLayout, which holds the file icon both
        // variants are shown in.
        return LiveChatUtil.changeDrawableColor(openLayout.getContext(), DrawableIds.mediaActiveIcon, ThemeUtil.getColor(openLayout.getContext(), getColorResource(isSender, hasMessage)));
    }

    private Drawable getIdleIconDrawable(boolean isSender, boolean hasMessage) {
        return LiveChatUtil.changeDrawableColor(openLayout.getContext(), DrawableIds.mediaIdleIcon, ThemeUtil.getColor(openLayout.getContext(), getColorResource(isSender, hasMessage)));
    }

    /**
     * Builds the download endpoint from the base URL, the screen name and the visitor id, then
     * appends the media URL, the size and the URL-encoded file name. Only the file name is
     * encoded. Any exception is logged, and the string built up to that point is returned, so the
     * result may be empty or partial.
     */
    private String buildDownloadUrl(SalesIQChat chat, ChatAttachment.MessageMedia media) {
        String finalUrl = "";
        try {
            String baseUrl = ApiUrls.getBaseUrl();
            finalUrl += baseUrl + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid());
            finalUrl += "?url=" + media.getUrl() + "&file_size=" + media.getSize();
            finalUrl += "&file_name=" + URLEncoder.encode(media.getFileName(), "UTF-8");
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return finalUrl;
    }

    /**
     * Callback for performDownload. A true result rebinds this holder with the updated message,
     * while false leaves the row as it is. It always returns the shared empty response.
     */
    private EmptyResponse onDownloadResult(Boolean result, ChatAttachment newMessage) {
        if (result) {
            bind(chat, newMessage);
        }
        return EmptyResponse.INSTANCE;
    }

    /**
     * Passes the message and chat bound at click time, not at construction time, so a recycled
     * holder downloads the message it currently shows.
     */
    private void onDownloadClicked(MessageActionListener messageActionListener, View v) {
        performDownload(chat, message, actionIcon, messageActionListener, this::onDownloadResult);
    }

    /**
     * Listener body registered per key in bind. The idle flag picks the idle or active icon, and a
     * progress of zero shows the file's status text instead of a time.
     */
    private void updatePlaybackProgress(ChatAttachment message, int progress, boolean idle) {
        ChatActivity chatActivity = (ChatActivity) itemView.getContext();
        // The listener can fire after the activity has gone, after this holder has left the list
        // or after it was bound to another message, so updates are applied only while both are
        // still live and the holder still shows this message.
        if (chatActivity != null && LiveChatUtil.isActivityLive(chatActivity) && getAdapterPosition() != RecyclerView.NO_POSITION && message.getMessageId().equals(this.message.getMessageId())) {
            seekBar.setProgress(progress);
            if (progress != 0) {
                sizeText.setText(formatDuration(progress + ""));
            } else {
                sizeText.setText(message.getLocalMedia().getStatusText());
            }
            fileIcon.setImageDrawable(idle ? getIdleIconDrawable(isSender, message.getMessage() != null) : getActiveIconDrawable(isSender, message.getMessage() != null));
        }
    }

    /**
     * Toggles playback for this row. If a different key is active, that key's listener gets one
     * last update with idle=true so its row switches to the idle icon, and its progress is written
     * back unchanged. The icon then flips: an active key gets the idle icon and the source is set
     * with -1, while an inactive one gets the active icon and starts from the seek bar's current
     * position.
     */
    private void onFileClicked(String currentKey, ChatAttachment message, File file, View v) {
        String key = MediaPlaybackUtil.getActiveKey();
        if (key != null && !key.equals(currentKey)) {
            ProgressTracker.ProgressListener listener = ProgressTracker.getListener(key);
            if (listener != null) {
                listener.update(ProgressTracker.getProgress(key), true);
                ProgressTracker.setProgress(key, ProgressTracker.getProgress(key));
            }
        }
        boolean activeKey = MediaPlaybackUtil.isActive(currentKey);
        fileIcon.setImageDrawable(activeKey ? getIdleIconDrawable(isSender, message.getMessage() != null) : getActiveIconDrawable(isSender, message.getMessage() != null));
        MediaPlaybackUtil.setSource(currentKey, Uri.fromFile(file), activeKey ? -1 : seekBar.getProgress());
    }

    /**
     * The transfer is enqueued before the rebind so that bind sees isDownloading for this
     * message id and keeps the progress state instead of offering the download again. The local
     * file name is built from the media file name and the message id as a long.
     */
    private void startDownload(ChatAttachment message, String currentKey, SalesIQChat chat, View v) {
        // The local file name combines the media file name with the message id, so two messages
        // with the same file name do not share a file.
        FileDownloadManager.getInstance().download(message.getChatId(), message.getMessageId(), currentKey,
                FileNameUtil.INSTANCE.getFileName(message.getMedia().getFileName(), LiveChatUtil.getLong(message.getMessageId())),
                message.getMedia().getSize());
        // These visibility and icon changes show the transfer at once; the bind that follows may
        // repaint the icon in the accent colour.
        openLayout.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        actionIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(actionIcon.getContext(), DrawableIds.transferProgressIcon, Color.WHITE));
        progressView.setVisibility(View.VISIBLE);

        bind(chat, message);
    }

    /**
     * Used for the Failure status. It hides both status icons and the open layout, and shows the
     * download layout with the failed-transfer icon and no progress ring.
     */
    private void resetToDownloadable() {
        statusIcon.setVisibility(View.GONE);
        failureIcon.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        openLayout.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        actionIcon.setImageResource(DrawableIds.transferFailedIcon);
    }

    // Consuming the touch events keeps the user from dragging the seek bar.
    private void setSeekEnabled(boolean enabled) {
        // Returning false lets the seek bar handle the touch itself, so dragging works again.
        if (enabled) {
            seekBar.setOnTouchListener((v, event) -> false);
        } else {
            seekBar.setOnTouchListener((v, event) -> true);
        }
    }

    /**
     * Called from outside with upload or download progress. It acts only while the bound message
     * is uploading or being downloaded, the ids match, and the holder is still in the list.
     * Negative values such as -1 are ignored. The first valid value stops the indeterminate
     * animation, so a call with 40 switches the ring to determinate and shows 40, and later calls
     * only update the value.
     */
    public void updateUploadProgress(String messageId, int uploadProgress) {
        if(message.getStatus() == ChatAttachment.MessageOrder.Uploading || FileDownloadManager.getInstance().isDownloading(messageId)) {
            if(message.getMessageId().equals(messageId)) {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    if (uploadProgress > -1) {
                        if (progressView.isIndeterminate()) {
                            progressView.stopAnimation();
                            progressView.setIndeterminate(false);
                        }
                        progressView.setProgress(uploadProgress);
                    }
                }
            }
        }
    }

    @Override
    public void bind(SalesIQChat chat, ChatAttachment attachment) {
        // The base bind runs first; the fields are updated before any listener created below
        // captures them.
        super.bind(chat, attachment);
        this.message = attachment;
        this.chat = chat;
        messageText.setVisibility(View.GONE);
        // The open state below drops the download handler, so every bind puts it back.
        downloadLayout.setOnClickListener(downloadClickListener);
        
        // A message without media leaves the whole view as the previous bind set it, apart from
        // the hidden message text.
        if (attachment.getMedia() != null) {
            if(isSender) {
                statusIcon.setVisibility(View.GONE);
                fileNameText.setTextColor(ThemeUtil.getColor(progressView.getContext(), ColorIds.senderFileNameText));
            } else {
                fileNameText.setTextColor(ThemeUtil.getColor(progressView.getContext(), ColorIds.receiverFileNameText));
                statusIcon.setVisibility(View.VISIBLE);
                setStatusIcon(statusIcon, attachment.getStatus(), Boolean.TRUE.equals(attachment.getRecalled()));
            }
            // Holders are recycled, so the seek bar is reset before any saved progress for this
            // key is restored.
            seekBar.setProgress(0);
            // This URL is the message's key in MediaPlaybackUtil and ProgressTracker, so two binds
            // of the same message and chat give the same key and share playback state.
            String currentKey = buildDownloadUrl(chat, attachment.getMedia());
            String fileName = attachment.getMedia().getFileName();
            // With message text, the file name goes in fileNameText above the text, and the tag
            // layout replaces the caption layout. Without text, the file name goes in the caption
            // layout instead.
            if (attachment.getMessage() != null) {
                captionLayout.setVisibility(View.GONE);
                tagLayout.setVisibility(View.VISIBLE);
                // All four sides are padded because the bubble ends in the message text. The
                // captionless branch drops the bottom padding and lets the caption layout close
                // the bubble.
                borderLayout.setPadding(UiUtil.dpToPx(10.0F), UiUtil.dpToPx(10.0F), UiUtil.dpToPx(10.0F), UiUtil.dpToPx(10.0F));
                messageText.setVisibility(View.VISIBLE);
                MessageTextBinder.bindText(messageText, attachment.getMessage(), isSender);
                fileNameText.setText(fileName);
                if (isSender) {
                    progressView.setColor(ThemeUtil.getColor(progressView.getContext(), ColorIds.senderCaptionedAccent));
                    actionIcon.setColorFilter(ThemeUtil.getColor(progressView.getContext(), ColorIds.senderCaptionedAccent));
                    rootLayout.setBackgroundResource(DrawableIds.fileBubbleBackground);
                    rootLayout.setBackgroundColor(ThemeUtil.getColor(rootLayout.getContext(), ColorIds.senderBubbleBackground));
                    seekBar.getProgressDrawable().setColorFilter(ThemeUtil.getColor(seekBar.getContext(), ColorIds.senderCaptionedSeekProgress), PorterDuff.Mode.SRC_IN);
                    actionLayout.setBackground(ThemeUtil.getBorderDrawable(1, ThemeUtil.getColor(actionLayout.getContext(), ColorIds.senderCaptionedActionBorder)));
                    messageText.setTextColor(ThemeUtil.getColor(messageText.getContext(), android.R.attr.textColorPrimary));
                    sizeText.setTextColor(ThemeUtil.getColor(sizeText.getContext(), ColorIds.senderCaptionedSizeText));
                    seekBar.getThumb().setTint(ThemeUtil.getColor(seekBar.getContext(), ColorIds.senderCaptionedSeekThumb));
                } else {
                    progressView.setColor(ThemeUtil.getColor(progressView.getContext(), ColorIds.receiverCaptionedAccent));
                    actionIcon.setColorFilter(ThemeUtil.getColor(progressView.getContext(), ColorIds.receiverCaptionedAccent));
                    rootLayout.setBackgroundResource(DrawableIds.fileBubbleBackground);
                    rootLayout.setBackgroundColor(ThemeUtil.getColor(rootLayout.getContext(), ColorIds.receiverBubbleBackground));
                    seekBar.getProgressDrawable().setColorFilter(ThemeUtil.getColor(seekBar.getContext(), ColorIds.receiverCaptionedSeekProgress), PorterDuff.Mode.SRC_IN);
                    actionLayout.setBackground(ThemeUtil.getBorderDrawable(1, ThemeUtil.getColor(actionLayout.getContext(), ColorIds.receiverCaptionedActionBorder)));
                    messageText.setTextColor(ThemeUtil.getColor(messageText.getContext(), ColorIds.receiverMessageText));
                    sizeText.setTextColor(ThemeUtil.getColor(sizeText.getContext(), ColorIds.receiverCaptionedSizeText));
                    seekBar.getThumb().setTint(ThemeUtil.getColor(seekBar.getContext(), ColorIds.receiverCaptionedSeekThumb));
                }

                // Duplicates the status icon update already made above for receivers; both run
                // with the same arguments.
                if (!isSender) {
                    statusIcon.setVisibility(View.VISIBLE);
                    setStatusIcon(statusIcon, attachment.getStatus(), Boolean.TRUE.equals(attachment.getRecalled()));
                }
                // Eight radius values are passed; only the first four are 10 dp, and the rest are
                // zero.
                float[] radii = new float[8];
                radii[0] = UiUtil.dpToPx(10.0F);
                radii[1] = UiUtil.dpToPx(10.0F);
                radii[2] = UiUtil.dpToPx(10.0F);
                radii[3] = UiUtil.dpToPx(10.0F);
                for (int i = 4; i < 8; i++) {
                    radii[i] = 0f;
                }
                ViewUtil.setRoundedBackground(borderLayout, radii, null, ThemeUtil.getColor(borderLayout.getContext(), ColorIds.captionedBorderBackground));
            } else {
                messageText.setVisibility(View.GONE);
                captionLayout.setVisibility(View.VISIBLE);
                tagLayout.setVisibility(View.GONE);
                borderLayout.setPadding(UiUtil.dpToPx(10.0F), UiUtil.dpToPx(10.0F), UiUtil.dpToPx(10.0F), 0);
                captionText.setText(fileName);
                if (isSender) {
                    progressView.setColor(ThemeUtil.getColor(progressView.getContext(), ColorIds.senderAccent));
                    actionIcon.setColorFilter(ThemeUtil.getColor(progressView.getContext(), ColorIds.senderAccent));
                    rootLayout.setBackgroundResource(DrawableIds.fileBubbleBackground);
                    rootLayout.setBackgroundColor(ThemeUtil.getColor(rootLayout.getContext(), ColorIds.senderBubbleBackground));
                    seekBar.getProgressDrawable().setColorFilter(ThemeUtil.getColor(seekBar.getContext(), ColorIds.senderSeekProgress), PorterDuff.Mode.SRC_IN);
                    actionLayout.setBackground(ThemeUtil.getBorderDrawable(1, ThemeUtil.getColor(actionLayout.getContext(), ColorIds.senderActionBorder)));
                    captionLayout.setBackgroundColor(ThemeUtil.getColor(rootLayout.getContext(), ColorIds.senderBubbleBackground));
                    captionText.setTextColor(ThemeUtil.getColor(captionText.getContext(), ColorIds.senderFileNameText));
                    borderLayout.setBackgroundColor(ThemeUtil.getColor(borderLayout.getContext(), ColorIds.senderBubbleBackground));
                    sizeText.setTextColor(ThemeUtil.getColor(sizeText.getContext(), ColorIds.senderSizeText));
                    seekBar.getThumb().setTint(ThemeUtil.getColor(seekBar.getContext(), ColorIds.senderSeekThumb));
                } else {
                    progressView.setColor(ThemeUtil.getColor(progressView.getContext(), ColorIds.receiverAccent));
                    actionIcon.setColorFilter(ThemeUtil.getColor(progressView.getContext(), ColorIds.receiverAccent));
                    rootLayout.setBackgroundResource(DrawableIds.fileBubbleBackground);
                    rootLayout.setBackgroundColor(ThemeUtil.getColor(rootLayout.getContext(), ColorIds.receiverBubbleBackground));
                    seekBar.getProgressDrawable().setColorFilter(ThemeUtil.getColor(seekBar.getContext(), ColorIds.receiverSeekProgress), PorterDuff.Mode.SRC_IN);
                    actionLayout.setBackground(ThemeUtil.getBorderDrawable(1, ThemeUtil.getColor(actionLayout.getContext(), ColorIds.receiverActionBorder)));
                    borderLayout.setBackgroundColor(ThemeUtil.getBackgroundColor(borderLayout.getContext()));
                    captionLayout.setBackgroundColor(ThemeUtil.getColor(rootLayout.getContext(), ColorIds.receiverBubbleBackground));
                    captionText.setTextColor(ThemeUtil.getColor(captionText.getContext(), ColorIds.receiverFileNameText));
                    sizeText.setTextColor(ThemeUtil.getColor(sizeText.getContext(), ColorIds.receiverSizeText));
                    seekBar.getThumb().setTint(ThemeUtil.getColor(seekBar.getContext(), ColorIds.receiverSeekThumb));
                }
                // Captionless received messages also send their status to failureIcon, alongside
                // statusIcon.
                if (!isSender) {
                    failureIcon.setVisibility(View.VISIBLE);
                    setStatusIcon(failureIcon, attachment.getStatus(), Boolean.TRUE.equals(attachment.getRecalled()));
                }
            }
            // Messages that are not Sent and not recalled show transfer state. Of those statuses,
            // only Sending, Uploading and Failure change the view; any other status keeps the
            // layout and icons from the previous bind. Sent or recalled messages go to the
            // download-or-play logic below.
            if(attachment.getStatus() != ChatAttachment.MessageOrder.Sent && !Boolean.TRUE.equals(attachment.getRecalled())) {
                if (attachment.getStatus() == ChatAttachment.MessageOrder.Sending || attachment.getStatus() == ChatAttachment.MessageOrder.Uploading || attachment.getStatus() == ChatAttachment.MessageOrder.Failure) {
                    sizeText.setText(attachment.getLocalMedia().getStatusText());
                    // The seek bar stays locked while a file is still in transit or has failed,
                    // since there is nothing to play yet.
                    setSeekEnabled(false);
                    if (attachment.getStatus() == ChatAttachment.MessageOrder.Failure) {
                        resetToDownloadable();
                    } else {
                        downloadLayout.setVisibility(View.VISIBLE);
                        openLayout.setVisibility(View.GONE);
                        progressView.setVisibility(View.VISIBLE);
                        actionIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(actionIcon.getContext(), DrawableIds.transferProgressIcon, isSender ? ThemeUtil.getColor(actionIcon.getContext(), ColorIds.senderAccent) : ThemeUtil.getColor(actionIcon.getContext(), ColorIds.receiverAccent)));
                        // Starts indeterminate; updateUploadProgress switches it to determinate
                        // when the first real value arrives.
                        if (!progressView.isIndeterminate()) {
                            progressView.setIndeterminate(true);
                        }
                    }
                }
            } else {
                // The file counts as playable only if its local path exists on disk and the
                // downloaded size has reached the media size. For example, 4,000 of 5,000 bytes
                // still falls into the download branch below.
                File localFile = (attachment.getLocalMedia() != null && attachment.getLocalMedia().getFilePath() != null) ? new File(attachment.getLocalMedia().getFilePath()) : null;
                if (localFile != null && localFile.exists() && attachment.getMedia() != null && attachment.getLocalMedia().getDownloadedSize() >= attachment.getMedia().getSize()) {
                    downloadLayout.setVisibility(View.GONE);
                    openLayout.setVisibility(View.VISIBLE);
                    setSeekEnabled(true);
                    boolean activeKey = MediaPlaybackUtil.isActive(currentKey);
                    fileIcon.setImageDrawable(!activeKey ? getIdleIconDrawable(isSender, attachment.getMessage() != null) : getActiveIconDrawable(isSender, attachment.getMessage() != null));
                    // The maximum comes from the local media's total size parsed as an int; a
                    // value that does not parse throws NumberFormatException here.
                    seekBar.setMax(Integer.parseInt(LiveChatUtil.getString(attachment.getLocalMedia().getTotalSize())));
                    // Restores the position saved for this key, so scrolling a playing or seeked
                    // row back into view shows where it left off.
                    int progress = ProgressTracker.getProgress(currentKey);
                    seekBar.setProgress(0);
                    if (progress != 0) {
                        seekBar.setProgress(progress);
                        sizeText.setText(formatDuration(progress + ""));
                    } else {
                        sizeText.setText(attachment.getLocalMedia().getStatusText());
                    }
                    // The listener captures this attachment, not the field, so
                    // updatePlaybackProgress can tell whether the holder has since been rebound to
                    // another message.
                    ProgressTracker.setListener(currentKey, (position, idle) -> updatePlaybackProgress(attachment, position, idle));
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags are stored. Programmatic setProgress calls from the
                            // tracker listener must not write back into ProgressTracker or restart
                            // playback.
                            if (fromUser) {
                                ProgressTracker.setProgress(currentKey, progress);
                                sizeText.setText(progress != 0 ? formatDuration(progress + "") : attachment.getLocalMedia().getStatusText());
                               // If this file is the one playing, the source is set again at the
                               // dragged position; otherwise only the saved position changes and
                               // is used by the next play.
                               if (MediaPlaybackUtil.isActive(currentKey)) {
                                    MediaPlaybackUtil.setSource(currentKey, Uri.fromFile(localFile), progress);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    // In the playable state only actionLayout responds: a tap toggles playback
                    // through onFileClicked, and the download layout stops reacting until the next
                    // bind reattaches its handler.
                    downloadLayout.setOnClickListener(null);
                    actionLayout.setOnClickListener(v -> onFileClicked(currentKey, attachment, localFile, v));
                } else {
                    // Not downloaded yet, so the row shows the file size instead of a duration.
                    sizeText.setText(LiveChatUtil.getDisplayFileSize(containerLayout.getContext(), attachment.getMedia().getSize() + ""));
                    setSeekEnabled(false);
                    // A download already enqueued for this message id, for example by
                    // startDownload just before its rebind, keeps the progress ring and disables
                    // the action tap so a second download is not started.
                    if (FileDownloadManager.getInstance().isDownloading(attachment.getMessageId())) {
                        downloadLayout.setVisibility(View.VISIBLE);
                        openLayout.setVisibility(View.GONE);
                        actionIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(actionIcon.getContext(), DrawableIds.transferProgressIcon, isSender ? ThemeUtil.getColor(actionIcon.getContext(), ColorIds.senderAccent) : attachment.getMessage() != null ? ThemeUtil.getColor(actionIcon.getContext(), ColorIds.receiverCaptionedTransferTint) : ThemeUtil.getColor(actionIcon.getContext(), ColorIds.receiverAccent)));
                        progressView.setVisibility(View.VISIBLE);
                        if (!progressView.isIndeterminate()) {
                            progressView.setIndeterminate(true);
                        }
                        actionLayout.setOnClickListener(null);
                    } else {
                        // Idle and not downloaded: the open layout shows the default file icon,
                        // and tapping it enqueues the download through startDownload.
                        downloadLayout.setVisibility(View.GONE);
                        openLayout.setVisibility(View.VISIBLE);
                        fileIcon.setImageDrawable(getDefaultFileIcon(actionIcon.getContext(), isSender, attachment.getMessage() != null));
                        actionLayout.setOnClickListener(v -> startDownload(attachment, currentKey, chat, v));
                    }
                }
            }
        }
    }
}
