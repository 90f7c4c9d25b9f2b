package com.callevik.primary_alerting.adapters

import androidx.recyclerview.widget.RecyclerView
import com.callevik.primary_alerting.databinding.ListIncidentResponderBinding

/**
 * Holds the views of one responder row in GetIncidentRespondersAdapter.
 */
class ViewHolderIncidentResponders(val binding: ListIncidentResponderBinding) : RecyclerView.ViewHolder(binding.root)
