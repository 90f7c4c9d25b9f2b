/*
 * Shows and edits the signed-in user's alert settings (do-not-disturb, read-aloud, incident loop
 * count, notification sound and volume), along with the last heartbeat time, the app version and
 * links to contact and help pages. onViewCreated stores the context and builds the loading dialog.
 * onActivityCreated shows that dialog, sets defaults and asks the server for the current user. The
 * reply leads to loadSettingStates, which fills the controls from the cached user and then calls
 * initiateListeners, which attaches every handler and dismisses the dialog. Do-not-disturb, sound
 * and volume changes go to the server, cache the returned user on a 200 and reload the states;
 * read-aloud and loop count are kept only in shared preferences.
 */
package com.callevik.primary_alerting.fragments

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.callevik.primary_alerting.BuildConfig
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.activities.NavigationActivity
import com.callevik.primary_alerting.api.RestApiService
import com.callevik.primary_alerting.databinding.FragmentSettingsBinding
import com.callevik.primary_alerting.helpers.HeartbeatHelper
import com.callevik.primary_alerting.helpers.LogoutProcess
import com.callevik.primary_alerting.helpers.RequirementsHelper
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.helpers.Utils
import com.callevik.primary_alerting.models.UpdateUserDnD
import com.callevik.primary_alerting.models.UpdateUserSound
import com.callevik.primary_alerting.models.UpdateUserVolume
import com.callevik.primary_alerting.models.User
import com.callevik.primary_alerting.receivers.HeartbeatReceiver
import com.callevik.primary_alerting.receivers.KnoxAdminReceiver
import com.callevik.primary_alerting.services.LoadingService
import com.google.android.material.slider.Slider

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Lifecycle callbacks and server replies both lead back to loadSettingStates, so the controls and
 * their listeners are rebuilt after every successful save.
 */
class SettingsFragment : Fragment() {

    /**
     * Set on each resume in validateBYODSettings and read again by the hardware options dialog
     * when it asks for admin activation.
     */
    private lateinit var mDPM: DevicePolicyManager
    private lateinit var mDeviceAdmin: ComponentName
    /**
     * Built only when a context is available; shown before the user request and during a sound
     * save, and dismissed at the end of initiateListeners and after the sound reply.
     */
    private lateinit var loadingDialog: AlertDialog

    private var _binding: FragmentSettingsBinding? = null
    internal val binding get() = _binding!!
    /**
     * The player of the current or last sound preview, with the timer that ends it after three
     * seconds.
     */
    internal lateinit var sound: MediaPlayer
    private lateinit var countDownTimer: CountDownTimer
    lateinit var contextFragment: Context
    /**
     * The first successful sound save after the screen opens shows no toast, so a save started by
     * the spinner reporting its initial selection stays silent.
     */
    private var firstSoundSetting = true
    /**
     * Loaded from preferences and kept within 1 to 10 by the minus and plus buttons; at 10 a
     * further plus tap changes nothing.
     */
    private var counterLoopTimesIncident = 1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an attached context nothing below runs, and loadingDialog is left uninitialized,
        // which is why later code checks isInitialized before using it.
        contextFragment = context ?: return
        if (this::contextFragment.isInitialized && contextFragment != null) {
            loadingDialog = LoadingService(contextFragment).create()
        }
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the heartbeat time is current whenever the screen becomes
        // visible again.
        setLastHeartbeat()
    }

    /**
     * The cache holds the heartbeat as whole seconds in a string, so it is multiplied by 1000 to
     * get the milliseconds Date expects, for example 1700000000 becomes 1700000000000. It is then
     * formatted as hours:minutes day/month/year in the device's default time zone, and a null or
     * empty value shows the unknown text instead.
     */
    fun setLastHeartbeat() {
        val lastHeartbeat = SharedPreferencesManager.getCacheLastHeartbeat(contextFragment)
        if (lastHeartbeat != null && lastHeartbeat != "") {
            val simpleDateFormat = SimpleDateFormat("HH:mm dd/MM/yyyy")
            val date = Date(lastHeartbeat.toLong() * 1000)
            binding.txtFragmentSettingLastHeartbeat?.text = resources.getString(
                R.string.settings_last_heartbeat,
                simpleDateFormat.format(date)
            )
        } else {
            binding.txtFragmentSettingLastHeartbeat?.text =
                resources.getString(R.string.settings_last_heartbeat_unknown)
        }
    }

    /**
     * The loading dialog is shown before the defaults and the network request, so it covers the
     * time until initiateListeners dismisses it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (this::contextFragment.isInitialized && contextFragment != null) {
            if (this::loadingDialog.isInitialized) {
                if (!(loadingDialog.isShowing)) loadingDialog.show()
            }
        }
        initializeData()
        refreshSettings()
    }

    override fun onResume() {
        super.onResume()
        validateBYODSettings()
    }

    /**
     * Runs on every resume. It hides the hardware options row when the device is not on the list
     * of allowed devices, or when it is a Knox device whose admin receiver is already active.
     */
    fun validateBYODSettings() {
        mDPM = requireActivity().getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        mDeviceAdmin = ComponentName(requireActivity(), KnoxAdminReceiver::class.java)

        if (!RequirementsHelper.deviceIsInWhiteListForBYOD()) {
            binding.tblRowHardwareOptions.visibility = View.GONE
        }

        if (Utils.isKnoxDevice()) {
            if (mDPM.isAdminActive(mDeviceAdmin)) {
                binding.tblRowHardwareOptions.visibility = View.GONE
            }
        }
    }

    /**
     * Placeholder state until the user arrives: the version label is set, the heartbeat block is
     * hidden and the sound spinner points at its first entry.
     */
    fun initializeData() {
        binding.txtFragmentSettingVersionName.text =
            resources.getString(R.string.settings_version, BuildConfig.VERSION_NAME)

        binding.layoutHeartbeat.visibility = View.GONE
        binding.spinnerSettingsSound.setSelection(0)

    }

    /**
     * Fills every control from the user cached in preferences. An exception anywhere in the try is
     * printed and skips the rest of the filling, but the listeners are still attached afterwards.
     */
    internal fun loadSettingStates() {
        try {
            val user = SharedPreferencesManager.getUserInfo(contextFragment)
            binding.switchSettingsDndMode?.isChecked = user.doNotDisturb
            // A missing stored flag counts as off.
            val readIncidentOutLoud: Boolean? = SharedPreferencesManager.getReadIncidentOutLoud(contextFragment)
            binding.switchSettingsReadOutLoudMode.isChecked = readIncidentOutLoud?: false
            counterLoopTimesIncident = SharedPreferencesManager.getLoopIncidentCount(contextFragment)
            binding.textViewLoopIncidentTimes.setText(resources.getString(R.string.times_counter, counterLoopTimesIncident))

            // Show non-critical warnings in the navigation header
            val nonCriticalMessage: String? =
                RequirementsHelper.getNonCriticalWarnings(contextFragment)
            // The cast needs the hosting activity to be a NavigationActivity; the header card is
            // shown only while a non-critical warning exists.
            if (nonCriticalMessage != null) {
                (requireActivity() as NavigationActivity).binding.cvNonCriticalHeader.visibility =
                    View.VISIBLE
                (requireActivity() as NavigationActivity).binding.txtNonCriticalHeader.text =
                    nonCriticalMessage
            } else {
                (requireActivity() as NavigationActivity).binding.cvNonCriticalHeader.visibility =
                    View.GONE
            }

            //Setting spinner
            val optionsUser = resources.getStringArray(R.array.items_sound_ui)
            val optionsUserValue = resources.getStringArray(R.array.items_sound)
            // items_sound_ui holds the labels and items_sound the stored values at the same
            // positions, so the index of the user's value is also the index of its label. A
            // missing or unknown value shows the first entry, the default sound.
            var positionItemList: Int = 0
            for (valueUI in optionsUser) {
                val valueItem: String? = optionsUserValue[positionItemList]
                if (valueItem == user.soundNotification) {
                    break
                }
                positionItemList++
            }
            // The loop only breaks on a match. With three entries and no match, for example, the
            // counter ends at 3, which is not below 3, so position 0 is selected.
            binding.spinnerSettingsSound.setSelection(if (positionItemList < optionsUser.size) positionItemList else 0)

            //Setting volume notifications
            if (user.volumeNotification == 0F) {
                binding.volume0Text.visibility = View.VISIBLE
            } else {
                binding.volume0Text.visibility = View.GONE
            }
            binding.sliderSettingsSound.value = user.volumeNotification * 100
            binding.textViewVolume.text = "${binding.sliderSettingsSound.value.toInt()}%"

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Called outside the try so the handlers and the dialog dismissal still happen when
        // filling the controls failed.
        initiateListeners()
    }

    /**
     * Only a 200 response caches the user. Any other result fills the controls from the cached
     * user, so the listeners are attached and the loading dialog is dismissed either way.
     */
    private fun refreshSettings() {
        RestApiService(contextFragment).getCurrentUser { currentUserResponse ->
            if (currentUserResponse.code != null && currentUserResponse.code == 200) {

                // Leaving the screen before a successful reply discards it, and the user is not
                // cached in that case.
                if (!isAdded) {
                    return@getCurrentUser
                }

                // The cached user stored here is what loadSettingStates reads back on the next
                // line.
                SharedPreferencesManager.setUserInfo(
                    contextFragment,
                    currentUserResponse.response as User?
                )

                loadSettingStates()
            } else if (isAdded) {
                loadSettingStates()
            }
        }
    }

    /**
     * Each setter replaces its previous handler, so the repeated calls from loadSettingStates do
     * not pile up handlers. The spinner handler is set after loadSettingStates has already chosen
     * the selection.
     */
    fun initiateListeners() {
        if (contextFragment != null) {

            binding.tblRowSettingsContact.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW)
                val appEnvironmentURL = SharedPreferencesManager.getAppEnvironment(contextFragment)
                // The contact page is the stored environment base address followed by
                // "/pages/contact".
                intent.data = Uri.parse("$appEnvironmentURL/pages/contact")
                startActivity(intent)
            }

            binding.tblRowSettingsHelp.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW)
                val appEnvironmentURL = SharedPreferencesManager.getAppEnvironment(contextFragment)
                // One of two help sites is picked by whether the stored environment address
                // contains the marker text.
                intent.data =
                    Uri.parse(if (appEnvironmentURL!!.contains("nlcrew")) "https://help.nlcrew.example" else "https://help.crewalert.example")
                startActivity(intent)
            }

            // Explains device administration. On yes, the system is asked to activate the receiver
            // as a device admin unless it is already active.
            binding.tblRowHardwareOptions.setOnClickListener {
                val builder: AlertDialog.Builder = AlertDialog.Builder(contextFragment)
                builder.setMessage(resources.getString(R.string.settings_admin_explained))
                    .setCancelable(true)
                    .setPositiveButton(resources.getString(R.string.yes)) { dialog, _ ->
                        dialog.cancel()
                        val active = mDPM.isAdminActive(mDeviceAdmin)
                        if (!active) {
                            try {
                                val activate = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                                activate.putExtra(
                                    DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                                    mDeviceAdmin
                                )
                                // When the system screen closes, onResume runs
                                // validateBYODSettings again, which hides this row on Knox devices
                                // once the admin is active. Failures to start the request are
                                // ignored.
                                startActivityForResult(activate, 1)
                            } catch (ex: Exception) {
                            }
                        }
                    }
                    .setNegativeButton(resources.getString(R.string.no)) { dialog, _ ->
                        dialog.cancel()
                    }
                val alert: AlertDialog = builder.create()
                alert.setTitle(resources.getString(R.string.settings_admin_explained_title))
                alert.show()
            }

            binding.tblRowHeartbeatOptions.setOnClickListener {
                Toast.makeText(
                    contextFragment,
                    resources.getString(R.string.triggering_heartbeat),
                    Toast.LENGTH_LONG
                ).show()
                val heartbeat = HeartbeatHelper()
                heartbeat.doHeartbeat(contextFragment)
                // The cached timestamp is read again after 5000 ms. If no new value has been
                // stored by then, the old time stays shown. A screen left meanwhile shows it at
                // its next start.
                Handler().postDelayed({
                    // The check keeps a delayed run from touching the binding or resources after
                    // the fragment is detached.
                    if (isAdded) setLastHeartbeat()
                }, 5000)
            }

            binding.btnSettingsLogout.setOnClickListener {
                val builder: AlertDialog.Builder = AlertDialog.Builder(contextFragment)
                builder.setMessage("Are you sure you want to logout?")
                    .setCancelable(true)
                    .setPositiveButton("Yes") { dialog, _ ->
                        dialog.cancel()
                        // The heartbeat timer is cancelled before the logout process runs.
                        cancelHeartbeatForLogoutProcess()
                        LogoutProcess(contextFragment).doLogout()
                    }
                    .setNegativeButton("No") { dialog, _ ->
                        dialog.cancel()
                    }
                val alert: AlertDialog = builder.create()
                alert.setTitle("Confirm logout action")
                alert.show()
            }

            // A click listener rather than a checked-change listener, so only user taps send a
            // save; setting isChecked in loadSettingStates does not.
            binding.switchSettingsDndMode.setOnClickListener {
                updateCurrentUserDnD()
            }

            // The stored flag is toggled, not read from the switch, so the switch always ends up
            // showing what is saved.
            binding.switchSettingsReadOutLoudMode.setOnClickListener {
                updateReadIncidentOutLoud()
            }

            binding.buttonLoopMinus.setOnClickListener {
                // The lower bound is 1, so at 1 the minus button does nothing.
                if (counterLoopTimesIncident > 1) {
                    counterLoopTimesIncident--
                    updateLoopTimesCounter(counterLoopTimesIncident)
                }
            }

            binding.buttonLoopPlus.setOnClickListener {
                // The upper bound is 10.
                if (counterLoopTimesIncident < 10) {
                    counterLoopTimesIncident++
                    updateLoopTimesCounter(counterLoopTimesIncident)
                }
            }

            binding.spinnerSettingsSound.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?, view: View?, position: Int, id: Long
                ) {
                    // Any selection, including one made by code, saves the sound that the selected
                    // label maps to.
                    updateCurrentUserSound()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

            }

            // Listeners are set again on every reload of the states, so the previous one is removed.
            binding.sliderSettingsSound.clearOnSliderTouchListeners()
            binding.sliderSettingsSound
                .addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                    // The save runs once, when the finger lifts, instead of on every value change
                    // during the drag.
                    override fun onStopTrackingTouch(slider: Slider) {

                        binding.textViewVolume.text =
                            "${binding.sliderSettingsSound.value.toInt()}%"
                        updateCurrentUserVolume()
                    }

                    override fun onStartTrackingTouch(slider: Slider) {
                    }
                })

            binding.imageViewVolume.setOnClickListener {
                // The preview uses the sound currently selected in the spinner, which may not have
                // been saved yet.
                playPreviewSound(selectionSound())
            }

            if (this::contextFragment.isInitialized && contextFragment != null) {
                // Dismisses the dialog shown in onActivityCreated or by a sound save, once every
                // handler is attached.
                if (loadingDialog.isShowing) loadingDialog.dismiss()
            }
        }
    }

    /**
     * Maps the spinner's label back to the stored value at the same position: a label at index 1
     * returns entry 1 of items_sound. A label that is not found returns "default".
     */
    fun selectionSound(): String {
        val optionsUser = resources.getStringArray(R.array.items_sound_ui)
        val optionsUserValue = resources.getStringArray(R.array.items_sound)
        val valueSelection: String = binding.spinnerSettingsSound.selectedItem.toString()
        var index = 0

        for (valueOptionsUser in optionsUser) {
            val valueOptionValue = optionsUserValue[index]

            if (valueOptionsUser == valueSelection) {
                return valueOptionValue
            }

            index++
        }
        return "default"
    }

    private fun updateCurrentUserDnD() {
        // The tap has already toggled the switch, so its new state is sent. On a 200 the returned
        // user is cached and the states reload from it.
        RestApiService(contextFragment).updateCurrentUserDnD(UpdateUserDnD(binding.switchSettingsDndMode.isChecked)) { resp ->
            if (resp.code != null && resp.code == 200) {
                SharedPreferencesManager.setUserInfo(contextFragment, resp.response as User)
                // The reply can arrive after the screen is left, and then resources and the
                // binding must not be touched.
                if (!isAdded) return@updateCurrentUserDnD
                Toast.makeText(
                    contextFragment,
                    resources.getString(R.string.save_success),
                    Toast.LENGTH_SHORT
                ).show()
                loadSettingStates()
            } else if (isAdded)
                Toast.makeText(contextFragment, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateReadIncidentOutLoud() {
        // Reads the stored flag, saves its negation, then reads it again to set the switch.
        val readIncidentOutLoud: Boolean =
            SharedPreferencesManager.getReadIncidentOutLoud(contextFragment)
        SharedPreferencesManager.setReadIncidentOutLoud(contextFragment, !readIncidentOutLoud)

        val readIncidentOutLoudNow: Boolean? =
            SharedPreferencesManager.getReadIncidentOutLoud(contextFragment)
        binding.switchSettingsReadOutLoudMode.isChecked = readIncidentOutLoudNow ?: false
    }

    private fun updateCurrentUserSound() {
        // Shown for the request and dismissed after the reply, whatever the outcome.
        loadingDialog.show()
        RestApiService(contextFragment).updateCurrentUserSound(UpdateUserSound(selectionSound())) { resp ->
            if (resp.code != null && resp.code == 200) {
                SharedPreferencesManager.setUserInfo(contextFragment, resp.response as User)
                try {
                    // The first success only clears the flag; every later success shows the saved
                    // toast.
                    if (!firstSoundSetting) {
                        Toast.makeText(
                            contextFragment,
                            resources.getString(R.string.save_success),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        firstSoundSetting = false
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                loadSettingStates()
            } else if (isAdded)
                Toast.makeText(contextFragment, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
            loadingDialog.dismiss()
        }
    }

    /**
     * Maps a stored sound value to a raw resource, falling back to the default sound for unknown
     * values. A call made while a preview is playing stops it and its timer and returns without
     * starting another.
     */
    internal fun playPreviewSound(selectedSound: String) {

        var soundId: Int = R.raw.android_default_1min
        when (selectedSound) {
            "default" -> soundId = R.raw.android_default_1min
            "two_tone_alarm" -> soundId = R.raw.two_tone_alarm_1min
            "full_alarm" -> soundId = R.raw.full_alarm
            "beeps" -> soundId = R.raw.high_beep_1min
            else -> soundId = R.raw.android_default_1min


        }

        if (this::sound.isInitialized) {
            if (sound.isPlaying) {
                sound.stop()
                countDownTimer.cancel()
                binding.sliderSettingsSound.isEnabled = true
                return
            }
        }
        // During a preview the volume icon does nothing and the slider is disabled; onFinish
        // restores both.
        binding.imageViewVolume.setOnClickListener { }
        binding.sliderSettingsSound.isEnabled = false
        // The player of the previous preview has stopped and is released before a new one.
        if (this::sound.isInitialized) sound.release()
        sound = MediaPlayer.create(requireContext(), soundId)
        sound.start()

        // Stop the preview after three seconds and re-enable the controls
        countDownTimer = object : CountDownTimer(3000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                sound.stop()
                binding.sliderSettingsSound.isEnabled = true
                binding.imageViewVolume.setOnClickListener {
                    playPreviewSound(selectionSound())
                }
            }
        }.start()
    }

    private fun updateCurrentUserVolume() {
        // Truncates before dividing: a slider value of 57.6 becomes 57 and is sent as 0.57.
        val volume: Float = binding.sliderSettingsSound.value.toInt() / 100F
        RestApiService(contextFragment).updateCurrentUserVolume(
            UpdateUserVolume(volume)
        ) { resp ->
            if (resp.code != null && resp.code == 200) {
                // The zero-volume hint follows the value just sent, not the returned user.
                if (volume == 0F) {
                    binding.volume0Text.visibility = View.VISIBLE
                } else {
                    binding.volume0Text.visibility = View.GONE
                }
                SharedPreferencesManager.setUserInfo(contextFragment, resp.response as User)
                // Left meanwhile: the user is cached, but resources are not touched.
                if (!isAdded) return@updateCurrentUserVolume
                try {
                    Toast.makeText(
                        contextFragment,
                        resources.getString(R.string.save_success),
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                loadSettingStates()
            } else if (isAdded) {
                Toast.makeText(
                    contextFragment,
                    resources.getString(R.string.error),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    fun cancelHeartbeatForLogoutProcess() {
        // A fresh receiver instance is enough here because the timer is cancelled through the
        // given context.
        val heartbeat = HeartbeatReceiver()
        heartbeat.cancelTimer(contextFragment)
    }

    private fun errorMessageToast(message: String) {
        Toast.makeText(contextFragment, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Callers check the 1 to 10 range first; the value is persisted and the label updated.
     */
    private fun updateLoopTimesCounter(counter: Int) {
        SharedPreferencesManager.setLoopIncidentCount(contextFragment, counter)
        binding.textViewLoopIncidentTimes.setText(resources.getString(R.string.times_counter, counter))
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            SettingsFragment().apply {
                // The fragment is created with an empty arguments bundle.
                arguments = Bundle()
            }
    }
}
