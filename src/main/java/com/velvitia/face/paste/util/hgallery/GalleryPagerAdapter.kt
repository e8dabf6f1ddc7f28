package com.velvitia.face.paste.util.hgallery

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * The two gallery pages: 0 all photos, 1 folders. Default item ids are kept, so the pages carry
 * the tags "f0" and "f1" that GalleryFragment looks them up by.
 */
class GalleryPagerAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) :
    FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment =
        if (position == 0) AllViewFragment() else MediaFolderFragment()
}
