/*
 * Binds each IncidentResponse to a responder row showing the name, an optional thumbnail and a
 * status indicator. onCreateViewHolder inflates ListIncidentResponderBinding, and onBindViewHolder
 * first hides both status views and then shows either a coloured status image or a spinner, chosen
 * by the status string. For pending responses, canRespondUntil decides between the spinner, while
 * there is still time to respond, and an unknown-response icon once the deadline has passed.
 */
package com.callevik.primary_alerting.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.callevik.primary_alerting.R
import com.callevik.primary_alerting.databinding.ListIncidentResponderBinding
import com.callevik.primary_alerting.models.IncidentResponse
import java.util.Date

/**
 * Adapter to handle ViewHolders of Incident Responders
 */
class GetIncidentRespondersAdapter(
    private val items: List<IncidentResponse>,
    private val canRespondUntil: Date?,
    private val context: Context,
) : RecyclerView.Adapter<ViewHolderIncidentResponders>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderIncidentResponders {
        val binding = ListIncidentResponderBinding.inflate(LayoutInflater.from(parent.context), parent, false)

        return ViewHolderIncidentResponders(binding)
    }

    override fun onBindViewHolder(holder: ViewHolderIncidentResponders, position: Int) {
        val item = items[position] // the current item

        holder.binding.responderName.text = item.userName

        // Holders are recycled, so both status views are reset to GONE first and each branch below
        // makes visible only what it needs.
        holder.binding.responderStatusSpinner.visibility = View.GONE
        holder.binding.responderStatus.visibility = View.GONE

        // Glide runs only for a non-null, non-empty thumbnail; otherwise the image view is hidden
        // so a recycled row does not keep showing the previous responder's picture.
        if (item.photo.miniThumbnail != null && item.photo.miniThumbnail != "") {
            Glide
                .with(context)
                .load(item.photo.miniThumbnail)
                .into(holder.binding.responderStatusImage)
            holder.binding.responderStatusImage.visibility = View.VISIBLE
        } else {
            holder.binding.responderStatusImage.visibility = View.GONE
        }

        // The time is read once per bind, so a pending row changes only when it is rebound: with a
        // deadline of 10:05, a row bound at 10:04 keeps its spinner until a rebind after 10:05.
        val now = Date()
        when (item.status) {
            ("acknowledged") -> {
                holder.binding.responderStatus.setImageResource(R.drawable.prio_circle_green)
                holder.binding.responderStatus.visibility = View.VISIBLE
            }
            ("pending") -> {
                // canRespondUntil is asserted non-null here, so a pending item requires the
                // adapter to have been built with a deadline or binding throws
                // NullPointerException.
                if (now > canRespondUntil!!) {
                    holder.binding.responderStatus.setImageResource(R.drawable.response_unknown_icon)
                    holder.binding.responderStatus.visibility = View.VISIBLE
                    holder.binding.responderStatusSpinner.visibility = View.GONE
                } else {
                    holder.binding.responderStatus.visibility = View.GONE
                    holder.binding.responderStatusSpinner.visibility = View.VISIBLE
                }
            }
            ("rejected") -> {
                holder.binding.responderStatus.setImageResource(R.drawable.prio_circle_red)
                holder.binding.responderStatus.visibility = View.VISIBLE
            }
            ("expired") -> {
                holder.binding.responderStatus.setImageResource(R.drawable.prio_circle_expired)
                holder.binding.responderStatus.visibility = View.VISIBLE
            }
            else -> {
                // Any status string not matched above gets the gray circle.
                holder.binding.responderStatus.setImageResource(R.drawable.prio_circle_gray)
                holder.binding.responderStatus.visibility = View.VISIBLE
            }
        }
    }
}
