/*
 * Shows the close page for one incident and lets the stored user end their own response to it.
 * onCreate reads the incident from the "Incident" parcelable argument. onViewCreated keeps the
 * context and the close button, and onActivityCreated then passes the incident to setIncident,
 * which needs the view and the button to exist. setIncident shows the closed text if the user's
 * response has an end time, and otherwise wires the button to a confirmation dialog. Confirming
 * fetches the current user, finds that user's response id and sends incidentResponseClose; success
 * switches the page to its closed state, and failure shows a toast.
 */
package com.callevik.primary_alerting.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.databinding.FragmentIncidentDetailCloseViewBinding
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.Incident
import com.callevik.primary_alerting.models.User
import kotlin.jvm.JvmStatic

class IncidentDetailPagerCloseViewFragment : Fragment() {

    private var _binding: FragmentIncidentDetailCloseViewBinding? = null
    /**
     * This is usable only between onCreateView and onDestroyView; outside that span the !! throws.
     */
    private val binding get() = _binding!!
    lateinit var contextFragment: Context

    internal var incident: Incident? = null
    lateinit var btnCloseInci: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            incident = it.getParcelable("Incident")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentIncidentDetailCloseViewBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A detached fragment returns early, which leaves contextFragment and btnCloseInci unset
        // even though setIncident and the dialog read them.
        contextFragment = context ?: return
        btnCloseInci = view.findViewById(R.id.btn_inci_close_page)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after onViewCreated, so the binding and the button are already assigned when
        // setIncident uses them.
        setIncident(incident!!)
    }

    fun setIncident(inci: Incident) {
        incident = inci

        val me = SharedPreferencesManager.getUserInfo(context)
        // The first response whose userId equals the stored user's id is taken. If there is none,
        // the !! on the next line throws.
        val myResponse = incident!!.responses.firstOrNull { it.userId == me.id }
        // A response with an end time counts as already closed, so the page shows the closed text
        // and no button.
        val myClosed = (myResponse!!.endResponseTime != null)

        if (myClosed) {
            binding.txtInciClosePageMsg.visibility = View.GONE
            binding.txtInciClosePageClosed.visibility = View.VISIBLE
            btnCloseInci.visibility = View.GONE
        } else {
            binding.txtInciClosePageMsg.visibility = View.VISIBLE
            binding.txtInciClosePageClosed.visibility = View.GONE

            btnCloseInci.setOnClickListener {

                // The title set on the created dialog below replaces the one given to the builder.
                val alertDialog = AlertDialog.Builder(contextFragment)
                alertDialog.setMessage(resources.getString(R.string.incident_details_tab_close_question))
                    .setCancelable(false)
                    .setTitle(resources.getString(R.string.permission_title_do_not_disturb_mode))
                    .setMessage(resources.getString(R.string.incident_details_tab_close_question))
                    .setPositiveButton(resources.getString(R.string.incident_details_button_close)) { dialog, _ ->
                        RestApiService(requireContext()).getCurrentUser { response ->

                            if (response.code == null) {
                                // A null code means no HTTP status came back. The toast is skipped
                                // once the fragment is detached, because resources would throw
                                // then.
                                if (isAdded) errorMessageToast(resources.getString(R.string.unable_to_close_incident))
                                return@getCurrentUser
                            }

                            if (response.code != 200) {
                                if (isAdded) errorMessageToast(resources.getString(R.string.unable_to_close_incident))
                                return@getCurrentUser
                            }

                            // Find the current user's response to this incident
                            var userResponseId: Int = -1
                            // The user id comes from the freshly fetched user, not from the stored
                            // one. If several responses match, the last one wins. If none matches,
                            // -1 is sent as the response id.
                            incident?.responses?.forEach { item
                                -> if (item.userId == (response.response as User).id) {
                                    userResponseId = item.id
                                }
                            }

                            // The close is sent even if the fragment has left its activity
                            // meanwhile, so the kept context is used.
                            RestApiService(contextFragment).incidentResponseClose(
                                    incident!!.id,
                                    userResponseId
                            ) {
                                // Detached, resources and the view are no longer to be touched.
                                if (!isAdded) return@incidentResponseClose
                                // A missing status and any status other than 200 are both treated
                                // as failure. The dialog is closed either way.
                                if (it.code == null || it.code != 200) {
                                    errorMessageToast(resources.getString(R.string.unable_to_close_incident))
                                    dialog.dismiss()
                                    return@incidentResponseClose
                                }

                                // The page is switched to the same closed state that setIncident
                                // shows, without reloading the incident.
                                btnCloseInci.visibility = View.GONE
                                binding.txtInciClosePageMsg.visibility = View.GONE
                                binding.txtInciClosePageClosed.visibility = View.VISIBLE
                                dialog.dismiss()
                            }
                        }
                    }
                    .setNegativeButton(resources.getString(R.string.incident_details_tab_close_cancel)) { dialog, _ ->
                        dialog.dismiss()
                    }

                val alert = alertDialog.create()
                alert.setTitle(resources.getString(R.string.incident_details_tab_close))
                alert.show()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
                IncidentDetailPagerCloseViewFragment().apply {

                    // The bundle starts empty, so an "Incident" parcelable must be added before
                    // onCreate for setIncident to have an incident.
                    arguments = Bundle()
                }
    }

    /**
     * This uses the kept context rather than requireContext, so it still works in callbacks that
     * run after detachment.
     */
    internal fun errorMessageToast(message: String) {
        Toast.makeText(
            contextFragment,
            message,
            Toast.LENGTH_LONG
        ).show()
    }
}
