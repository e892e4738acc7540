/*
 * Stand-in for the chat SDK's ViewIds id holder (outside code that cannot be had here): each field
 * is the R id of one of its view ids.
 */
package com.zoho.livechat.android;

public final class ViewIds {
    public static final int attachmentActionIcon = R.id.attachmentActionIcon;
    public static final int attachmentBubble = R.id.attachmentBubble;
    public static final int attachmentCaption = R.id.attachmentCaption;
    public static final int attachmentContainer = R.id.attachmentContainer;
    public static final int attachmentContentLayout = R.id.attachmentContentLayout;
    public static final int attachmentDownloadLayout = R.id.attachmentDownloadLayout;
    public static final int attachmentExtension = R.id.attachmentExtension;
    public static final int attachmentFileIcon = R.id.attachmentFileIcon;
    public static final int attachmentFileName = R.id.attachmentFileName;
    public static final int attachmentFileSize = R.id.attachmentFileSize;
    public static final int attachmentIconBackground = R.id.attachmentIconBackground;
    public static final int attachmentMessageText = R.id.attachmentMessageText;
    public static final int attachmentOpenLayout = R.id.attachmentOpenLayout;
    public static final int attachmentPreviewIcon = R.id.attachmentPreviewIcon;
    public static final int attachmentProgress = R.id.attachmentProgress;
    public static final int attachmentStatusIcon = R.id.attachmentStatusIcon;
    public static final int attachmentStatusText = R.id.attachmentStatusText;
    public static final int attachmentTextLayout = R.id.attachmentTextLayout;
    public static final int fileActionIcon = R.id.fileActionIcon;
    public static final int fileActionLayout = R.id.fileActionLayout;
    public static final int fileBorderLayout = R.id.fileBorderLayout;
    public static final int fileCaptionLayout = R.id.fileCaptionLayout;
    public static final int fileCaptionText = R.id.fileCaptionText;
    public static final int fileContainer = R.id.fileContainer;
    public static final int fileDownloadLayout = R.id.fileDownloadLayout;
    public static final int fileFailureIcon = R.id.fileFailureIcon;
    public static final int fileIcon = R.id.fileIcon;
    public static final int fileMessageText = R.id.fileMessageText;
    public static final int fileNameText = R.id.fileNameText;
    public static final int fileOpenLayout = R.id.fileOpenLayout;
    public static final int fileProgressView = R.id.fileProgressView;
    public static final int fileRootLayout = R.id.fileRootLayout;
    public static final int fileSeekBar = R.id.fileSeekBar;
    public static final int fileSizeText = R.id.fileSizeText;
    public static final int fileStatusIcon = R.id.fileStatusIcon;
    public static final int fileTagLayout = R.id.fileTagLayout;
    public static final int generated_indication_icon = R.id.generated_indication_icon;
    public static final int left_line = R.id.left_line;
    public static final int load_more_background = R.id.load_more_background;
    public static final int loader = R.id.loader;
    public static final int right_line = R.id.right_line;
    public static final int siq_message_layout = R.id.siq_message_layout;
    public static final int siq_message_status_icon = R.id.siq_message_status_icon;
    public static final int siq_message_status_layout = R.id.siq_message_status_layout;
    public static final int siq_message_timetextview = R.id.siq_message_timetextview;
    public static final int siq_msg_text = R.id.siq_msg_text;
    public static final int siq_msg_text_layout = R.id.siq_msg_text_layout;
    public static final int text_load_more = R.id.text_load_more;
    public static final int typingDotFirst = R.id.typingDotFirst;
    public static final int typingDotSecond = R.id.typingDotSecond;
    public static final int typingDotThird = R.id.typingDotThird;
    public static final int typingLabel = R.id.typingLabel;

    // ---- the image viewer and the articles screen ----
    public static final int siq_imagepager = R.id.siq_imagepager;
    public static final int siq_chatimagesview_toolbar = R.id.siq_chatimagesview_toolbar;
    public static final int menu_share = R.id.menu_share;
    public static final int menu_save = R.id.menu_save;
    public static final int article_category_parent = R.id.article_category_parent;
    public static final int siq_category_title = R.id.siq_category_title;
    public static final int siq_articles_count = R.id.siq_articles_count;
    public static final int articles_sub_categories_count = R.id.articles_sub_categories_count;
    public static final int articles_and_sub_category_spacer = R.id.articles_and_sub_category_spacer;
    public static final int articles_and_sub_category_separator = R.id.articles_and_sub_category_separator;
    public static final int article_or_category_icon = R.id.article_or_category_icon;
}
