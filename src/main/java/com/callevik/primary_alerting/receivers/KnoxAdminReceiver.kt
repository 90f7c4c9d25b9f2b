package com.callevik.primary_alerting.receivers

import android.app.admin.DeviceAdminReceiver

/**
 * Device admin component that the permissions wizard and the settings ask the user to activate.
 * Device admin is what the Knox SDK needs on BYOD devices; the receiver itself handles no events.
 */
class KnoxAdminReceiver : DeviceAdminReceiver()
