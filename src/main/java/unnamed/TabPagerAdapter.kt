/*
 * Backs a ViewPager with fragments and tab titles kept in two parallel lists; addPage appends to
 * both, so index i pairs a fragment with its title.
 */
package unnamed

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class TabPagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm) {
    private val fragments: MutableList<Fragment> = ArrayList<Fragment>()
    private val titles: MutableList<String> = ArrayList<String>()

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }

    /**
     * Call order sets page order.
     */
    fun addPage(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
    }
}
