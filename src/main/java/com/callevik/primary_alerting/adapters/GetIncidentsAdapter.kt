/*
 * Shows a list of Incident rows with the body, the creation date and time, an optional single-line
 * address and an optional coloured priority label, and passes row taps to the onClickListener
 * given to the constructor. items is the backing list read by getItemCount and onBindViewHolder.
 * addItem inserts at the top and updateAllData swaps in a new list; both call
 * notifyDataSetChanged, so every row is bound again. currentIncidents exposes that same list.
 */
package com.callevik.primary_alerting.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.databinding.ItemListIncidentBinding
import com.callevik.primary_alerting.models.Incident
import java.text.SimpleDateFormat

/**
 * Adapter to handle ViewHolders of Incidents
 */
class GetIncidentsAdapter(
    private var items: ArrayList<Incident>,
    private val context: Context,
    private val onClickListener: (View, Incident) -> Unit,
) : RecyclerView.Adapter<ViewHolderIncidents>() {
    /**
     * Returns the live backing list, so changes made through it reach the screen only after the
     * next notify call.
     */
    val currentIncidents: ArrayList<Incident>
        get() = items

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderIncidents {
        val binding = ItemListIncidentBinding.inflate(LayoutInflater.from(parent.context), parent, false)

        return ViewHolderIncidents(binding)
    }

    override fun onBindViewHolder(holder: ViewHolderIncidents, position: Int) {
        val item = items[position] // the current item

        // The listener is set again on every bind so that a recycled holder reports the item it
        // now shows.
        holder.itemView.setOnClickListener {
            onClickListener(it, item)
        }

        holder.binding.incidentDescription.text = item.body

        // Both formatters use the device's default locale and time zone and are created anew on
        // each bind.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy")
        val timeFormat = SimpleDateFormat("HH:mm")

        holder.binding.incidentDay.text = dateFormat.format(item.createdAt)
        holder.binding.incidentHour.text = timeFormat.format(item.createdAt)

        if (item.address?.formattedAddress != null) {
            // Newlines become spaces so the address fits on one line, e.g. "line1\nline2" shows as
            // "line1 line2".
            holder.binding.incidentAddress.text = item.address!!.formattedAddress!!.replace('\n', ' ')
            holder.binding.incidentAddress.visibility = View.VISIBLE
        } else {
            holder.binding.incidentAddress.visibility = View.GONE
        }

        if (item.prio != null && item.prio != "") {
            holder.binding.incidentPrio.text = item.prio
            holder.binding.incidentPrio.visibility = View.VISIBLE

            // Only prio1, prio2 and prio3 set a background; any other non-empty value is shown as
            // text and keeps whatever background the view already had.
            when (item.prio) {
                ("prio1") -> holder.binding.incidentPrio
                    .background = ContextCompat.getDrawable(context, R.drawable.background_priority_1)
                ("prio2") -> holder.binding.incidentPrio
                    .background = ContextCompat.getDrawable(context, R.drawable.background_priority_2)
                ("prio3") -> holder.binding.incidentPrio
                    .background = ContextCompat.getDrawable(context, R.drawable.background_priority_3)
            }
        } else {
            holder.binding.incidentPrio.visibility = View.GONE
        }
    }

    fun addItem(incident: Incident) {
        // Inserting at index 0 puts the newest incident at the top of the list.
        items.add(0, incident)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateAllData(data: ArrayList<Incident>) {
        // The reference is replaced rather than the old list being changed, so currentIncidents
        // returns the new list from here on.
        items = data
        notifyDataSetChanged()
    }
}
