package com.callevik.primary_alerting.helpers

import android.content.Context

import com.callevik.primary_alerting.models.Incident

class ListHelper {
    companion object {
        //If incident id exists, it replaces previous data
        fun replaceIncidentInIncidentsList(context: Context, incident: Incident) {

            var replaced = false

            val currentIncidentList =
                SharedPreferencesManager.getCacheIncidents(context).orEmpty().toMutableList()

            val incidentIterator = currentIncidentList.listIterator()
            while (incidentIterator.hasNext()) {
                val iteratedIncident = incidentIterator.next()

                if (iteratedIncident.id == incident.id) {
                    // Only the first entry with a matching id is replaced, and it keeps its
                    // position.
                    incidentIterator.set(incident)
                    SharedPreferencesManager.setCacheIncidents(context, currentIncidentList)
                    replaced = true
                    break
                }

            }

            //Just in case it was not replaced due to unavailability of incident id in previous list
            if(!replaced) {
                // With no matching id, the incident is added as the first entry.
                currentIncidentList.add(0, incident)
                SharedPreferencesManager.setCacheIncidents(context, currentIncidentList)
            }
        }
    }
}
