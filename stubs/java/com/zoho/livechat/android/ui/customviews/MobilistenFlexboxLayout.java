/*
 * Stand-in for the chat SDK's MobilistenFlexboxLayout (outside code that cannot be had here): a
 * FlowLayout that is never wider than its maximum width.
 */
package com.zoho.livechat.android.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;

public class MobilistenFlexboxLayout extends FlowLayout {

    private int maxWidth = Integer.MAX_VALUE;

    public MobilistenFlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        requestLayout();
    }

    @Override
    protected int widthLimit() {
        return maxWidth;
    }
}
