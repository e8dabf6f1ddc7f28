/*
 * Shows the gallery's media in a vertical grid and turns a tap on a cell into a pick. onCreateView
 * takes the activity-scoped MediaGalleryViewModel, inflates the layout and calls
 * setupRecyclerView, which wires the grid and click listener and may call loadMedia. loadMedia
 * builds the adapter and a Glide preloader on its first run, and afterwards only swaps in the view
 * model's sourceItems when asked to reload.
 */
package com.velvitia.face.paste.util.hgallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvitia.face.paste.ImageLoader
import com.velvitia.face.paste.R
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader
import com.velvitia.face.paste.adapter.RecyclerItemClickListener

class AllViewFragment : GalleryResultFragment() {

    val frgTag = " [ AllViewFrg ] "
    var rv: RecyclerView? = null

    private fun setupRecyclerView(root: ViewGroup) {
        rv = root.findViewById(R.id.rv)
        val columns = MediaGridAdapter.SPAN_COUNT
        val layoutManager = GridLayoutManager(activity, columns).also {
            it.orientation = RecyclerView.VERTICAL
        }
        rv?.setLayoutManager(layoutManager)
        rv?.setHasFixedSize(true)
        rv?.let { list ->
            list.addOnItemTouchListener(
                RecyclerItemClickListener(
                    activity, rv!!,
                    object : RecyclerItemClickListener.OnItemClickListener {
                        // A position for which getItem returns null is ignored; otherwise the
                        // item's uri and bucketName go to finishWithResult with result type 1.
                        override fun onItemClick(view: View?, position: Int) {
                            (rv?.adapter as MediaGridAdapter?)?.let { adapter ->
                                adapter.getItem(position)?.let {
                                    // With a null uri nothing happens unless the view model's
                                    // loadType is 2.
                                    finishWithResult(1, it.uri, it.bucketName)
                                }
                            }
                        }

                        override fun onItemLongClick(view: View?, position: Int) {}
                    })
            )
        }

       // The first loadMedia call is what creates the adapter, so if hasMore is false here the
       // grid has no adapter until loadMedia runs again.
       viewModel?.let { vm->
           if (vm.hasMore) {
               loadMedia(false)
           }
       }
    }

    override fun loadMedia(isReload: Boolean) {
        // Copied into locals so the null checks smart-cast; the mutable properties themselves
        // could not be smart-cast.
        val rv = rv
        val vm = viewModel
        if (rv == null || vm == null) return
        if (rv.getAdapter() == null) {
            val requestBuilderFactory = ImageLoader.withFragmentActivity(requireActivity())
            val adapter = MediaGridAdapter(
                requireActivity(),
                requireContext(),
                vm.sourceItems,
                requestBuilderFactory)
            // The adapter serves as both the preload model provider and the size provider, and up
            // to 4 items beyond the visible ones are preloaded while scrolling.
            val preloader = RecyclerViewPreloader(requestBuilderFactory, adapter, adapter, 4)
            rv.addOnScrollListener(preloader)
            rv.adapter = adapter

        } else {
            // 刷新数据
            if (isReload) {
                (rv.adapter as? MediaGridAdapter)?.replaceItems(vm.sourceItems)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Must be assigned before setupRecyclerView, whose loadMedia call returns early while
        // viewModel is null.
        viewModel = ViewModelProvider(requireActivity()).get(MediaGalleryViewModel::class.java)
        val rootView = inflater.inflate(R.layout.frg_gallery, container, false) as ViewGroup
        setupRecyclerView(rootView)

        return rootView
    }
}
