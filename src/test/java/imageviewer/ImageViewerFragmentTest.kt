/*
 * Tests the full-screen image viewer fragment inside a real chat screen. Before each test it saves
 * three image messages and one text message for chat c1, opens the viewer at the second image and
 * waits for the pager to load. After each test it clears the FileProvider cache, resets SDK_INT,
 * destroys the activity and stops the server. Tests act through the pager and toolbar menu and
 * read intents, permission requests, toasts and written bytes from Robolectric shadows.
 */
package imageviewer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import android.os.Bundle
import chatserver.ChatServer
import com.zoho.livechat.android.R
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import helpers.TextUtils2
import model.ChatAttachment
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import store.ChatDatabase
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ImageViewerFragmentTest {
    private lateinit var server: ChatServer
    private lateinit var controller: ActivityController<ChatActivity>
    private lateinit var activity: ChatActivity
    private lateinit var fragment: ImageViewerFragment
    /**
     * Today's 00:00.000 in the default time zone.
     */
    private val midnight = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    /**
     * A fixed past time, old enough that its subtitle uses the full form with month, two-digit
     * year and 12-hour clock instead of Today or Yesterday.
     */
    private val old = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2020-03-05 14:30")!!.time
    /**
     * Taken once per test instance, so the saved message and the expected Today subtitle use the
     * same value.
     */
    private val now = System.currentTimeMillis()
    /**
     * Files in message order, so files[i] holds photo i's bytes for comparing with saved copies.
     */
    private val files = mutableListOf<File>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls for up to five seconds, idling the main looper before each check so posted work can
     * finish; check throws IllegalStateException with timed out at the deadline.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        idle()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    @Before
    fun openViewer() {
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java)
        // The chat screen's server (started before the JVM's first chat call, as the README says).
        server = ChatServer().start(RuntimeEnvironment.getApplication())
        clearFileProviderCache()
        val chat = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra(ChatActivity.CHAT_ID, "c1")
        controller = Robolectric.buildActivity(ChatActivity::class.java, chat).setup()
        activity = controller.get()
        // Three image messages of chat c1 with their local files (an old one, one at midnight
        // today, which counts as yesterday, and one now), and a text message.
        val store = ChatDatabase.getInstance(activity)
        // Index i ties id, sender, file and time together: m2 is Sender 1 with photo1.png at
        // midnight.
        listOf("m1" to old, "m2" to midnight, "m3" to now).forEachIndexed { i, (id, time) ->
            val file = File(activity.filesDir, "chat_files/photo$i.png").apply { parentFile!!.mkdirs() }
            // A 4x4 PNG gives each file real bytes, whose length is stored as the media size.
            file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            files += file
            store.saveMessage(ChatAttachment(id, "c1", "u$i", "Sender $i", null, ChatAttachment.MessageType.Image, ChatAttachment.MessageOrder.Sent, time).apply {
                media = ChatAttachment.MessageMedia("photo$i.png", file.length(), "image/png")
                localMedia = ChatAttachment.LocalMedia(file.path)
            })
        }
        // A text message the viewer must leave out, since the wait below expects three pages.
        store.saveMessage(ChatAttachment("t1", "c1", "u1", "Sender 1", "hi", createdTime = now))
        fragment = ImageViewerFragment()
        // These point at m2, the second image by time, so the pager should open at index 1.
        fragment.arguments = Bundle().apply {
            putString("chat_id", "c1"); putString("message_id", "m2"); putString("display_name", "Sender 1")
            putString("file_name", "photo1.png"); putLong("time", midnight)
        }
        // On the back stack, so popping it returns to the chat screen, which the toolbar checks
        // rely on.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit()
        waitUntil { pager().adapter?.count == 3 && pager().currentItem == 1 }
    }

    // FileProvider keeps the first app's folders in a static cache; each test has a new app.
    private fun clearFileProviderCache() = ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()

    @After
    fun close() {
        clearFileProviderCache()
        // SDK_INT is static; setting 35 here keeps the 28 set by the save tests out of later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        controller.destroy()
        server.stop()
    }

    private fun pager() = fragment.requireView().findViewById<ImagePager>(R.id.siq_imagepager)
    private fun toolbar() = fragment.requireView().findViewById<Toolbar>(R.id.siq_chatimagesview_toolbar)
    /**
     * Runs the menu action as if tapped, then idles so posted work finishes before any assertion.
     */
    private fun menu(id: Int) = toolbar().menu.performIdentifierAction(id, 0).also { idle() }

    @Test
    fun opensAtTheImageWithSenderAndDayAndHidesTheChatToolbar() {
        assertEquals("Sender 1", toolbar().title)
        assertEquals("Yesterday, " + TextUtils2.formatTime(midnight), toolbar().subtitle)
        assertFalse(activity.supportActionBar!!.isShowing)
        activity.supportFragmentManager.popBackStackImmediate()
        idle()
        assertTrue(activity.supportActionBar!!.isShowing)
    }

    @Test
    fun swipingMovesTitleSubtitleAndCurrentFile() {
        // smoothScroll false changes the page at once, so title and subtitle can be checked with
        // no animation pending.
        pager().setCurrentItem(2, false)
        assertEquals("Sender 2", toolbar().title)
        assertEquals("Today, " + TextUtils2.formatTime(now), toolbar().subtitle)
        pager().setCurrentItem(0, false)
        assertEquals("Sender 0", toolbar().title)
        assertEquals("Mar 05, 20, 02:30 PM", toolbar().subtitle)
        // Sharing from page 0 must send photo0, so the current file follows the page.
        menu(R.id.menu_share)
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.path!!.endsWith("photo0.png"))
    }

    @Test
    fun shareSendsAnImageIntentAndSaveCopiesToSharedPictures() {
        menu(R.id.menu_share)
        val chooser = shadowOf(activity).nextStartedActivity
        // The share is a chooser wrapping ACTION_SEND, so the real intent is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertTrue(shared.type!!.startsWith("image/"))
        assertEquals("digital.signage.software.editor.chatfiles", shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
        // From Android 10 on the copy goes through MediaStore, with no permission needed.
        val saved = ByteArrayOutputStream()
        // Bytes written to this MediaStore URI land in saved, so the copy can be compared with
        // photo1's file.
        shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        menu(R.id.menu_save)
        assertEquals("photo1.png", shadowOf(activity.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertArrayEquals(files[1].readBytes(), saved.toByteArray())
    }

    @Test
    fun saveOnApi28AsksForStoragePermissionAndToastsADenial() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        // On API 28 the save writes straight to this file in the public Pictures folder.
        val target = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo1.png")
        menu(R.id.menu_save)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        assertFalse(target.exists())
        // Delivers a denial as the system would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(activity.getString(R.string.permission_storage_denied), ShadowToast.getTextOfLatestToast())
        assertFalse(target.exists())
        // With the permission held, the second save writes the file without asking again.
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        menu(R.id.menu_save)
        assertArrayEquals(files[1].readBytes(), target.readBytes())
    }

    @Test
    fun saveOnApi28WithThePermissionHeldThenLeavingShowsTheChatToolbar() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        menu(R.id.menu_save)
        activity.supportFragmentManager.popBackStackImmediate()
        idle()
        assertTrue(activity.supportActionBar!!.isShowing)
    }

    @Test
    fun tapTogglesToolbarAndSystemBarsAndBackPopsTheScreen() {
        // The first tap hides the toolbar and sets the full-screen flag; the second restores both.
        pager().getChildAt(0).performClick()
        idle()
        assertEquals(View.INVISIBLE, toolbar().visibility)
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        pager().getChildAt(0).performClick()
        idle()
        assertEquals(View.VISIBLE, toolbar().visibility)
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, activity.window.decorView.systemUiVisibility)
        (0 until toolbar().childCount).map { toolbar().getChildAt(it) }.first { it is ImageButton }.performClick()
        idle()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertNull(activity.supportFragmentManager.findFragmentById(android.R.id.content))
        assertTrue(activity.supportActionBar!!.isShowing)
    }
}
