/*
 * Runs a live broadcast screen: the stream key and endpoint come from the launching intent, are
 * stored in the local cache, and drive a start sequence of camera permission, then screen-capture
 * consent, then the session. Control goes onCreate → initialize → startCaptureThenSession →
 * onSessionStarted, which either asks for screen capture or hands the start action to the view
 * model; onActivityResult re-enters onSessionStarted once consent is given. BroadcastViewModel
 * lives in the App's ViewModelStore, so its session outlives this activity, while the
 * captureStarted, frontCamera and micMuted flags mirror its state for the buttons. Teardown runs
 * through endSession from the stop button, network loss, disconnects, pause, stop and destroy.
 */
package com.velsarex.velsarex_cms

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.util.cameraLabels
import app.util.microphoneLabels
import app.util.CreatorViewModelFactory
import app.util.launchIo
import app.util.launchMain
import app.util.showErrorDialog
import receiver.ConnectivityReceiver
import base.BaseActivity
import adapter.DeviceAdapter
import com.amazonaws.ivs.broadcast.Bluetooth
import com.amazonaws.ivs.broadcast.ImagePreviewView
import com.velsarex.velsarex_cms.data.AuthDataItem
import com.velsarex.velsarex_cms.data.LocalCacheProvider
import com.velsarex.velsarex_cms.viewModel.BroadcastViewModel
import digital.signage.software.editor.R
import databinding.ActivityBroadcastBinding
import java.util.Timer
import javax.inject.Inject

/**
 * Network changes arrive through onConnectivityChanged only while this activity is the static
 * ConnectivityReceiver listener.
 */
class BroadCastActivity : BaseActivity(),
    ConnectivityReceiver.Listener {

    // region Properties
    @Inject
    lateinit var cacheProvider: LocalCacheProvider

    private var cameraPermitted = false
    /**
     * Set true only by a successful screen-capture result; stopSession and endSession reset it, so
     * the next start asks for capture again.
     */
    private var captureStarted = false
    private var frontCamera = false

    /**
     * The view that shows the live camera preview.
     */
    private var previewView: ImagePreviewView? = null

    private lateinit var binding: ActivityBroadcastBinding

    /**
     * Broadcast view model, kept in the application's ViewModelStore.
     */
    private val viewModel by lazy {
        // The App instance is the ViewModelStoreOwner, so the factory runs only when the store
        // holds no BroadcastViewModel yet; a recreated activity gets the same instance and
        // session.
        ViewModelProvider(
            application as App, CreatorViewModelFactory { BroadcastViewModel(application) }
        ).get(BroadcastViewModel::class.java)
    }

    /**
     * Whether the microphone is muted.
     */
    private var micMuted = true

    /**
     * Adapter listing the available cameras
     */
    private val cameraAdapter: DeviceAdapter by lazy {
        // Filled once from cameraLabels() and refilled by the cameraSizeChanged observer.
        DeviceAdapter(this, cameraLabels())
    }

    /**
     * Adapter listing the available microphones
     */
    private val microphoneAdapter: DeviceAdapter by lazy {
        DeviceAdapter(this, microphoneLabels())
    }

    private val timer = Timer()

    private val connectivityReceiver = ConnectivityReceiver()

    /**
     * Filled from the display metrics in onCreate before initialize passes them to
     * configureCamera.
     */
    private var screenHeight : Int = 0
    private var screenWidth : Int = 0

    /**
     * Assigned in onCreate only when the intent has extras; initialize reads both, so they must be
     * set by then.
     */
    lateinit var broadCastKey : String
    lateinit var broadCastEndpoint: String


    // endregion


    // region Private Functions
    private fun onSessionStarted(action: () -> Unit) {

        Log.d("AmazonIVS","Session started. Capture started: $captureStarted")
        // First pass while live: captureStarted is false, so only the consent dialog is shown and
        // action is not run; onActivityResult sets captureStarted to true and calls back here, and
        // that pass hands the action to awaitCapture.
        if (viewModel.isLive && !captureStarted) {
            requestScreenCapture()
        } else {
            viewModel.awaitCapture { action() }
        }
    }

    private fun startCaptureThenSession(endpoint : String,key : String) {
        onSessionStarted {
            startSession(endpoint,key)
        }
    }

    /**
     * Clears the preview views before releasing the session, then drops the session so later calls
     * see null; a repeated call finds no session to release.
     */
    private fun endSession() {
        Log.d("AmazonIVS", "Session ended")
        captureStarted = false
        frontCamera = false
        // Not the final value: resetToggles below calls setMicMuted(true), so micMuted ends as
        // true.
        micMuted = false
        binding.previewContainer.removeAllViews()
        previewView = null

        viewModel.session?.release()
        viewModel.setSession(null)
        resetToggles()
    }

    private fun initialize() {
        // With an empty key or endpoint nothing is saved or started, but the buttons are still
        // wired and the camera configured.
        if(broadCastKey.length>0 && broadCastEndpoint.length > 0){

            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_DENIED
            ) {
                cameraPermitted = false
            } else {
                cameraPermitted = true
            }

            saveAuthData(broadCastKey, broadCastEndpoint)
            if (!cameraPermitted) {
                // Starts only if the permission callback reports a grant; the result is also
                // stored in cameraPermitted.
                requestCameraPermission {
                    if (it) {
                        startCaptureThenSession(broadCastEndpoint,broadCastKey)
                    }
                    cameraPermitted = it
                }
            } else {
                // The no-argument Handler posts to the main looper, since onCreate runs there; the
                // start runs 1000 ms later.
                Handler().postDelayed({
                    startCaptureThenSession(broadCastEndpoint,broadCastKey)
                }, 1000)

            }

        }

        binding.stopButton.setOnClickListener {
            // Cleared before either branch so both a user-ended and a user-stopped session are
            // treated alike.
            viewModel.autoReconnect = false
            // While broadcasting, the session is released and the activity stays open; otherwise
            // the session is only stopped and the activity is left.
            if (viewModel.isBroadcasting) {
                endSession()
            } else {
                captureStarted = false
                viewModel.session?.stop()

                onBackPressed()
            }
        }

        binding.micButton.setOnClickListener {
            setMicMuted(!micMuted)
        }

        binding.cameraSwitchButton.setOnClickListener {
            setFrontCamera(!frontCamera)
        }

        // Index 1 and mode 1 are the values setFrontCamera(true) and setMicMuted(true) pass, but
        // this call changes neither the flags nor the button backgrounds.
        viewModel.configureCamera(1, screenHeight, screenWidth)
        viewModel.setMicMode(1)
    }

    private fun saveAuthData(broadCastKey : String, broadCastEndpoint: String) {

        Log.d("AmazonIVS", "Save broadcast auth data")
        // Id 0 is passed for the record; the insert runs on an IO coroutine and nothing waits for
        // it.
        val authDataItem = AuthDataItem(0,broadCastKey , broadCastEndpoint)
        launchIo {
            cacheProvider.authDataStore().insert(authDataItem)
        }
    }

    private fun requestScreenCapture() {
        val manager =
            applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
        if (manager != null) {
            // Request code 0x1000 is matched in onActivityResult; without a MediaProjectionManager
            // no consent is asked and no session starts.
            startActivityIfNeeded(manager.createScreenCaptureIntent(), 0x1000)
        }
    }

    private fun startSession(endpoint: String,key: String) {
        // Applies the back camera only when the front one is not selected, so a chosen front
        // camera is kept.
        if (!frontCamera) {
            setFrontCamera(false)

        }
        Log.d("AmazonIVS","Starting session")
        viewModel.startBroadcast(broadCastEndpoint, broadCastKey)
    }

    /**
     * Unlike endSession, keeps the session object, preview and button states.
     */
    private fun stopSession() {
        Log.d("AmazonIVS", "Session stopped")
        captureStarted = false
        viewModel.session?.stop()
    }

    private fun setFrontCamera(front: Boolean) {

        if(front){
            binding.cameraSwitchButton.background = ContextCompat.getDrawable(
                applicationContext,
                R.drawable.camera_switch_font
            )

        }
        else{
            binding.cameraSwitchButton.background = ContextCompat.getDrawable(
                applicationContext,
                R.drawable.camera_switch_back
            )

        }

        // Back camera is index 0 and front is 1, e.g. setFrontCamera(true) configures index 1.
        val index = if (!front) 0 else 1

        viewModel.configureCamera(index,screenHeight, screenWidth)


        frontCamera = front
    }

    private fun setMicMuted(muted: Boolean) {

        if(muted){
            binding.micButton.background = ContextCompat.getDrawable(
                applicationContext,
                R.drawable.mic_off_vc
            )
        }
        else{
            binding.micButton.background = ContextCompat.getDrawable(applicationContext, R.drawable.mic_on_vc)
        }

                // Unmuted gives mic mode 0 and muted gives 1; setMuted is applied after the mode.
                val micModeIndex =
            if (!muted) 0 else 1
        viewModel.setMicMode(micModeIndex)
        viewModel.setMuted(muted)
        micMuted = muted
    }

    private fun resetToggles() {
        setFrontCamera(false)
        setMicMuted(true)
    }
    // endregion

    // region Implements ConnectivityReceiver.Listener & Overridden Functions
    override fun onConnectivityChanged(isConnected: Boolean) {
        Log.e("screen captureStarted",viewModel.session?.isReady().toString())
        if (isConnected){
            Toast.makeText(this, "Online", Toast.LENGTH_SHORT).show()
        }else{
            Toast.makeText(this, "Offline", Toast.LENGTH_SHORT).show()
            // Stops and then releases the session before closing the screen.
            stopSession()
            endSession()
            onBackPressed()

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("AmazonIVS", "On activity result: $requestCode, $resultCode")

        // A denied or cancelled consent leaves captureStarted false and starts nothing.
        if (requestCode == 0x1000 && Activity.RESULT_OK == resultCode) {
            captureStarted = true
            onSessionStarted {
                launchMain {
                    // A notification is built only on API 26 and above; older versions pass null
                    // to startProjection.
                    val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                        viewModel.createNotification(applicationContext)
                    } else {
                        null
                    }
                    viewModel.startProjection(data, notification)
                    startSession( broadCastEndpoint,broadCastKey)
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        // Window features must be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )


        // Registered on every create and unregistered in onDestroy. The listener is only set
        // between onResume and onPause, so callbacks reach only a resumed activity.
        registerReceiver(
            connectivityReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
        // Pixel size of the default display, used as the camera configuration size.
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay

        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        screenHeight = metrics.heightPixels
        screenWidth = metrics.widthPixels

        Log.d("AmazonIVS", "height........................//$screenHeight")
        Log.d("AmazonIVS", "width........................//$screenWidth")
        Log.d("AmazonIVS", "On Create")
        if (intent.extras != null) {
            // getString returns null for a missing entry, and toString turns that into the
            // four-character text "null", which passes the non-empty check in initialize.
            broadCastKey = intent.extras!!.getString("BroadCastKey").toString()
            broadCastEndpoint = intent.extras!!.getString("BroadCastEndpoint").toString()
            // the stream key is a secret and is not written to the log
            Log.d("AmazonIVS", "****//key")
            Log.d("AmazonIVS", "$broadCastEndpoint//endpoint")
        }
        super.onCreate(savedInstanceState)
        // Injection fills cacheProvider before initialize saves the auth data.
        App.getComponent().inject(this)
        // Bluetooth SCO is started here and stopped in onDestroy.
        Bluetooth.startBluetoothSco(applicationContext)
        binding = ActivityBroadcastBinding.inflate(layoutInflater)
        setContentView(binding.root)

        viewModel.previewLive.observe(
            this
        ) {
            Log.d("AmazonIVS", "Texture view changed: $it")
            // Each new preview view emitted is added to the container; endSession and
            // textureCleared remove them.
            binding.previewContainer.addView(it)
            previewView = it
        }

        viewModel.textureCleared.observe(
            this
        ) {
            Log.d("AmazonIVS", "Texture view cleared")
            if (it) binding.previewContainer.removeAllViews()
        }

        viewModel.cameraSizeChanged.observe(
            this
        ) {
            if (it) {
                Log.d("AmazonIVS", "Available camera size changed")
                cameraAdapter.clear()
                cameraAdapter.addAll(cameraLabels())
            }
        }

        viewModel.microphoneSizeChanged.observe(
            this
        ) {
            if (it) {
                Log.d("AmazonIVS", "Available microphone size changed")
                microphoneAdapter.clear()
                microphoneAdapter.addAll(microphoneLabels())
            }
        }

        viewModel.errorMessage.observe(
            this
        ) {

            Log.d("AmazonIVS", "Error dialog is shown: ${it.first}, ${it.second}")

            showErrorDialog(
                it.first, it.second
            )
        }

        viewModel.disconnected.observe(
            this
        ) {
            Log.d("AmazonIVS", "Disconnect happened")
            if (it) {
                // While broadcasting the session is only stopped and kept; otherwise it is
                // released.
                if (viewModel.isBroadcasting) {
                    stopSession()
                } else {
                    endSession()
                }
            }
        }

        // Runs last, after the binding exists and all observers are attached, because it wires the
        // buttons and may start a session.
        initialize()

    }



    override fun onDestroy() {
        frontCamera = false
        Log.d("AmazonIVS", "On Destroy")
        // The session is released before Bluetooth is stopped and the receiver unregistered.
        endSession()
        Bluetooth.stopBluetoothSco(applicationContext)
        unregisterReceiver(connectivityReceiver)
        super.onDestroy()
    }

    override fun onPause() {
        Log.d("AmazonIVS", "On Pause")
        super.onPause()
        // From here until onResume, connectivity changes are not delivered to this activity.
        ConnectivityReceiver.listener = null
        // When not live, leaving the foreground releases the session and closes the screen.
        if (!viewModel.isLive) {
            Log.d("AmazonIVS", "On Pause session ended")
            endSession()
            onBackPressed()

            }
    }

    override fun onResume() {
        Log.d("AmazonIVS", "On Resume")
        super.onResume()
        ConnectivityReceiver.listener = this
        // Reset on every resume; initialize checks the permission again itself.
        cameraPermitted = false

    }

    override fun onStop() {
        frontCamera = false
        Log.d("AmazonIVS", "On Stop")
        // Pause may already have ended the session; this second call then finds the session null.
        if (!viewModel.isLive) {
            Log.d("AmazonIVS", "On Stop session ended")
            endSession()
        }
        super.onStop()
    }

    // endregion Overridden Functions
}
