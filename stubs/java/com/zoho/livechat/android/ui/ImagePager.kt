/*
 * Stand-in for the chat SDK's ImagePager (outside code that cannot be had here): the image
 * viewer's pager, a ViewPager.
 */
package com.zoho.livechat.android.ui

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class ImagePager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs)
