package com.callevik.primary_alerting.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.adapters.IncidentDetailTabPagerAdapter
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.databinding.FragmentIncidentDetailBinding
import com.callevik.primary_alerting.helpers.InternetCheck
import com.callevik.primary_alerting.helpers.ListHelper
import com.callevik.primary_alerting.helpers.NotificationUtils
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.Incident
import com.callevik.primary_alerting.models.IncidentResponse
import com.callevik.primary_alerting.models.RespondIncidentStatus
import com.callevik.primary_alerting.services.LoadingService
import com.callevik.primary_alerting.services.SoundNotification
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import java.util.Date

class IncidentDetailFragment : Fragment() {

    private lateinit var viewAdapter: IncidentDetailTabPagerAdapter
    private var _binding: FragmentIncidentDetailBinding? = null
    private var incident: Incident? = null
    lateinit var contextFragment: Context
    private lateinit var mNotificationUtils: NotificationUtils
    private lateinit var handler: Handler
    private lateinit var loadingDialog: AlertDialog
    private lateinit var runnable: Runnable

    /**
     * Throws if accessed before onCreateView has set _binding or after onDestroyView has cleared
     * it.
     */
    private val binding get() = _binding!!

    companion object {
        @JvmStatic
        fun newInstance(): IncidentDetailFragment {
            return IncidentDetailFragment().apply {
                // The bundle starts empty. The caller must add the incident under the "Incident"
                // key, or incident stays null and initializeComponents throws.
                arguments = Bundle()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read the incident passed in the fragment arguments
        arguments?.let { incident = it.getParcelable<Incident>("Incident") }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentIncidentDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If there is no context, contextFragment stays unset and errorMessageToast cannot use it.
        contextFragment = context ?: return
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Initialize components
        initializeComponents()
        // Created after initializeComponents. prepareForRespondToIncident and
        // updateLocalIncidentResponse depend on it.
        mNotificationUtils = NotificationUtils(requireContext())

    }

    /**
     * Initialize the shared components in the view: the pager view with its adapter and the tab titles.
     * Prepares the handler and the runnable used for the periodic background reload.
     */
    fun initializeComponents() {
        // Initialize viewPager and tab components
        viewAdapter = IncidentDetailTabPagerAdapter(requireActivity(), incident!!)
        binding.inciDetailsViewPager.adapter = viewAdapter
        // Swiping is disabled, so pages change only through the tab-selected listener.
        binding.inciDetailsViewPager.isUserInputEnabled = false
        TabLayoutMediator(
            binding.inciDetailsTabLayout,
            binding.inciDetailsViewPager,
            false,
            false
        ) { tab, position ->
            if (position == 0) {
                // Position 0 is the responders tab and position 1 is the close tab.
                // setResponseStatus shows or hides the tab at index 1.
                tab.text = resources.getString(R.string.incident_details_tab_responders)
            } else if (position == 1) {
                tab.text = resources.getString(R.string.incident_details_tab_close)
            }
        }.attach()
        // The main looper makes the reload, and the UI updates it triggers, run on the UI thread.
        handler = Handler(Looper.getMainLooper())
        runnable = Runnable {
            backgroundReload()
        }
    }

    /**
     * Initialize all the listener of the components in the view.
     * Making ligation between the pager view and tabs, and wiring the accept/decline buttons.
     */
    fun initializeListeners() {
        // Each load runs this again, so the listener of the previous load is removed first (with the
        // mediator's, which selects the same page).
        binding.inciDetailsTabLayout.clearOnTabSelectedListeners()
        binding.inciDetailsTabLayout.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    binding.inciDetailsViewPager.setCurrentItem(tab.position, false)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        binding.btnIncidentAccept.setOnClickListener { prepareForRespondToIncident("ACCEPT_CALL") }

        binding.btnIncidentDecline.setOnClickListener { prepareForRespondToIncident("REJECT_CALL") }
    }

    /**
     * Specify the new status to the list with responses for an incident, stored into shared preferences
     * @param context - the context used to access shared preferences
     * @param status - the new status to be replaced
     */
    fun updateResponseAlertsStatus(context: Context, status: String) {
        // The status is written under this fragment's incident id, the incident being answered.
        SharedPreferencesManager.updateResponseAlert(context, incident!!.id, status)
    }


    /**
     * Prepare the accept/reject response of the user for the incident. If there is no network a toast is displayed.
     * Shows the loadingDialog and stops the alert sound if it is still running.
     * Stores the new status of this incident's alert with updateResponseAlertsStatus.
     * Calls respondToIncident if the user has a response entry for the incident.
     */
    private fun prepareForRespondToIncident(type: String) {
        if (!InternetCheck.isOnline(requireContext())) {
            val message = resources.getString(R.string.no_internet_connection)
            errorMessageToast(message)
            return
        }
        // Shown before the request. It is dismissed by the failure branches or by
        // updateLocalIncidentResponse.
        loadingDialog.show()
        if (mNotificationUtils.isMyServiceRunning(SoundNotification::class.java)) {
            val soundToPlayIntent =
                Intent(requireContext(), SoundNotification::class.java)
            requireContext().stopService(soundToPlayIntent)
        }
        val user = SharedPreferencesManager.getUserInfo(this.context)
        val userId = user.id
        val incidentId = incident!!.id
        val incidentResponseForUser = incident!!.responses.filter { it.userId == userId }
        val respondIncidentStatus: RespondIncidentStatus
        // Any other type returns here, so nothing is stored and no request is sent.
        when (type) {
            "ACCEPT_CALL" -> {
                // The local status is stored before the request is sent. It stays stored even if
                // the server call fails.
                updateResponseAlertsStatus(requireContext(), "acknowledged")
                respondIncidentStatus = RespondIncidentStatus("acknowledged", "smartphone_app")
            }
            "REJECT_CALL" -> {
                updateResponseAlertsStatus(requireContext(), "rejected")
                respondIncidentStatus = RespondIncidentStatus("rejected", "smartphone_app")
            }
            else -> {
                return
            }
        }
        // The request needs the id of the user's own response entry, so it is sent only when one
        // exists.
        if (incidentResponseForUser.any()) {
            respondToIncident(type, incidentId, incidentResponseForUser, respondIncidentStatus)
        }
    }

    /**
     * Send the response of the user to the server. On code 200 the incident is refreshed,
     * otherwise the loadingDialog is dismissed and a failure toast is shown.
     * @param type - the type of the button(accept/reject) clicked
     * @param incidentId - the id of the incident used from the call
     * @param incidentResponse - the responses of the user for the incident
     * @param data - the user response with its status and source
     */
    private fun respondToIncident(
        type: String,
        incidentId: Int,
        incidentResponse: List<IncidentResponse>,
        data: RespondIncidentStatus
    ) {
        val context = requireContext()
        RestApiService(context).confirmIncidentRespondStatus(
            incidentId,
            incidentResponse[0].id,
            data
        ) { incidentResponseStatus ->
            // The reply can arrive after the fragment is detached, and requireContext would then
            // throw.
            if (!isAdded) return@confirmIncidentRespondStatus
            if (incidentResponseStatus.code == 200) {
                // Success here only starts a second request, which fetches the incident again so
                // the view shows the server's state.
                updateCloudIncidentResponse(type, incidentId)
            } else {
                loadingDialog.dismiss()
                val message =
                    resources.getString(R.string.unable_to_refresh_incident)
                errorMessageToast(message)
            }
        }
    }

    /**
     * Fetch the updated incident from the server. On code 200 the local incident is updated,
     * otherwise the loadingDialog is dismissed and a failure toast is shown.
     * @param type - the type of the button(accept/reject) clicked
     * @param incidentId - the id of the incident used from the call in the parent method
     */
    private fun updateCloudIncidentResponse(type: String, incidentId: Int) {
        val context = requireContext()
        RestApiService(context).getIncidentById(incidentId) { incidentResponse ->
            if (!isAdded) return@getIncidentById
            if (incidentResponse.code == 200) {
                // The response is expected to hold an Incident. The cast throws otherwise.
                updateLocalIncidentResponse(type, incidentResponse.response as Incident)
            } else {
                loadingDialog.dismiss()
                val message =
                    resources.getString(R.string.unable_to_refresh_incident)
                errorMessageToast(message)
            }
        }
    }

    /**
     * Replace the incident in the incidents list, stopping the alarm service if it is running,
     * show a notification that user has accepted/rejected the incident. Dismiss the loading dialog after the response
     * @param type - the type of the button(accept/reject) clicked
     * @param incident - the incident which has been accept/rejected
     */
    private fun updateLocalIncidentResponse(type: String, incident: Incident) {
        val context = requireContext()
        ListHelper.replaceIncidentInIncidentsList(
            context,
            incident
        )
        loadIncident(incident)
        mNotificationUtils.showNotificationConfirmationAttendance(type,incident.body, incident.id)
        // The sound service is checked again here, after the round trips, not only before the
        // request.
        if (mNotificationUtils.isMyServiceRunning(SoundNotification::class.java)) {
            val soundToPlayIntent =
                Intent(this.context, SoundNotification::class.java)
            requireContext().stopService(soundToPlayIntent)
        }
        loadingDialog.dismiss()
    }

    /**
     * Show toast message for a certain event in the view using the context
     * @param message - the message of the Toast which is called
     */
    private fun errorMessageToast(message: String) {
        Toast.makeText(contextFragment, message, Toast.LENGTH_LONG).show()
    }

    override fun onResume() {
        super.onResume()
        val context = requireContext()
        // A new dialog is made on each resume. The buttons get their listeners only in
        // loadIncident, so the dialog exists before any click can use it.
        loadingDialog = LoadingService(context).create()
        // isOnResume is true because initializeComponents already built the adapter with this same
        // incident. The handler it posts to was created earlier, in onActivityCreated.
        loadIncident(incident!!, true)
    }

    override fun onPause() {
        super.onPause()
        // Removes every pending reload so the loop never runs while paused. onResume starts it
        // again through loadIncident.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Call the rest API method to refresh the incident. If there is no incident just return.
     * If the fragment is no longer added the result is ignored. Shows a failure toast if the API call fails
     */
    private fun backgroundReload() {
        if (incident == null) {
            return
        }
        RestApiService(requireContext()).getIncidentById(
            incident!!.id
        ) { incidentResponse ->
            if (incidentResponse.code == 200) {
                // The callback can arrive after the fragment is detached, and requireContext would
                // then throw.
                if (!isAdded) {
                    return@getIncidentById
                }
                ListHelper.replaceIncidentInIncidentsList(
                    requireContext(),
                    incidentResponse.response as Incident
                )
                // Showing the refreshed incident also schedules the next reload, through
                // respondButtonsVisibility.
                loadIncident(incidentResponse.response as Incident)
            } else {
                if (!isAdded) return@getIncidentById
                // A failed reload calls loadIncident nowhere, so nothing is posted again and the
                // periodic reload stops until the next loadIncident.
                val message =
                    resources.getString(R.string.unable_to_refresh_incident)
                errorMessageToast(message)
            }
        }
    }

    /**
     * Show the incident in the detail view and cancel its notification.
     * Updating the status for the user into the list, make visible to the user the change of the UI.
     * @param isOnResume - when true the pager adapter is not updated with the incident
     */
    private fun loadIncident(inci: Incident, isOnResume: Boolean = false) {
        // Loading a new incident detail
        NotificationManagerCompat.from(requireContext()).cancel(inci.id)
        // Initialize a confirmation buttons status
        respondButtonsVisibility(inci)
        setResponseStatus(inci)
        manageUIVisibilityInfo(inci)
        // The accept and decline buttons only get click listeners once an incident has been
        // loaded.
        initializeListeners()
        if (!isOnResume) {
            // Reloads and responses pass the new incident to the pager, so its pages show the
            // refreshed data.
            viewAdapter.setIncident(inci)
        }
    }

    /**
     * Verifying whether the current user can accept/decline depending on user_id, can-respond time and end response time.
     * If not, the elements related to the response are hidden.
     * If the user can still respond, a background reload is scheduled.
     * @param inci - initiate the incident
     */
    private fun respondButtonsVisibility(inci: Incident) {
        // Verify the button confirmation from current user
        val canRespondUntil = inci.canRespondUntil ?: return
        Log.d("PA_FSR",canRespondUntil.toString())
        val currentTime = Date()
        val user = SharedPreferencesManager.getUserInfo(this.context)
        val userId = user.id
        val inciRespForUser = inci.responses.find { it.userId == userId }
        if (inciRespForUser == null) {
            binding.btnIncidentAccept.visibility = View.INVISIBLE
            binding.btnIncidentDecline.visibility = View.INVISIBLE
            binding.layoutConfirmationButtons.visibility = View.GONE
            // A user with no response entry cannot answer, so any pending reload is dropped.
            handler.removeCallbacksAndMessages(null)
        } else {
            val endResponseTime = inciRespForUser.endResponseTime
            // Both conditions must hold. The deadline must still be ahead and the user's response
            // must not have ended yet.
            if (currentTime < canRespondUntil && endResponseTime == null) {
                binding.layoutConfirmationButtons.visibility = View.VISIBLE
                binding.txtIncidentDetailNoLongerResponse.visibility = View.GONE
                // Posting here makes a five-second reload loop: backgroundReload calls
                // loadIncident, which comes back here and posts again. The loop runs only while
                // the deadline has not passed, the user's response has no end time and the screen
                // is resumed. A pending reload is replaced, so only one loop runs.
                handler.removeCallbacks(runnable)
                if (isResumed) handler.postDelayed(runnable, 5000)
            } else {
                binding.btnIncidentAccept.visibility = View.INVISIBLE
                binding.btnIncidentDecline.visibility = View.INVISIBLE
                binding.layoutConfirmationButtons.visibility = View.GONE
                binding.txtIncidentDetailNoLongerResponse.visibility = View.VISIBLE
                handler.removeCallbacksAndMessages(null)
            }
        }
    }

    /**
     * Update the accept/reject buttons with the states of pressed or not pressed.
     * If the status is "acknowledged" or "rejected" the matching button is shown pressed and the second tab is visible.
     * Otherwise, or if the user has no response, the second tab is hidden.
     * @param inci - initiate the incident
     */
    private fun setResponseStatus(inci: Incident) {
        // Verify the status from current user into the responses list
        val user = SharedPreferencesManager.getUserInfo(this.context)
        val userId = user.id
        val incidentUser = inci.responses.filter { it.userId == userId }
        if (incidentUser.any()) {
            when {
                incidentUser[0].status == "acknowledged" -> {
                    // A fully opaque white tint marks the chosen button, and the other button's
                    // tint is cleared.
                    binding.btnIncidentAccept.setColorFilter(Color.argb(255, 255, 255, 255))
                    binding.btnIncidentAccept.setBackgroundResource(R.drawable.response_button_accept_pressed)
                    binding.btnIncidentDecline.clearColorFilter()
                    binding.btnIncidentDecline.setBackgroundResource(R.drawable.response_button_decline)
                    // The mediator attaches two tabs, so index 1 exists. The !! throws if it does
                    // not.
                    val tabAccident = binding.inciDetailsTabLayout.getTabAt(1)!!
                    tabAccident.view.visibility = View.VISIBLE
                }
                incidentUser[0].status == "rejected" -> {
                    binding.btnIncidentDecline.setColorFilter(Color.argb(255, 255, 255, 255))
                    binding.btnIncidentDecline.setBackgroundResource(R.drawable.response_button_decline_pressed)
                    binding.btnIncidentAccept.clearColorFilter()
                    binding.btnIncidentAccept.setBackgroundResource(R.drawable.response_button_accept)
                    val tabAccident = binding.inciDetailsTabLayout.getTabAt(1)!!
                    tabAccident.view.visibility = View.VISIBLE
                }
                else -> {
                    // For any status other than acknowledged or rejected, the close tab is hidden.
                    val tabAccident = binding.inciDetailsTabLayout.getTabAt(1)!!
                    tabAccident.view.visibility = View.GONE
                }
            }
        } else {
            val tabAccident = binding.inciDetailsTabLayout.getTabAt(1)!!
            tabAccident.view.visibility = View.GONE
        }
    }

    /**
     * Show the incident body and report flag, and the map preview depending on the address
     * @param inci - initiate the incident
     */
    private fun manageUIVisibilityInfo(inci: Incident) {
        binding.txtDetailIncidentBody.text = inci.body
        // If the incident type is Incident Report show a flag
        if (inci.type == "incident_report") {
            binding.txtReportInciden.visibility = View.VISIBLE
        } else {
            binding.txtReportInciden.visibility = View.GONE
        }
        // If the address exist, otherwise hide the map view
        if (inci.address?.latitude == null && inci.address?.longitude== null) {
            // The map is hidden only when both coordinates are null.
            binding.mapImage.visibility = View.GONE
        } else {
            initializeNavigationFeature(inci)
        }
    }

    /**
     * Load a static Google Maps preview of the incident location with a marker,
     * and open the navigation apps when it is clicked
     * @param incident - the origin incident
     */
    private fun initializeNavigationFeature(incident: Incident) {
        // Implements preview map navigation feature
        val latitude = incident.address?.latitude
        val longitude = incident.address?.longitude
        // The map center and the red marker use the same point at zoom 15, size 640x250. For
        // example, latitude 52.1 and longitude 4.3 give center=52.1,4.3 and a marker at 52.1,4.3.
        val finalUrl = "https://maps.googleapis.com/maps/api/staticmap?center=" + latitude + "," +
                longitude + "&zoom=15&scale=1&size=640x250&maptype=roadmap&key=YOUR_MAPS_API_KEY&format=png&visual_refresh=true&markers=size:mid%7Ccolor:0xff0000%7Clabel:%7C" + latitude + "," + longitude + "\n"

        Glide.with(requireContext()).load(finalUrl).into(binding.mapImage)

        // Clicking the preview offers navigation to the same coordinates.
        binding.mapImage.setOnClickListener { openNavigationApps(incident) }
    }

    /**
     * Open an app chooser for Google Maps navigation, offering Waze as an additional option
     * @param incident - the origin incident
     */
    private fun openNavigationApps(incident: Incident) {
        val wazeIntent =
            Intent(Intent.ACTION_VIEW, Uri.parse("waze://?ll=" + incident.address?.latitude + ", " + incident.address?.longitude + "&navigate=yes"))
        val googleNavigationIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("google.navigation:q=${incident.address?.latitude},${incident.address?.longitude}")
        )
        // Google navigation is the main intent and Waze is added as an extra choice. The incident
        // body is used as the chooser title.
        val chooserIntent = Intent.createChooser(
            googleNavigationIntent,
            incident.body
        )
        val intentArray = arrayOf(wazeIntent)
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
        requireContext().startActivity(chooserIntent)
    }
}
