package adapters

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import com.zoho.livechat.android.modules.messages.ui.ImageViewerViewModel

/**
 * The image viewer's pages: one image each, from its local file. A tap on an image sends the local
 * broadcast "201", which toggles the viewer's toolbar.
 */
class ImagePagerAdapter(private val activity: FragmentActivity, items: List<Any>) : PagerAdapter() {

    private var images: List<ImageViewerViewModel.Image> = items.filterIsInstance<ImageViewerViewModel.Image>()

    fun setImages(images: List<ImageViewerViewModel.Image>) {
        this.images = images
    }

    override fun getCount() = images.size

    override fun isViewFromObject(view: View, item: Any) = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(activity)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        images[position].file?.let { imageView.setImageBitmap(BitmapFactory.decodeFile(it.path)) }
        imageView.setOnClickListener {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("201"))
        }
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    // Pages are rebuilt when the list changes.
    override fun getItemPosition(item: Any) = POSITION_NONE
}
