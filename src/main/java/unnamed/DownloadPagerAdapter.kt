/*
 * Supplies a ViewPager with fragments and tab titles kept in two parallel lists, where the same
 * index gives a page's fragment and its title. Pages are registered through addFragment, and the
 * pager reads them back through getItem, getCount and getPageTitle.
 */
package unnamed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class DownloadPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    private val fragmentList = ArrayList<Fragment>()
    private val titleList = ArrayList<String>()

    /**
     * Returns the stored instance rather than building a new one; an out-of-range position throws.
     */
    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titleList[position]
    }

    /**
     * Appends to both lists together so their indexes stay aligned; adding after the pager is
     * attached needs notifyDataSetChanged.
     */
    fun addFragment(fragment: Fragment, title: String) {
        fragmentList.add(fragment)
        titleList.add(title)
    }
}
