package com.velsarex.velsarex_cms.viewModel

import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.util.cameraAt
import app.util.countCameras
import app.util.countMicrophones
import app.util.microphoneAt
import com.amazonaws.ivs.broadcast.AudioDevice
import com.amazonaws.ivs.broadcast.BroadcastConfiguration
import com.amazonaws.ivs.broadcast.BroadcastException
import com.amazonaws.ivs.broadcast.BroadcastSession
import com.amazonaws.ivs.broadcast.Device
import com.amazonaws.ivs.broadcast.ImagePreviewView
import com.amazonaws.ivs.broadcast.SystemCaptureService
import com.velsarex.velsarex_cms.BroadCastActivity
import digital.signage.software.editor.R
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Runs the broadcast session for the broadcast screen: its devices, its start and stop, and the
 * session's events as LiveData. The session is created and used on the main thread only.
 */
class BroadcastViewModel(private val context: Application) : AndroidViewModel(context) {

    private var _session: BroadcastSession? = null
    val session: BroadcastSession? get() = _session

    /** The session's last reported state. */
    var state = BroadcastSession.State.INVALID
        private set

    /** True from the session's CONNECTING or CONNECTED until it disconnects, fails or is cleared. */
    var isLive = false
        private set

    /** True while the session is CONNECTED. */
    var isBroadcasting = false
        private set

    /** While true, a session that disconnects after broadcasting is started again. */
    var autoReconnect = false

    /** The camera index ([cameraAt]: 0 is the back camera, 1 the front). */
    var cameraIndex = 0
        private set

    /** 0 is the unmuted mode, 1 the muted one. */
    var micMode = 1
        private set

    var isMuted = true
        private set

    /** Video size the next session is configured with, from the screen size. */
    var videoSize = BroadcastConfiguration.Vec2(720f, 1280f)
        private set

    private var endpoint = ""
    private var key = ""
    private var cameraCount = context.countCameras()
    private var microphoneCount = context.countMicrophones()

    /**
     * The session's preview. It shows on one screen at a time: a screen that starts observing takes
     * the current view over from the screen that showed it.
     */
    val previewLive: LiveData<ImagePreviewView> = object : MutableLiveData<ImagePreviewView>() {
        override fun observe(owner: LifecycleOwner, observer: Observer<in ImagePreviewView>) {
            value?.let { (it.parent as? ViewGroup)?.removeView(it) }
            super.observe(owner, observer)
        }
    }
    val textureCleared: LiveData<Boolean> = MutableLiveData()
    val cameraSizeChanged: LiveData<Boolean> = MutableLiveData()
    val microphoneSizeChanged: LiveData<Boolean> = MutableLiveData()
    val errorMessage: LiveData<Pair<String, String>> = MutableLiveData()
    val disconnected: LiveData<Boolean> = MutableLiveData()

    private val listener = object : BroadcastSession.Listener() {
        override fun onStateChanged(state: BroadcastSession.State) {
            Log.d(TAG, "State: $state")
            // A session already released and cleared has nothing more to report.
            if (_session == null) return
            val previous = this@BroadcastViewModel.state
            this@BroadcastViewModel.state = state
            when (state) {
                BroadcastSession.State.CONNECTING -> isLive = true
                BroadcastSession.State.CONNECTED -> {
                    isLive = true
                    isBroadcasting = true
                }
                BroadcastSession.State.ERROR -> {
                    // The error itself comes through onError.
                    isLive = false
                    isBroadcasting = false
                }
                BroadcastSession.State.DISCONNECTED -> {
                    // Only the change into the disconnected state counts; the activity reads
                    // isBroadcasting while it handles it.
                    if (previous == BroadcastSession.State.DISCONNECTED) return
                    val wasBroadcasting = isBroadcasting
                    disconnected.emit(true)
                    isLive = false
                    isBroadcasting = false
                    val current = _session
                    if (autoReconnect && wasBroadcasting && current != null) {
                        Log.d(TAG, "Reconnecting")
                        current.start(endpoint, key)
                    }
                }
                else -> Unit
            }
        }

        override fun onError(exception: BroadcastException) {
            Log.d(TAG, "Error: $exception")
            errorMessage.emit(Pair(exception.error.toString(), exception.detail))
        }

        override fun onDeviceAdded(descriptor: Device.Descriptor) = checkDeviceCounts()

        override fun onDeviceRemoved(descriptor: Device.Descriptor) = checkDeviceCounts()
    }

    fun setSession(session: BroadcastSession?) {
        _session = session
        if (session == null) {
            isLive = false
            isBroadcasting = false
            state = BroadcastSession.State.INVALID
        }
    }

    /**
     * Sets the camera by index and the video size from the screen size, scaled into the SDK's
     * limits (each side 160-1920, at most 1920x1080 pixels). A session that is running switches to
     * the camera at once; the size applies to the next session.
     */
    fun configureCamera(index: Int, height: Int, width: Int) {
        if (height > 0 && width > 0) {
            val scale = min(min(1f, 1920f / maxOf(height, width)), sqrt(2_073_600f / (height.toFloat() * width)))
                .coerceAtLeast(160f / minOf(height, width))
            videoSize = BroadcastConfiguration.Vec2(
                (width * scale).toInt().coerceIn(160, 1920).toFloat(),
                (height * scale).toInt().coerceIn(160, 1920).toFloat()
            )
        }
        val current = _session
        if (current != null && index != cameraIndex) {
            current.detachDevice(context.cameraAt(cameraIndex))
            current.attachDevice(context.cameraAt(index))
        }
        cameraIndex = index
    }

    fun setMicMode(mode: Int) {
        micMode = mode
        applyGain(mode == 1)
    }

    fun setMuted(muted: Boolean) {
        isMuted = muted
        applyGain(muted)
    }

    /**
     * Runs [action] on the main thread once the session's pending device work is done, or at once
     * with no session.
     */
    fun awaitCapture(action: () -> Unit) {
        val current = _session
        if (current != null) current.awaitDeviceChanges { action() } else action()
    }

    /**
     * Creates the session if there is none, shows its preview and starts it to [endpoint] with
     * [key].
     */
    fun startBroadcast(endpoint: String, key: String) {
        this.endpoint = endpoint
        this.key = key
        val current = requireSession()
        textureCleared.emit(true)
        previewLive.emit(current.previewView)
        if (!isBroadcasting) current.start(endpoint, key)
        autoReconnect = true
    }

    /** The notification the screen-capture service runs under. */
    fun createNotification(context: Context): Notification =
        requireSession().createServiceNotificationBuilder(
            CHANNEL_ID, context.getString(R.string.broadcast_channel_name),
            // Tapping it opens the broadcast screen for the same stream.
            Intent(context, BroadCastActivity::class.java).putExtra("BroadCastKey", key).putExtra("BroadCastEndpoint", endpoint)
        )
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle(context.getString(R.string.broadcast_notification_title))
            .build()

    /**
     * Starts screen capture from the granted capture result: the capture service runs under
     * [notification], and the screen and system audio are mixed into their own slot.
     */
    fun startProjection(data: Intent?, notification: Notification?) {
        val current = requireSession()
        current.createSystemCaptureSources(data, SystemCaptureService::class.java, notification) { devices ->
            current.mixer.addSlot(BroadcastConfiguration.Mixer.Slot.with {
                it.name = SCREEN_SLOT
                it.preferredVideoInput = Device.Descriptor.DeviceType.SCREEN
                it.preferredAudioInput = Device.Descriptor.DeviceType.SYSTEM_AUDIO
                it
            })
            devices.forEach { current.mixer.bind(it, SCREEN_SLOT) }
        }
    }

    private fun requireSession(): BroadcastSession = _session ?: BroadcastSession(
        context, listener,
        BroadcastConfiguration.with {
            it.video.setSize(videoSize)
            it
        },
        arrayOf(context.cameraAt(cameraIndex), context.microphoneAt(0))
    ).also {
        _session = it
        // The microphone starts with the current mute once the session has attached it.
        it.awaitDeviceChanges { applyGain(isMuted) }
    }

    private fun applyGain(muted: Boolean) {
        _session?.listAttachedDevices()
            ?.filter { it.descriptor.type == Device.Descriptor.DeviceType.MICROPHONE }
            ?.forEach { (it as AudioDevice).setGain(if (muted) 0f else 1f) }
    }

    private fun checkDeviceCounts() {
        val cameras = context.countCameras()
        val microphones = context.countMicrophones()
        if (cameras != cameraCount) {
            cameraCount = cameras
            cameraSizeChanged.emit(true)
        }
        if (microphones != microphoneCount) {
            microphoneCount = microphones
            microphoneSizeChanged.emit(true)
        }
    }

    // Listener calls may come from the session's worker thread; those are posted.
    private fun <T> LiveData<T>.emit(value: T) {
        val data = this as MutableLiveData<T>
        if (Looper.myLooper() == Looper.getMainLooper()) data.value = value else data.postValue(value)
    }

    private companion object {
        const val TAG = "AmazonIVS"
        const val CHANNEL_ID = "broadcast"
        const val SCREEN_SLOT = "screen"
    }
}
