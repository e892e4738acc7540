/*
 * Stand-in for the chat SDK's ColorIds id holder (outside code that cannot be had here): each field
 * is the R id of one of its colour attributes of the chat theme.
 */
package com.zoho.livechat.android;

public final class ColorIds {
    public static final int accent_color = R.attr.accent_color;
    public static final int captionedBorderBackground = R.attr.captionedBorderBackground;
    public static final int leftAttachmentAccent = R.attr.leftAttachmentAccent;
    public static final int leftAttachmentActionBackground = R.attr.leftAttachmentActionBackground;
    public static final int leftAttachmentExtensionText = R.attr.leftAttachmentExtensionText;
    public static final int leftAttachmentFileNameText = R.attr.leftAttachmentFileNameText;
    public static final int leftAttachmentFileSizeText = R.attr.leftAttachmentFileSizeText;
    public static final int leftAttachmentIconBackground = R.attr.leftAttachmentIconBackground;
    public static final int leftBubbleBackground = R.attr.leftBubbleBackground;
    public static final int leftMessageText = R.attr.leftMessageText;
    public static final int leftReplyAccent = R.attr.leftReplyAccent;
    public static final int leftReplyActionBackground = R.attr.leftReplyActionBackground;
    public static final int leftReplyExtensionText = R.attr.leftReplyExtensionText;
    public static final int leftReplyFileNameText = R.attr.leftReplyFileNameText;
    public static final int leftReplyFileSizeText = R.attr.leftReplyFileSizeText;
    public static final int leftReplyIconBackground = R.attr.leftReplyIconBackground;
    public static final int load_more_line_color = R.attr.load_more_line_color;
    public static final int moderation_icon_tint = R.attr.moderation_icon_tint;
    public static final int other_message_time_color = R.attr.other_message_time_color;
    public static final int receiverAccent = R.attr.receiverAccent;
    public static final int receiverActionBorder = R.attr.receiverActionBorder;
    public static final int receiverBubbleBackground = R.attr.receiverBubbleBackground;
    public static final int receiverCaptionedAccent = R.attr.receiverCaptionedAccent;
    public static final int receiverCaptionedActionBorder = R.attr.receiverCaptionedActionBorder;
    public static final int receiverCaptionedSeekProgress = R.attr.receiverCaptionedSeekProgress;
    public static final int receiverCaptionedSeekThumb = R.attr.receiverCaptionedSeekThumb;
    public static final int receiverCaptionedSizeText = R.attr.receiverCaptionedSizeText;
    public static final int receiverCaptionedTransferTint = R.attr.receiverCaptionedTransferTint;
    public static final int receiverFileNameText = R.attr.receiverFileNameText;
    public static final int receiverMessageText = R.attr.receiverMessageText;
    public static final int receiverSeekProgress = R.attr.receiverSeekProgress;
    public static final int receiverSeekThumb = R.attr.receiverSeekThumb;
    public static final int receiverSizeText = R.attr.receiverSizeText;
    public static final int replyContainerBackground = R.attr.replyContainerBackground;
    public static final int rightAttachmentAccent = R.attr.rightAttachmentAccent;
    public static final int rightAttachmentActionBackground = R.attr.rightAttachmentActionBackground;
    public static final int rightAttachmentExtensionText = R.attr.rightAttachmentExtensionText;
    public static final int rightAttachmentFileNameText = R.attr.rightAttachmentFileNameText;
    public static final int rightAttachmentFileSizeText = R.attr.rightAttachmentFileSizeText;
    public static final int rightAttachmentIconBackground = R.attr.rightAttachmentIconBackground;
    public static final int rightBubbleBackground = R.attr.rightBubbleBackground;
    public static final int rightCaptionText = R.attr.rightCaptionText;
    public static final int rightMessageText = R.attr.rightMessageText;
    public static final int rightReplyAccent = R.attr.rightReplyAccent;
    public static final int rightReplyActionBackground = R.attr.rightReplyActionBackground;
    public static final int rightReplyExtensionText = R.attr.rightReplyExtensionText;
    public static final int rightReplyFileNameText = R.attr.rightReplyFileNameText;
    public static final int rightReplyFileSizeText = R.attr.rightReplyFileSizeText;
    public static final int rightReplyIconBackground = R.attr.rightReplyIconBackground;
    public static final int self_message_time_color = R.attr.self_message_time_color;
    public static final int senderAccent = R.attr.senderAccent;
    public static final int senderActionBorder = R.attr.senderActionBorder;
    public static final int senderBubbleBackground = R.attr.senderBubbleBackground;
    public static final int senderCaptionedAccent = R.attr.senderCaptionedAccent;
    public static final int senderCaptionedActionBorder = R.attr.senderCaptionedActionBorder;
    public static final int senderCaptionedSeekProgress = R.attr.senderCaptionedSeekProgress;
    public static final int senderCaptionedSeekThumb = R.attr.senderCaptionedSeekThumb;
    public static final int senderCaptionedSizeText = R.attr.senderCaptionedSizeText;
    public static final int senderFileNameText = R.attr.senderFileNameText;
    public static final int senderSeekProgress = R.attr.senderSeekProgress;
    public static final int senderSeekThumb = R.attr.senderSeekThumb;
    public static final int senderSizeText = R.attr.senderSizeText;

    // ---- the articles screen ----
    public static final int article_category_background = R.attr.article_category_background;
}
