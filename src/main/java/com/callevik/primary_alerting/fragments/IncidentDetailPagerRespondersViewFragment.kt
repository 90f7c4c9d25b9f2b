/*
 * Shows the people who responded to an incident as a list sorted by the status of their response.
 * onCreate reads an Incident parcelable from the arguments and onCreateView inflates the view
 * binding. onActivityCreated then sets a vertical layout manager and passes the stored incident to
 * setIncident, which sorts the responses and installs a new adapter. setIncident can be called
 * again to show another incident, but only while the view binding exists.
 */
package com.callevik.primary_alerting.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.callevik.primary_alerting.adapters.GetIncidentRespondersAdapter
import com.callevik.primary_alerting.databinding.FragmentIncidentDetailRespondersViewBinding
import com.callevik.primary_alerting.models.Incident
import com.callevik.primary_alerting.models.IncidentResponse
import java.util.ArrayList

class IncidentDetailPagerRespondersViewFragment : Fragment() {
    private var _binding: FragmentIncidentDetailRespondersViewBinding? = null
    /**
     * Throws if read while _binding is null, so it only works between onCreateView and the end of
     * the view.
     */
    private val binding get() = _binding!!

    private var inci: Incident? = null

    // <editor-fold defaultstate="collapsed" desc="Overrides">
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Reads the parcelable under the key "Incident"; with no arguments, inci stays null.
            inci = it.getParcelable("Incident")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentIncidentDetailRespondersViewBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The layout manager is attached before setIncident sets the adapter.
        binding.rvDetailResponders.layoutManager = LinearLayoutManager(requireContext())

        setIncident(inci = inci!!)
    }
    // </editor-fold>

    fun setIncident(inci: Incident) {
        this.inci = inci

        // Each filter keeps the original order inside its group. Responses whose status is none of
        // these five strings are not shown.
        val listAcknowledged: List<IncidentResponse> = inci.responses.filter { r -> r.status == "acknowledged" }
        val listPending: List<IncidentResponse> = inci.responses.filter { r -> r.status == "pending" }
        val listRejected: List<IncidentResponse> = inci.responses.filter { r -> r.status == "rejected" }
        val listNotSent: List<IncidentResponse> = inci.responses.filter { r -> r.status == "not_sent" }
        val listExpired: List<IncidentResponse> = inci.responses.filter { r -> r.status == "expired" }

        // Groups are appended in the order acknowledged, pending, expired, rejected, not_sent. For
        // example, the statuses [rejected, pending, acknowledged, expired] are shown as
        // acknowledged, pending, expired, rejected.
        val incidentResponses: ArrayList<IncidentResponse> = ArrayList<IncidentResponse>()
        incidentResponses.addAll(listAcknowledged)
        incidentResponses.addAll(listPending)
        incidentResponses.addAll(listExpired)
        incidentResponses.addAll(listRejected)
        incidentResponses.addAll(listNotSent)

        // Each call replaces the adapter with a new one built from the fresh list and the
        // incident's canRespondUntil.
        binding.rvDetailResponders.adapter = GetIncidentRespondersAdapter(incidentResponses, inci.canRespondUntil, requireContext())
    }

    companion object {
        @JvmStatic
        fun newInstance(): IncidentDetailPagerRespondersViewFragment {
            val fragment = IncidentDetailPagerRespondersViewFragment()
            val args = Bundle()

            fragment.arguments = args
            return fragment
        }
    }
}
