/*
 * Edits the list of sound profiles kept in SharedPreferences. Each call reads the whole list,
 * changes it and writes the whole list back, and profiles are matched by their ID field.
 */
package com.callevik.primary_alerting.helpers

import android.content.Context
import com.callevik.primary_alerting.models.SoundProfile
import java.util.UUID

class ProfileManager {
    companion object {

        fun updateProfile(
            context: Context,
            currentProfile: SoundProfile,
            profileName: String,
            vibrationLevel: String,
            volumeLevel: Int,
            sound: String
        ) {
            val localProfiles = SharedPreferencesManager.getLocalSoundProfiles(context)

            if (localProfiles != null) {
                var foundProfileIndex = -1
                // This is a linear search, and only the first profile with a matching ID is
                // replaced.
                for (i in 0 until localProfiles.size) {
                    if (localProfiles[i].ID == currentProfile.ID) {
                        foundProfileIndex = i
                        break
                    }
                }

                // When no stored profile has that ID, nothing is changed or saved, and the passed
                // object is left as it was.
                if (foundProfileIndex != -1) {
                    // The caller's profile object is changed in place before it is stored.
                    currentProfile.Name = profileName
                    currentProfile.VibrateLevel = vibrationLevel
                    currentProfile.Volume = volumeLevel
                    currentProfile.Sound = sound
                    localProfiles[foundProfileIndex] = currentProfile
                    SharedPreferencesManager.setLocalSoundProfiles(context, localProfiles)
                }
            }
        }

        fun createProfile(
            context: Context,
            profileName: String,
            vibrationLevel: String,
            volumeLevel: Int,
            sound: String
        ) {
            // A random UUID gives each new profile its own ID, and the new profile is appended to
            // the end of the list.
            val profile = SoundProfile(
                UUID.randomUUID().toString(),
                profileName,
                vibrationLevel,
                sound,
                volumeLevel,
                false
            )

            val localProfiles = SharedPreferencesManager.getLocalSoundProfiles(context)
            localProfiles.add(profile)
            SharedPreferencesManager.setLocalSoundProfiles(context, localProfiles)
        }

    }
}
