/*
 * Reuses the ticket list pager layout to show four debug pages in tabs, with the footer hidden and
 * the navigation hidden under a fixed headline. The titles list fixes both the tab count and the
 * labels, while getItem maps each position to a new page fragment, so both must keep the same
 * order.
 */
package de.rendavia.mticket.fragment.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import de.rendavia.mticket.BaseFragment
import de.rendavia.mticket.debug.DebugOptionsFragment
import de.rendavia.mticket.fragment.backend.BackendListFragment
import de.rendavia.mticket.fragment.debug.invocation.InvocationListFragment
import de.rentero.mobile.android.R

/**
 * The debug screen (a long press on the information screen's footer): options, the library's
 * latest calls, the backends and the timetable test page.
 */
class DebugPagerFragment : BaseFragment() {

    private val pages = listOf("Options", "Invocations", "Backends", "Timetable")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.eos_ms_fragment_ticketlist_pager, container, false)
        val pager = view.findViewById<ViewPager>(R.id.rentero_ticketlist_pager)
        // Pages are child fragments; the state adapter may destroy off-screen pages and keep only
        // their saved state, and with this behavior only the shown page is resumed.
        pager.adapter = object : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = pages.size

            override fun getPageTitle(position: Int) = pages[position]

            // Any position past 2 falls to the timetable page, so a title added to pages without a
            // new branch also shows the timetable.
            override fun getItem(position: Int): Fragment = when (position) {
                0 -> DebugOptionsFragment()
                1 -> InvocationListFragment()
                2 -> BackendListFragment()
                else -> TimetableFragment()
            }
        }
        view.findViewById<TabLayout>(R.id.rentero_ticketlist_tabs).setupWithViewPager(pager)
        view.findViewById<View>(R.id.rentero_ticketlist_footer).visibility = View.GONE
        return view
    }

    override fun setupNavigation() {
        super.setupNavigation()
        navigationController.hide()
        navigationController.setHeadline("Debug")
    }
}
