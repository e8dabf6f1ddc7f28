/*
 * Shows media as a list of folders that switches to a grid of one folder's items, and returns the
 * item the user picks. The list binds viewModel.uniqueItems. A folder tap fades the grid in, and
 * loadMediaForPath refills mediaItems, the list the grid's adapter was built with, from
 * viewModel.sourceItems. In the grid, position 0 leads back to the list and any other item is
 * passed to finishWithResult. viewMode records which view is shown so that applyViewMode can
 * restore it on a recreated view.
 */
package com.velvitia.face.paste.util.hgallery

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvitia.face.paste.ImageLoader
import com.velvitia.face.paste.R
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.velvitia.face.paste.adapter.RecyclerItemClickListener

class MediaFolderFragment : GalleryResultFragment() {
    var listView: RecyclerView? = null
    var gridView: RecyclerView? = null

    companion object {
        const val VIEW_MODE_LIST = 0
        const val VIEW_MODE_GRID = 1
    }

    /**
     * Holds VIEW_MODE_LIST or VIEW_MODE_GRID. It is a field, so it outlives the view and decides
     * which RecyclerView a new view shows first.
     */
    var viewMode: Int = VIEW_MODE_LIST

    var currentPath: String = ""

    var rootView: ViewGroup? = null

    /**
     * Kept across view recreations and passed as the same instance to each new MediaGridAdapter,
     * so the grid comes back with the last folder's items.
     */
    var mediaItems = ArrayList<MediaStoreData>()

    /**
     * isReload is ignored here. The current mode's adapter is always fully rebound.
     */
    override fun loadMedia(isReload: Boolean) {
        // Before onCreateView both views are null, so the call does nothing; the hidden view's
        // adapter is not refreshed here.
        if (viewMode == VIEW_MODE_LIST) {
            listView?.adapter?.notifyDataSetChanged()
        } else {
            gridView?.adapter?.notifyDataSetChanged()
        }
    }

    private fun showGrid() {
        if (view == null) return

        viewMode = VIEW_MODE_GRID

        animateViewVisibility(R.id.mediaGrid, true)
        animateViewVisibility(R.id.fileList, false)
    }

    private fun showList() {
        if (view == null) return

        viewMode = VIEW_MODE_LIST

        animateViewVisibility(R.id.mediaGrid, false)
        animateViewVisibility(R.id.fileList, true)
    }


    private fun animateViewVisibility(@IdRes viewId: Int, visible: Boolean) {
        // rootView is only set at the end of onCreateView, so until then the call returns without
        // changing any view.
        val view = (rootView ?: return).findViewById<View>(viewId)
        val animDuration = 200L

        if (visible) {
            if (view.isVisible) return  // 이미 보이면 return

            // Starting from alpha 0 after making the view visible gives a 200 ms fade-in rather
            // than a jump.
            view.alpha = 0f
            view.isVisible = true
            view.animate()
                .alpha(1f)
                .setDuration(animDuration)
                .start()
        } else {
            if (view.isGone) return  // 이미 사라지면 return

            view.alpha = 1f
            // The view stays laid out while it fades to 0 and is only set gone in the end action,
            // 200 ms later.
            view.animate()
                .alpha(0f)
                .setDuration(animDuration)
                .withEndAction { view.isGone = true }
                .start()
        }
    }


    private fun loadMediaForPath(path: String?) {
        // The list is rebuilt in place on every call. It starts with an entry holding Uri.EMPTY
        // and the name root, followed by each source item whose bucketName equals path, wrapped in
        // a new MediaStoreData. A null or empty path leaves only the first entry.
        mediaItems.clear()

        mediaItems.add(
            MediaStoreData(
                0,
                Uri.EMPTY,
                "root",
                "",
                0L,
                0,
                0,
                MediaStoreData.MediaType.IMAGE
            )
        )

        if (!path.isNullOrEmpty()) {
            // For a folder holding 3 of 50 source items, mediaItems ends with 4 entries, so grid
            // positions 1 to 3 are that folder's items.
            viewModel!!.sourceItems?.forEach { item ->
                if (path == item.bucketName) {
                    mediaItems.add(MediaStoreData(item))
                }
            }
        }
        // The grid's adapter holds mediaItems itself, so it is told the list was refilled.
        gridView?.adapter?.notifyDataSetChanged()
    }

    /**
     * Called first on every grid tap; the code gives it nothing to do.
     */
    private fun onItemTapped() {
    }

    private fun setupListView(rootView: View) {
        // The adapter and listener are attached only while listView is null, which onCreateView
        // ensures for each new view.
        if (listView == null) {
            listView = rootView.findViewById(R.id.fileList)
            listView?.adapter = FolderAdapter(requireContext(), viewModel!!.uniqueItems).apply {
                setItemListener(object : FolderAdapter.Listener {
                    override fun onItemClick(position: Int, aView: View) {
                        // NO_POSITION is ignored, as it cannot index uniqueItems.
                        if (position == RecyclerView.NO_POSITION) {
                            return
                        }

                        viewModel?.let { viewModel -> // viewModel null 체크
                            val clickedItem = viewModel.uniqueItems.get(position)
                            // showGrid sets viewMode to grid before the refill, so a later
                            // loadMedia call refreshes the grid adapter.
                            showGrid()

                            loadMediaForPath( clickedItem.bucketName)
                            currentPath = clickedItem.bucketName
                        }
                    }

                    override fun onItemLongClick(position: Int, aView: View) {

                    }
                })
            }

            listView?.layoutManager = LinearLayoutManager(context).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
        }
    }

    private fun setupGridView(rootView: ViewGroup) {
        gridView = rootView.findViewById<View>(R.id.mediaGrid) as RecyclerView

        // A vertical grid with MediaGridAdapter.SPAN_COUNT columns; setHasFixedSize tells
        // RecyclerView that content changes do not alter its own size.
        gridView!!.layoutManager = GridLayoutManager(activity, MediaGridAdapter.SPAN_COUNT).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        gridView!!.setHasFixedSize(true)

        gridView!!.addOnItemTouchListener(
            RecyclerItemClickListener(
                activity,
                gridView!!,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        onItemTapped()

                        // Position 0 is the entry that loadMediaForPath always puts first, so it
                        // acts as the way back to the folder list.
                        if (position == 0) {
                            showList()
                        } else {
                            // The tap position comes from the touch listener rather than from the
                            // adapter, so it is checked against itemCount before getItem is
                            // called.
                            val adapter = gridView!!.adapter as MediaGridAdapter?

                            if (adapter != null && position in 0..< adapter.itemCount) {
                                val clickedItem = adapter.getItem(position)

                                if (clickedItem != null) {
                                    finishWithResult(
                                        1,
                                        clickedItem.uri,
                                        clickedItem.bucketName
                                    )
                                }
                            }
                        }
                    }

                    override fun onItemLongClick(view: View?, position: Int) {
                    }
                })
        )

        setupGridAdapter()
    }

    private fun setupGridAdapter() {
        if (gridView == null) return

        val glideRequests = ImageLoader.withFragmentActivity(requireActivity())
        val mediaAdapter = MediaGridAdapter(requireActivity(), requireContext(), mediaItems, glideRequests)
            .apply {
                showCameraItem = true
            }

        gridView?.let {
            // Glide's preloader takes models and sizes from mediaAdapter and loads up to 4 items
            // ahead in the scroll direction.
            val preloader = RecyclerViewPreloader(glideRequests, mediaAdapter, mediaAdapter, 4)
            it.addOnScrollListener(preloader)

            it.adapter = mediaAdapter
        }
    }

    private fun applyViewMode(rootView: ViewGroup) {
        // Sets visibility at once, without the fades of showGrid and showList; a viewMode other
        // than the two constants leaves the layout's own visibility.
        if (viewMode == VIEW_MODE_LIST) {
            rootView.findViewById<View>(R.id.mediaGrid).isGone = true
            rootView.findViewById<View>(R.id.fileList).isVisible = true
        } else if (viewMode == VIEW_MODE_GRID) {
            rootView.findViewById<View>(R.id.mediaGrid).isVisible = true
            rootView.findViewById<View>(R.id.fileList).isGone = true
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The ViewModel is activity-scoped, so it outlives this fragment's view. It must be set
        // before setupListView, which reads it with !!.
        viewModel = ViewModelProvider(requireActivity()).get(MediaGalleryViewModel::class.java)
        val rootView = inflater.inflate(R.layout.fragment_media_folder, container, false) as ViewGroup

        // A kept page gets a new view after a return from the crop screen, so its list is bound anew.
        listView = null
        setupListView(rootView)
        setupGridView(rootView)
        applyViewMode(rootView)

        this.rootView = rootView

        return rootView
    }


}
