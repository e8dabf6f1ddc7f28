/*
 * Hosts a two-page ViewPager2 of gallery tabs and loads the device's media list once for both
 * pages. onCreateView builds the pager and tabs, then starts a MediaStoreDataLoader through
 * LoaderManager. When the loader delivers, onLoadFinished stores the list in viewModel and asks
 * each page, found through getTabFragment, to reload. Page changes also ask the selected page to
 * reload, but only while loaded is true.
 */
package com.velvitia.face.paste.util.hgallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.velvitia.face.paste.R

class GalleryFragment : BaseGalleryFragment(), LoaderManager.LoaderCallbacks<List<MediaStoreData>> {

    val logTag: String = " [ FragmentGallery ] "

    private var pagerAdapter: GalleryPagerAdapter? = null
    private var viewPager: ViewPager2? = null
    private var loaded: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        inflateRootView(inflater, container, R.layout.fragment_gallery)

        // hasMore stays false until onLoadFinished has stored a list.
        viewModel.hasMore = false

        rootView?.let { rootView ->
            rootView.findViewById<View>(R.id.toolbarPanel).isGone= true

            viewPager = rootView.findViewById(R.id.viewPager)

            pagerAdapter = GalleryPagerAdapter(childFragmentManager, lifecycle)
            viewPager?.adapter = pagerAdapter

            // Opens on the second page without animation; the page callback is registered after
            // this jump, so it does not see it.
            viewPager?.setCurrentItem(1, false)
            viewPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int,
                ) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                }

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)

                    if (loaded) {
                        when (position) {
                            0 -> getTabFragment(0)?.loadMedia(false)
                            1 -> getTabFragment(1)?.loadMedia(false)
                        }
                    }
                }
            })

            val tabLayout = rootView.findViewById<TabLayout>(R.id.tabLayout)
            // The mediator names each tab through configureTab and keeps tab selection and pager
            // page in step.
            TabLayoutMediator(tabLayout, viewPager!!) { tab, position ->
                configureTab(tab, position)
            }.attach()
        }

        // initLoader reuses the loader kept under this id, so after a view recreation its existing
        // list is delivered again rather than queried anew.
        LoaderManager.getInstance(this).initLoader(R.id.loader_on_create, null, this)

        return rootView
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // The pager restores its page without telling the tabs, so the tab of the shown page is selected.
        viewPager?.let { rootView?.findViewById<TabLayout>(R.id.tabLayout)?.getTabAt(it.currentItem)?.select() }
    }

    override fun onLoadFinished(loader: Loader<List<MediaStoreData>>, data: List<MediaStoreData>?) {
        // changed only becomes false when both the old and new lists exist and have the same size:
        // 120 items before and 120 now gives false, and 120 then 121 gives true. A first load with
        // no earlier list also gives true.
        var changed = true

        val prevList = viewModel.sourceItems

        if (data != null && prevList != null) {
            changed = data.size != prevList.size
        }

        // The list is stored and hasMore is set even when the list is null or empty, before the
        // error dialog and early return, so the tabs are not asked to reload in that case.
        viewModel.sourceItems = data
        viewModel.refreshUniqueItems()
        viewModel.hasMore = true

        if (data.isNullOrEmpty()) {
            hostActivity?.showErrorDialog("Data not found.")

            return
        }

        getTabFragment(0)?.loadMedia(changed)
        getTabFragment(1)?.loadMedia(changed)
    }



    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<MediaStoreData>> {
        return MediaStoreDataLoader(requireContext())
    }

    override fun onLoaderReset(loader: Loader<List<MediaStoreData>>) {
    }

    private fun getTabFragment(position: Int): GalleryResultFragment? {
        // Pages are looked up by the tag "f" plus position, so page 1 is "f1"; null comes back
        // when no child has that tag yet or when it is not a GalleryResultFragment.
        val tag = "f$position"
        return childFragmentManager.findFragmentByTag(tag) as? GalleryResultFragment
    }

    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        // Every position above 1 reuses the second title, so tab_titles needs at least two
        // entries.
        val tabTitles = resources.getStringArray(R.array.tab_titles)

        when (position) {
            0 -> tab.text = tabTitles[0]
            1 -> tab.text = tabTitles[1]
            else -> tab.text = tabTitles[1]
        }
    }

}
