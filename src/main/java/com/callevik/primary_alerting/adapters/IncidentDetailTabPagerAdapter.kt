/*
 * Supplies a ViewPager2 with two fixed pages for one incident: a responders page with id 123 and a
 * close page with id 789. Both fragments are built up front, and each receives the incident in its
 * arguments under the key "Incident". createFragment, getItemId and containsItem all read the same
 * fragmentList, so each page id stays tied to its position. setIncident passes a newer incident to
 * whichever instances are actually on screen, but only to those whose view exists.
 */
package com.callevik.primary_alerting.adapters

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.callevik.primary_alerting.fragments.IncidentDetailPagerCloseViewFragment
import com.callevik.primary_alerting.fragments.IncidentDetailPagerRespondersViewFragment
import com.callevik.primary_alerting.models.Incident

class IncidentDetailTabPagerAdapter(private val fa: FragmentActivity, incident: Incident) :
    FragmentStateAdapter(fa) {
    //region Variables
    /***
     * PROPERTIES
     */
    private var incident: Incident = incident
    /**
     * The order is fixed: index 0 must be the responders fragment and index 1 the close fragment,
     * because setIncident casts by position.
     */
    private val fragmentList = ArrayList<PagerFragmentItem>()
    //endregion

    //region Init
    /***
     * INITIALIZE
     */
    init {
        setupAdapter()
    }
    //endregion

    //region Methods
    /***
     * METHODS
     */
    private fun setupAdapter() {
        // Both fragments share this one Bundle, which holds the incident given at construction; a
        // later setIncident does not change it.
        val bundle = bundleOf("Incident" to incident)

        fragmentList.add(
            PagerFragmentItem(
                123,
                IncidentDetailPagerRespondersViewFragment().apply {
                    arguments = bundle
                })
        )
        fragmentList.add(
            PagerFragmentItem(
                789,
                IncidentDetailPagerCloseViewFragment().apply {
                    arguments = bundle
                })
        )
    }

    override fun createFragment(position: Int): Fragment {
        // The pre-built instance is returned, so each position always yields the same fragment
        // object.
        return fragmentList[position].Frag
    }

    override fun getItemCount(): Int {
        return fragmentList.size
    }

    override fun getItemId(position: Int): Long {
        return fragmentList[position].Id
    }

    /**
     * This agrees with getItemId because both read the same ids, so a restored page whose id is in
     * the list is kept.
     */
    override fun containsItem(itemId: Long): Boolean {
        return fragmentList.any { f -> f.Id == itemId }
    }

    fun setIncident(newIncident: Incident) {
        incident = newIncident

        if (fragmentList.any()) {
            // After the activity is recreated, the pager shows the fragments restored under the
            // "f" + id tags of FragmentStateAdapter, and the pre-built ones are never added.
            fun shown(i: Int) = fragmentList[i].Frag.takeIf { it.isAdded }
                ?: fa.supportFragmentManager.findFragmentByTag("f" + fragmentList[i].Id) ?: fragmentList[i].Frag
            // The casts rely on the list order; if the entries were swapped, these lines would
            // throw ClassCastException.
            val respondersFrag = shown(0) as IncidentDetailPagerRespondersViewFragment
            val closeFrag = shown(1) as IncidentDetailPagerCloseViewFragment
            // A fragment whose view does not exist yet is skipped and gets no new incident from
            // this call.
            if (respondersFrag.view != null) respondersFrag.setIncident(incident)
            if (closeFrag.view != null) closeFrag.setIncident(incident)
        }
    }
    //endregion

    //region Helpers
    /***
     * HELPERS
     */
    private class PagerFragmentItem(var Id: Long, var Frag: Fragment)
    //endregion
}
