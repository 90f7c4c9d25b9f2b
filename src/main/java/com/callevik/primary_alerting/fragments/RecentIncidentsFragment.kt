/*
 * Lists recent incidents fetched from the REST service, with pull-to-refresh, an offline cache and
 * automatic opening of an incident's detail. onViewCreated stores the context, and every fetch
 * depends on it. onActivityCreated registers a local broadcast receiver and sets up the list and
 * the refresh spinner, then either opens an incident id from the activity intent or loads data.
 * onResume and each "custom-event-name" broadcast refetch the list as a pull refresh. Each
 * successful fetch caches the incidents, rebuilds or updates the adapter, opens a requested
 * incident and then checks whether the stored active incident should be opened.
 */
package com.callevik.primary_alerting.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.adapters.GetIncidentsAdapter
import com.callevik.primary_alerting.api.APIResponse
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.databinding.FragmentRecentIncidentsBinding
import com.callevik.primary_alerting.helpers.InternetCheck
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.Incident
import com.callevik.primary_alerting.services.LoadingService
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * newInstance writes this key only for a non-null id. Bundle.getInt in onCreate returns 0 when the
 * key is absent.
 */
private const val ARG_INCIDENT_ID = "IncidentId"

/**
 * A simple [Fragment] subclass.
 * Use the [RecentIncidentsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class RecentIncidentsFragment : Fragment() {
    private var _binding: FragmentRecentIncidentsBinding? = null
    private val binding get() = _binding!!

    /**
     * Set in onViewCreated. pullRefresh and apiCallToRecentIncidents check isInitialized and skip
     * the fetch until it is set.
     */
    lateinit var contextFragment: Context
    /**
     * Assigned only in a successful fetch callback, which calls ifActiveIncidentOpenDetail right
     * after the assignment.
     */
    lateinit var incidents: List<Incident>
    private var loadingDialog: AlertDialog? = null

    private var incidentId: Int? = null

    // <editor-fold defaultstate="collapsed" desc="Overrides">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            incidentId = it.getInt(ARG_INCIDENT_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentRecentIncidentsBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If there is no context, contextFragment stays uninitialized and every fetch in this
        // class is skipped.
        contextFragment = context ?: return
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Registered again for each new view and unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(this.contextFragment)
            .registerReceiver(mMessageReceiver, IntentFilter("custom-event-name"))

        binding.rvRecentIncidents.layoutManager = LinearLayoutManager(context)
        loadingDialog = LoadingService(requireContext()).create()

        binding.swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary)
        binding.swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.white)
        binding.swipeRefreshLayout.setOnRefreshListener { pullRefresh() }
        // A missing extra gives 0, which leads to the normal loadData path.
        val forceId = activity?.intent?.getIntExtra("incidentId", 0)
        if (forceId != 0) forceIncident(incidentId = forceId!!)
        else loadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onActivityCreated registers the receiver again for each new view.
        LocalBroadcastManager.getInstance(this.contextFragment).unregisterReceiver(mMessageReceiver)
    }

    override fun onResume() {
        super.onResume()

        // On first display this runs after onActivityCreated, so the list is fetched again as a
        // pull refresh, which rebuilds the adapter.
        pullRefresh()
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Utilities">
    private fun pullRefresh() {
        if (this::contextFragment.isInitialized)
            apiCallToRecentIncidents(pullToRefresh = true)
    }

    // Sets the RecyclerView adapter
    private fun loadRecycleViewWithIncidents(incidentData: List<Incident>, pullToRefresh: Boolean) {
        if (pullToRefresh) binding.swipeRefreshLayout.isRefreshing = false

        val incidentsList: ArrayList<Incident> = ArrayList(incidentData)
        if (binding.rvRecentIncidents != null) {
            // A new adapter is built when none exists or on a pull refresh. Otherwise the existing
            // adapter receives the data in place. For example, the first fetch from loadData
            // builds the adapter, and a later forceIncident fetch only updates it.
            if(binding.rvRecentIncidents.adapter == null || pullToRefresh) {
                binding.rvRecentIncidents.adapter = GetIncidentsAdapter(
                    incidentsList,
                    requireContext(),
                    { _, inc: Incident -> goToIncidentDetails(inc = inc) }
                )
            } else {
                val adapter = (binding.rvRecentIncidents.adapter as GetIncidentsAdapter)
                adapter.updateAllData(incidentsList)
            }
        }
    }

    private fun forceIncident(incidentId: Int) {
        // isAdded is checked so no fetch starts for a fragment that is not attached.
        if(!isAdded) return
        Log.d("PA_FSR", "FORCE INCIDENT " + incidentId)
        apiCallToRecentIncidents(incidentId = incidentId)
        // Removing the extra makes the next onActivityCreated read 0 and load the list normally,
        // instead of opening the same incident again.
        activity?.intent?.removeExtra("incidentId")
    }

    // Handles incidents loading
    private fun loadData() {
        // When online the list is fetched. When offline the cached list is shown, and the code
        // fetches anyway only if no cache exists.
        if (InternetCheck.isOnline(contextFragment))
            apiCallToRecentIncidents()
        else {
            val cacheIncidents = SharedPreferencesManager.getCacheIncidents(requireContext())
            if (cacheIncidents != null)
                loadRecycleViewWithIncidents(incidentData = ArrayList(cacheIncidents), pullToRefresh = false)
            else
                apiCallToRecentIncidents()
        }
    }

    // Calls API to retrieve recent incidents
    private fun apiCallToRecentIncidents(incidentId: Int? = null, pullToRefresh: Boolean = false) {
        if(this::contextFragment.isInitialized) {
            val service = RestApiService(contextFragment)
            service.getRecentIncidents { apiResponse: APIResponse ->
                if (apiResponse.code == 200) {
                    // The response can arrive after the fragment is detached, and requireContext
                    // would then throw, so the callback stops here.
                    if(!isAdded) return@getRecentIncidents

                    incidents = apiResponse.response as List<Incident>
                    Log.d("IncidentsResponse", incidents.toString())
                    SharedPreferencesManager.setCacheIncidents(contextFragment, incidents)
                    loadRecycleViewWithIncidents(incidentData = incidents, pullToRefresh = pullToRefresh)
                    if (incidentId != null) {
                        // For example, with incidentId 42 the first fetched incident whose id is
                        // 42 is opened. If no incident has that id, nothing opens.
                        val forceIncident = incidents.filter { inc -> inc.id == incidentId }
                        Log.d("PA_FSR", "FORCE INCIDENT " + forceIncident.size)
                        if (forceIncident.any()) {
                            Log.d("PA_FSR", "FORCE INCIDENT OPENING")
                            goToIncidentDetails(inc = forceIncident[0])
                        }
                    }
                    // Runs after every successful fetch, including one that has just opened a
                    // forced incident.
                    ifActiveIncidentOpenDetail()
                } else {
                    Log.d(
                        "PA_FSR",
                        "Error loading incidents on recent incidents fragment"
                    )
                    // On a failed fetch only the spinner is stopped, and the shown list and the
                    // cache stay as they were.
                    if (pullToRefresh) binding.swipeRefreshLayout.isRefreshing = false
                }
            }
        }
    }

    fun ifActiveIncidentOpenDetail() {
        val responseAlerts = SharedPreferencesManager.getResponseAlerts(context)
        if(responseAlerts.size <= 0) return
        // Picks the stored response alert whose id equals the stored current incident id. If none
        // matches, the method returns.
        val activeIncident = responseAlerts.firstOrNull { ra -> ra.id == SharedPreferencesManager.getCurrentIncidentId(context) }
        val alerts = activeIncident ?: return
        // An alert without a deadline clears the cached active incident.
        if(alerts.canRespondUntil == null) {
            SharedPreferencesManager.removeCacheActiveIncident(context)
            return
        }
        // The pattern accepts a numeric offset such as +0100. Both instants use the same zone, so
        // the Duration below is just the difference between the instants.
        val canRespondUntil = Instant.ofEpochMilli(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            .parse(alerts.canRespondUntil!!).time)
            .atZone(ZoneId.of("Europe/London"))

        val now = Instant.now().atZone(ZoneId.of("Europe/London"));

        // A non-pending alert returns without clearing the cache.
        if (alerts.status != "pending")
            return
        else {
            // toMinutes truncates toward zero. For example, 30 seconds left gives 0, so the cached
            // active incident is cleared even though the deadline has not passed yet.
            val minutes = Duration.between(now, canRespondUntil).toMinutes();
            if (minutes <= 0) {
                SharedPreferencesManager.removeCacheActiveIncident(context)
                return
            }
        }

        // The flag makes the active incident open automatically only once.
        if(SharedPreferencesManager.getAlreadyViewedCurrentIncident(context)) return
        val currentIncident = incidents.filter { inc -> inc.id == SharedPreferencesManager.getCurrentIncidentId(context) }
        // Not among the fetched incidents: nothing to open yet, and a later refresh may still open it.
        if (currentIncident.isEmpty()) return
        // The flag is set before navigation, so a failed transaction does not cause a retry.
        SharedPreferencesManager.setAlreadyViewedCurrentIncident(context, true)
        goToIncidentDetails(currentIncident[0])
    }

    // Switches fragment to incident's detail
    private fun goToIncidentDetails(inc: Incident) {
        val bundle = Bundle()
        bundle.putParcelable("Incident", inc)

        val fragment = IncidentDetailFragment()
        fragment.arguments = bundle

        try {
            // The list is replaced in R.id.container, and the "detail" back stack entry lets Back
            // return to it. commitAllowingStateLoss also commits after the state is saved. An
            // IllegalStateException, for example from requireActivity when detached, is caught and
            // the navigation is silently skipped.
            requireActivity()
                .supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment, fragment.javaClass.simpleName)
                .addToBackStack("detail")
                .commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * The message extra is only logged. Any broadcast on this action triggers a pull refresh.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Get extra data included in the Intent
            val message = intent.getStringExtra("message")
            Log.d("PA_FSR", "Got message: $message")
            pullRefresh()
        }
    }
    // </editor-fold>

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param incidentId Parameter 1.
         * @return A new instance of fragment RecentIncidentsFragment.
         */
        @JvmStatic
        fun newInstance(incidentId: Int?) =
            RecentIncidentsFragment().apply {
                // The arguments bundle is always set, even when it holds no id.
                val bundle = Bundle()
                if (incidentId != null)
                    bundle.putInt(ARG_INCIDENT_ID, incidentId)

                arguments = bundle
            }
    }
}
