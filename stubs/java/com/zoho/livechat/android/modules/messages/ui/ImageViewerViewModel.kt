/*
 * Stand-in for the chat SDK's image viewer view model (outside code that cannot be had here): the
 * image messages of a chat, from the chat store, with their local files.
 */
package com.zoho.livechat.android.modules.messages.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import model.ChatAttachment
import store.ChatDatabase
import java.io.File

class ImageViewerViewModel : ViewModel() {

    /** One image message: its id, local file (null until downloaded), name, time and sender. */
    data class Image(
        val imageId: String,
        val file: File?,
        val fileName: String?,
        val time: Long,
        val displayName: CharSequence?
    )

    private val images = MutableStateFlow<List<Image>>(emptyList())
    private var loadJob: Job? = null

    fun getImages(): StateFlow<List<Image>> = images

    /** Follows the chat's image messages in the store, oldest first. */
    fun loadImages(chatId: String) {
        loadJob?.cancel()
        val store = ChatDatabase.getInstance(MobilistenInitProvider.e())
        loadJob = viewModelScope.launch {
            store.observe { store.getMessages(chatId).filter { it.type == ChatAttachment.MessageType.Image } }
                .flowOn(Dispatchers.IO)
                .collect { messages ->
                    images.value = messages.map {
                        Image(it.messageId, it.localMedia?.filePath?.let(::File), it.media?.fileName, it.createdTime, it.senderName)
                    }
                }
        }
    }
}
