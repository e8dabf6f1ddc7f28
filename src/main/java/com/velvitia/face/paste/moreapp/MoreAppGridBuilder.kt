/*
 * Builds "more apps" promotion views inside a caller's LinearLayout, either as a three-column grid
 * of icon-and-title cells or as a vertical list of title-and-image cards. Every item is clickable:
 * a click first reports to the optional listener and then opens the app's market URI through
 * IntentUtil. Images go from loadImage to loadInto, where Glide applies a shape transform and a
 * per-day cache signature, and the result may be masked again by roundBitmap. The fields shape,
 * strokeColor, borderWidth, listener and activity are read when an image finishes loading or a
 * cell is clicked, not when views are built, so changing them later affects later loads and
 * clicks.
 */
package com.velvitia.face.paste.moreapp

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.signature.ObjectKey
import com.velvitia.base.moreapp.AppInfo
import com.velvitia.base.util.DensityUtil
import com.velvitia.base.util.IntentUtil
import com.velvitia.face.paste.R

import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps no list of the views it creates, so each build call only appends to the given layout.
 */
class MoreAppGridBuilder {

    // ---------- Init ----------
    private val context: Context?

    var activity: Activity? = null

    // ---------- Styling / optional properties ----------
    var shape: Int = SHAPE_DEFAULT        // use SHAPE_* constants
    /**
     * Used only for the ring that roundBitmap draws around circular images.
     */
    @ColorInt
    var strokeColor: Int = Color.WHITE
    var listener: AdClickListener? = null
    /**
     * Any positive value turns on the extra roundBitmap pass in loadInto, so the default of 1 runs
     * it; it also sets the canvas offset and the corner radius of the non-circle mask.
     */
    var borderWidth: Float = 1f         // pixels

    companion object {
        /**
         * Passed as the first argument of every onAdClicked call made by this class.
         */
        const val SOURCE = "moreapp"

        // Shape flags
        const val SHAPE_DEFAULT = 0
        /**
         * SHAPE_DEFAULT gets no Glide transform; SHAPE_CIRCLE and SHAPE_ROUNDED each pick one in
         * loadInto.
         */
        const val SHAPE_CIRCLE = 1
        /**
         * In roundBitmap every value except SHAPE_CIRCLE, this one included, uses the
         * rounded-rectangle mask.
         */
        const val SHAPE_ROUNDED = 2
    }

    // ---------- Constructors ----------

    constructor(activity: Activity?, context: Context?) {
        // All created views use this context, and activity is what openUri and buildListItems
        // need.
        this.context = context
        this.activity = activity
    }

    /**
     * Sets the styling at construction; it is the same as setting the three vars after the short
     * constructor.
     */
    constructor(
        activity: Activity?,
        context: Context?,
        shape: Int,
        @ColorInt strokeColor: Int,
        borderWidth: Float
    ) {
        this.context = context
        this.activity = activity
        this.shape = shape
        this.strokeColor = strokeColor
        this.borderWidth = borderWidth
    }

    // ---------- Public API ----------

    fun addGridItems(lin_root: LinearLayout, list_more: List<AppInfo>) {
        // Uses the theme's text size and color, through buildGridRows' defaults of -1 and false.
        buildGridRows(lin_root, list_more)
    }

    /**
     * Disables the color, so only the text size differs from the theme.
     */
    fun addGridItemsSized(lin_root: LinearLayout, list_more: List<AppInfo>, textSize: Int) {
        buildGridRows(lin_root, list_more, textSize, colorEnabled = false)
    }

    fun addGridItemsStyled(
        lin_root: LinearLayout,
        list_more: List<AppInfo>,
        textSize: Int,
        colorEnabled: Boolean
    ) {
        // The textColor default of white applies here, because this overload does not pass a
        // color.
        buildGridRows(lin_root, list_more, textSize, colorEnabled)
    }

    // ---------- Internal view builders ----------

    /**
     * Builds 3-column grid rows inside [lin_root].
     * Pass textSize < 0 to use the theme default.
     * Pass colorEnabled = true + [textColor] to apply a custom text color.
     */
    fun buildGridRows(
        lin_root: LinearLayout,
        list_more: List<AppInfo>,
        textSize: Int = -1,
        colorEnabled: Boolean = false,
        textColor: Int = Color.WHITE
    ) {
        // Rounded up, so 7 items give 3 rows, with the last row holding one item and two filler
        // cells, and 6 items give 2 full rows.
        val rowCount = (list_more.size + 2) / 3

        // Each row is a horizontal LinearLayout; lin_root is expected to stack the rows, for
        // example as a vertical layout.
        for (row in 0 until rowCount) {
            val rowLayout = LinearLayout(context)
            rowLayout.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            rowLayout.orientation = LinearLayout.HORIZONTAL

            for (col in 0 until 3) {
                // Fills by rows, so with 7 items row 2 col 0 gives index 6, the last item, and
                // cols 1 and 2 become fillers.
                val index = row * 3 + col

                if (index < list_more.size) {
                    val app: AppInfo = list_more[index]
                    val itemLayout = LinearLayout(context)
                    itemLayout.layoutParams = LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                    )
                    // Padding values here are raw pixels, not dp.
                    itemLayout.setPadding(10, 10, 10, 10)
                    itemLayout.gravity = Gravity.CENTER
                    itemLayout.orientation = LinearLayout.VERTICAL
                    itemLayout.setBackgroundResource(R.drawable.row_line)
                    itemLayout.isClickable = true
                    // The listener runs before the URI opens, and it is read at click time, so
                    // setting it after building still takes effect.
                    itemLayout.setOnClickListener {
                        listener?.onAdClicked(SOURCE, app.title, app.marketUri)
                        openUri(app.marketUri)
                    }

                    val appIcon = ImageView(context)
                    // A fixed 64 dp square for every icon, whatever the image's aspect ratio.
                    val iconSize = DensityUtil.dpToPx(context, 64)
                    appIcon.layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
                    loadImage(appIcon, app.iconUrl)

                    val appTitle = TextView(context)
                    appTitle.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    appTitle.gravity = Gravity.CENTER
                    appTitle.text = app.title

                    // setTextSize(float) reads the value as sp; 0 is accepted and gives zero-size
                    // text, while any negative value keeps the theme size.
                    if (textSize >= 0) {
                        appTitle.setTextSize(textSize.toFloat())
                    }
                    if (colorEnabled) {
                        appTitle.setTextColor(textColor)
                    }
                    appTitle.setPadding(5, 5, 5, 5)

                    itemLayout.addView(appIcon)
                    itemLayout.addView(appTitle)
                    rowLayout.addView(itemLayout)
                } else {
                    // The filler keeps weight 1 so that real cells in a short last row stay one
                    // third of the width instead of stretching.
                    val emptyView = LinearLayout(context)
                    emptyView.layoutParams = LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                    )
                    emptyView.setPadding(7, 7, 7, 7)
                    emptyView.gravity = Gravity.CENTER
                    emptyView.orientation = LinearLayout.VERTICAL
                    rowLayout.addView(emptyView)
                }
            }

            // Existing children of lin_root are left in place, so calling this twice shows the
            // list twice.
            lin_root.addView(rowLayout)
        }
    }

    fun buildListItems(lin_root: LinearLayout, list_more: List<AppInfo>) {
        // activity must be set before this call, or the !! throws.
        val density = activity!!.resources.displayMetrics.density
        // With density 2.0 this is 2 × 160 × 0.225 = 72, which dpToPx then takes as a dp count.
        val baseHeight = (density * 160 * .225f).toInt()


        val targetHeight = DensityUtil.dpToPx(context, baseHeight)
        // Vertical margin between cards; its half is also the title padding.
        val margin = DensityUtil.dpToPx(context, 5)

        for (app in list_more) {
            val cardLayout = LinearLayout(context)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(0, margin, 0, margin)
            cardLayout.layoutParams = lp
            cardLayout.orientation = LinearLayout.VERTICAL
            // Alpha 180 of 255 leaves the card background partly see-through.
            cardLayout.setBackgroundColor(Color.argb(180, 30, 30, 30))
            cardLayout.isClickable = true
            cardLayout.setOnClickListener {
                listener?.onAdClicked(SOURCE, app.title, app.marketUri)
                openUri(app.marketUri)
            }

            val appTitle = TextView(context)
            appTitle.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            appTitle.text = app.title
            // Integer division, so a 5 dp margin of 15 px gives 7 px of padding.
            val padding = margin / 2
            appTitle.setPadding(padding, padding, padding, padding)
            appTitle.textSize = 16f

            val appImage = ImageView(context)
            appImage.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                targetHeight
            )
            // FIT_XY stretches the image to the full width and the computed height, without
            // keeping its aspect ratio.
            appImage.scaleType = ImageView.ScaleType.FIT_XY
            loadImage(appImage, app.iconUrl)

            cardLayout.addView(appTitle)
            cardLayout.addView(appImage)
            lin_root.addView(cardLayout)
        }
    }

    private fun loadImage(view: ImageView, url: String?) {
        // A null URL starts no load, so the ImageView keeps whatever it already showed.
        if (url == null) return
        val finalUrl = if (url.endsWith("appspot.com")) {
            url.replace("http://", "https://")
        } else {
            url
        }
        loadInto(view, finalUrl)
    }

    private fun openUri(uri: String) {
        IntentUtil.openUri(activity, uri)
    }

    // ---------- Glide helpers ----------

    fun setClickListener(clickListener: AdClickListener?) {
        // Same effect as assigning listener directly.
        listener = clickListener
    }

    /**
     * Masks a bitmap to a circle or a rounded rectangle on a canvas enlarged by the border, and
     * for circles it draws a ring of strokeColor. Example: 100×80 with borderWidth 2 gives a
     * 104×84 output, centre (52, 42) and radius 40, so the circle fits the shorter side.
     */
    fun roundBitmap(
        bitmap: Bitmap,
        borderWidth: Float,
        @ColorInt strokeColor: Int = Color.WHITE
    ): Bitmap {
        // The fractional part is dropped, so a border of 1.5 adds 3 px, while the offset stays
        // 1.5.
        val extra = (2 * borderWidth).toInt()

        val raw = bitmap
        val half = raw.width / 2
        val halfH = raw.height / 2
        val cx = half + borderWidth
        val cy = halfH + borderWidth
        val radius = Math.min(half, halfH).toFloat()

        val output = Bitmap.createBitmap(
            raw.width + extra,
            raw.height + extra,
            Bitmap.Config.ARGB_8888
        )

        val paint = Paint()
        val canvas = Canvas(output)
        // Starts fully transparent, so SRC_IN later keeps the image only where the mask was
        // painted.
        canvas.drawARGB(0, 0, 0, 0)
        paint.isAntiAlias = true

        paint.style = Paint.Style.FILL
        if (shape == SHAPE_CIRCLE) {
            canvas.drawCircle(cx, cy, radius, paint)
        } else {
            val rect = RectF()
            rect.set(0f, 0f, output.width.toFloat(), output.height.toFloat())
            // Only for the non-circle mask, whose corner radius equals borderWidth.
            canvas.drawRoundRect(rect, borderWidth, borderWidth, paint)
        }

        // The mask must already be drawn, because SRC_IN draws the source only over pixels that
        // the mask has made opaque.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(raw, borderWidth, borderWidth, paint)
        // Cleared so that the ring below draws normally over the image.
        paint.xfermode = null

        // Rounded and default shapes get no ring, only the mask.
        if (shape == SHAPE_CIRCLE && borderWidth > 0f) {
            paint.style = Paint.Style.STROKE
            paint.color = strokeColor
            paint.strokeWidth = borderWidth
            canvas.drawCircle(cx, cy, radius, paint)
        }

        return output
    }

    /**
     * model goes to Glide's load unchanged, so it can be a URL string or any other type that Glide
     * accepts.
     */
    fun <T> loadInto(view: ImageView, model: T) {
        var builder: RequestBuilder<Bitmap> = Glide.with(view.context)
            .asBitmap()
            .load(model)

        if (shape == SHAPE_ROUNDED) {
            // RoundedCorners takes its radius in pixels, so these corners look smaller on denser
            // screens.
            builder = builder.apply(RequestOptions().transform(CenterCrop(), RoundedCorners(6)))
        } else if (shape == SHAPE_CIRCLE) {
            builder = builder.apply(RequestOptions.circleCropTransform())
        }

        // Use daily signature to auto-invalidate cache each day
        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        // The signature key changes when the local date changes, so images cached under an earlier
        // day's key are fetched again.
        var date = dateFormat.format(Date())
        if (date == null) {
            // Fallback key: whole days since the epoch in UTC, which also changes once a day.
            date = (System.currentTimeMillis() / (24 * 60 * 60 * 1000)).toString()
        }

        builder.signature(ObjectKey(date)).into(object : BitmapImageViewTarget(view) {
            // Replaces the target's default handling, so every loaded bitmap goes through the
            // masking and wrapping here.
            override fun setResource(rawBitmap: Bitmap?) {
                val res = view.resources
                var drawable: RoundedBitmapDrawable? = null
                if (rawBitmap != null) {
                    // The extra masking pass runs only when the builder's borderWidth is positive,
                    // and it uses the builder's shape as well.
                    val bitmapToSet =
                        if (this@MoreAppGridBuilder.borderWidth > 0f) roundBitmap(
                            rawBitmap,
                            this@MoreAppGridBuilder.borderWidth,
                            strokeColor
                        )
                        else rawBitmap
                    // The bitmap is wrapped in a RoundedBitmapDrawable, which allows the circular
                    // flag below.
                    drawable = RoundedBitmapDrawableFactory.create(res, bitmapToSet)

                    if (shape == SHAPE_CIRCLE) {
                        // Clips the drawable to a circle again at draw time, on top of Glide's
                        // circle crop and any roundBitmap mask.
                        drawable.isCircular = true
                    }
                }
                // A null bitmap leaves drawable null, which clears the ImageView.
                view.setImageDrawable(drawable)
            }
        })
    }
}
