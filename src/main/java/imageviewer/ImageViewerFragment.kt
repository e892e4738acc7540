/*
 * Shows a chat's images full-screen in a swipeable pager, with a toolbar giving the current
 * image's display name and date and a menu to share or save its file. onViewCreated gets the
 * activity-scoped view model, sets the display-cutout mode, creates the toolbar-toggle receiver
 * and posts setupToolbar. setupToolbar reads the arguments, loads the images and starts a
 * collector that fills the adapter and jumps to the requested message. Page changes overwrite the
 * per-image fields (messageId, fileName, time, file) that the subtitle and menu actions read,
 * while onResume and onPause apply and undo the translucent bars and hidden chat toolbar unless a
 * permission dialog is pending.
 */
package imageviewer

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.zoho.livechat.android.DrawableIds
import com.zoho.livechat.android.LayoutIds
import com.zoho.livechat.android.MenuIds
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.ViewIds
import com.zoho.livechat.android.modules.messages.ui.ImageViewerViewModel
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.ScreenUtil
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import adapters.ImagePagerAdapter
import base.BaseFragment
import files.FileUtils
import helpers.TextUtils2
import utils.ToolbarUtils
import utils.WindowUtils

class ImageViewerFragment : BaseFragment() {

    private lateinit var imagePager: ImagePager
    private lateinit var toolbar: Toolbar
    /**
     * File of the image currently shown; set by the collector when it finds the page for messageId
     * and on each page change, and read when saving after a permission grant.
     */
    private var file: File? = null
    private var fileName: String = ""
    private var chatId: String = ""
    private var messageId: String = ""
    private var mimeType: String = ""
    private var time: Long = 0
    private var displayName: String? = ""
    private lateinit var viewModel: ImageViewerViewModel
    private lateinit var adapter: ImagePagerAdapter

    /**
     * True only from launching the storage permission request until the next onResume; onPause
     * reads it to keep the immersive state while the dialog covers the fragment.
     */
    private var permissionPending = false
    /**
     * Registered in a property initializer so it happens before the fragment is created, as the
     * Activity Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(), ::onPermissionResult
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Acquire shared view model (scoped to the activity)
        viewModel = ViewModelProvider(requireActivity())[ImageViewerViewModel::class.java]

        // Allow drawing into the display cutout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The attributes are edited and then assigned back to the window, because changes to
            // the returned params take effect only when they are set again.
            activity?.window?.let { window ->
                val layoutParams = activity?.window?.attributes
                layoutParams?.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = layoutParams
            }
        }

        // Create broadcast receiver
        if (receiver == null) {
            // Created once and kept across view recreations, so the instance registered in
            // onResume is the same one unregistered in onPause.
            receiver = createReceiver()
        }

        //Initialize the image pager
        imagePager = view.findViewById(ViewIds.siq_imagepager)
        imagePager.setBackgroundColor(Color.BLACK)

        //Hide the toolbar on the chats screen
        (activity as? ChatActivity)?.setToolbarVisibility(View.GONE)

        //Configure toolbar on the Image viewer screen
        toolbar = view.findViewById(ViewIds.siq_chatimagesview_toolbar)
        // Posted so setupToolbar runs after the view is attached and laid out, when the visible
        // display frame and the toolbar's ConstraintLayout params are available.
        toolbar.post { setupToolbar() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutIds.image_viewer_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Returning from the permission dialog resumes the fragment, so the flag is cleared here
        // before any later pause.
        permissionPending = false
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            }
            // Hide the toolbar on the chats screen
            (activity as? ChatActivity)?.setToolbarVisibility(View.GONE)
            // Add receiver to listen for broadcasts that toggle the toolbar
            LocalBroadcastManager.getInstance(requireActivity())
                .registerReceiver(receiver!!, IntentFilter("201"))
        }
    }

    /**
     * BroadcastReceiver that toggles the toolbar and the system UI
     */
    private var receiver: BroadcastReceiver? = null
    private fun createReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Toggles both together: a visible toolbar becomes INVISIBLE (keeping its layout
                // space so the pager does not shift) and the system UI is hidden; otherwise both
                // are shown again.
                toolbar.visibility =
                    if (toolbar.visibility == View.VISIBLE) {
                        WindowUtils.setSystemUiVisible(activity, false)
                        View.INVISIBLE
                    } else {
                        WindowUtils.setSystemUiVisible(activity, true)
                        View.VISIBLE
                    }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (activity != null) {
            // Remove receiver
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver!!)
            // A pending permission request means this pause comes from the dialog, so the
            // translucent bars, hidden chat toolbar and system UI state are left as they are.
            if (!permissionPending) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                }
                // Show the toolbar on the chats screen
                (activity as? ChatActivity)?.setToolbarVisibility(View.VISIBLE)
                WindowUtils.setSystemUiVisible(activity, true)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Puts the cutout mode back to default so the activity's window does not keep drawing
            // into the cutout after this screen is gone.
            activity?.window?.let { window ->
                val layoutParams = activity?.window?.attributes
                layoutParams?.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                window.attributes = layoutParams
            }
        }
    }

    private fun setupToolbar() {

        // Allow drawing into the display cutout and offset the toolbar below the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity?.window?.let { window ->
                val layoutParams = activity?.window?.attributes
                layoutParams?.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = layoutParams
            }
            val rect = Rect()
            activity?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
            // The top of the visible frame is the status bar height; with rect.top of 72 px the
            // toolbar gets a 72 px top margin and sits just below the bar while the pager draws
            // behind it.
            val statusBarHeight: Int = rect.top
            val layoutParams = toolbar.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = statusBarHeight
            toolbar.layoutParams = layoutParams
        }

        // Set back button
        context?.let {
            val drawable = ResourcesCompat.getDrawable(
                requireContext().resources, DrawableIds.navigation_icon, it.theme
            )
            toolbar.navigationIcon = drawable
        }
        toolbar.setNavigationOnClickListener {
            onNavigateClick(it)
        }

        toolbar.inflateMenu(MenuIds.image_viewer_menu)
        val overflowIcon = toolbar.overflowIcon
        // SRC_ATOP tints the overflow icon white so it stays visible over the black pager
        // background.
        overflowIcon?.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        toolbar.setOnMenuItemClickListener {
            onMenuItemSelected(it)
        }

        //Acquire arguments passed to this fragment (via bundle)
        arguments?.let {
            // Missing string arguments become empty strings, except displayName, which may stay
            // null; a missing time reads as 0.
            chatId = it.getString("chat_id") ?: ""
            messageId = it.getString("message_id") ?: ""
            displayName = it.getString("display_name")
            fileName = it.getString("file_name") ?: ""
            time = it.getLong("time")

            val mime = MimeTypeMap.getSingleton()
            // The extension is everything after the first dot: "img.png" gives "png" and a MIME
            // type of image/png, while a name with no dot has indexOf -1, so the whole name is
            // looked up; an unknown extension leaves mimeType empty.
            mimeType = mime.getMimeTypeFromExtension(fileName.substring(fileName.indexOf(".") + 1))
                ?: ""
        }
        //Load the images of this chat
        viewModel.loadImages(chatId)
        val items = emptyList<Any>()
        // The adapter starts empty and is filled from the view model's images
        adapter = ImagePagerAdapter(requireActivity(), items)
        imagePager.adapter = adapter

        // collectLatest drops work on an older list when a newer one arrives; each list replaces
        // the adapter contents, then the pager jumps without animation to the image whose imageId
        // equals messageId, or stays put and leaves file unchanged when none matches.
        lifecycleScope.launch {
            viewModel.getImages().collectLatest { images ->
                adapter.setImages(images)
                adapter.notifyDataSetChanged()
                for (i in images.indices) {
                    if (images[i].imageId == messageId) {
                        file = images[i].file
                        imagePager.setCurrentItem(i, false)
                        break
                    }
                }
            }
        }

        // Title is the display name, subtitle the message date and time
        toolbar.title = displayName
        // Subtitle is the relative day (today, yesterday or an absolute date) followed by the
        // formatted time of day.
        ToolbarUtils.setSubtitle(toolbar, formatRelativeDate(time) + ", " + TextUtils2.formatTime(time))

        imagePager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int, positionOffset: Float, positionOffsetPixels: Int
            ) {
            }

            // Reads the view model's current list; the size check skips positions the list does
            // not yet cover, leaving the previous image's fields in place.
            override fun onPageSelected(position: Int) {
                val images = viewModel.getImages().value
                if (position < images.size) {
                    // messageId follows the selected page, so a later emission from the collector
                    // re-selects the image the user is on rather than the first one opened.
                    messageId = images[position].imageId
                    fileName = images[position].fileName ?: ""
                    time = images[position].time
                    mimeType = MimeTypeMap.getFileExtensionFromUrl(fileName)
                    file = images[position].file
                    toolbar.title = images[position].displayName
                    ToolbarUtils.setSubtitle(toolbar, formatRelativeDate(time) + ", " + TextUtils2.formatTime(time))
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    private fun onNavigateClick(view: View) {
        // Back navigation pops this fragment off the activity's back stack.
        onBackPressed()
    }

    private fun onPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            // Saves the image of the page that was current when the request was launched, using
            // the fields set by the collector or page listener.
            FileUtils.saveFile(requireContext(), null, fileName, file)
        } else {
            ScreenUtil.showToast(
                resources.getString(StringIds.permission_storage_denied),
                Toast.LENGTH_SHORT
            )
        }
    }

    private fun onMenuItemSelected(item: MenuItem): Boolean {
        val items = viewModel.getImages().value
        val index = imagePager.getCurrentItem()
        // The file is taken from the view model's list at the pager position, not from the file
        // field.
        val file = items[index].file
        var fileName = fileName
        if (fileName.contains(".")) {
            // Keeps the first dot and everything after it, so "photo.jpg" becomes ".jpg"; this
            // shortened name is passed only to shareFile, while saving uses the full name in
            // this.fileName.
            fileName = fileName.substring(fileName.indexOf("."))
        }
        if (item.itemId == ViewIds.menu_share) {
            FileUtils.shareFile(requireContext(), fileName, null, file)
        } else if (item.itemId == ViewIds.menu_save) {
            //On Lollipop MR1 and below, only save if the permission is already granted
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (ContextCompat.checkSelfPermission(
                        requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // On these versions no request is made; a missing permission simply ends the
                    // save.
                    return false
                }
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (ContextCompat.checkSelfPermission(
                        requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Set only when the dialog is shown, so that the pause it causes keeps the
                    // translucent bars and the hidden chat toolbar; onResume clears it again.
                    permissionPending = true
                    permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    return false
                }
            }
            // Reached when the permission is granted or not needed on this version.
            FileUtils.saveFile(requireContext(), null, this.fileName, file)
        }
        // Returns false for every item, including after a share or save.
        return false
    }

    private fun formatAbsoluteDate(time: Long): String? {
        val sdf = SimpleDateFormat("yyyy", Locale.getDefault())
        // SimpleDateFormat.format sets the formatter's calendar to the formatted instant, so
        // reading YEAR afterwards gives the current year here and the image's year after the next
        // call.
        sdf.format(System.currentTimeMillis())
        val year = sdf.calendar[Calendar.YEAR]
        sdf.format(time)
        // The year is omitted for dates in the current year and shown as two digits otherwise.
        return if (year == sdf.calendar[Calendar.YEAR]) {
            SimpleDateFormat("MMM dd", Locale.getDefault()).format(time)
        } else {
            SimpleDateFormat("MMM dd, yy", Locale.getDefault()).format(time)
        }
    }

    /**
     * Sets the given calendar to midnight in the default time zone and returns the same, mutated
     * instance.
     */
    private fun resetTime(cal: Calendar): Calendar {
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        return cal;
    }

    /**
     * Times strictly after today's midnight give the today string and those strictly after
     * yesterday's midnight give the yesterday string, so an instant exactly at midnight falls into
     * the earlier bucket; anything older gets an absolute date.
     */
    fun formatRelativeDate(time: Long): String? {
        val today = resetTime(Calendar.getInstance())
        val yesterday = Calendar.getInstance()
        yesterday.add(Calendar.DATE, -1)
        resetTime(yesterday)
        // Reading resources throws when the fragment is not attached, so it is wrapped and the
        // provider's application resources are used instead; the result is null if neither is
        // available.
        val resources = runCatching {
            this@ImageViewerFragment.resources
        }.getOrNull()
        return if (time > today.timeInMillis) {
            (resources ?: MobilistenInitProvider.application()?.resources)
                ?.getString(StringIds.today)
        } else if (time > yesterday.timeInMillis) {
            (resources ?: MobilistenInitProvider.application()?.resources)
                ?.getString(StringIds.yesterday)
        } else {
            formatAbsoluteDate(time)
        }
    }

    override fun onBackPressed(): Boolean {
        // True only when a back stack entry was actually popped; false with no activity or an
        // empty stack.
        return activity?.supportFragmentManager?.popBackStackImmediate() == true
    }
}
