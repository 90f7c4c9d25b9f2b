@file:JvmName("RecentIncidentsFragmentKt")

package com.callevik.primary_alerting.fragments

/**
 * Same key newInstance writes and onCreate reads for the incident id.
 */
private const val ARG_PARAM1 = "IncidentId"
