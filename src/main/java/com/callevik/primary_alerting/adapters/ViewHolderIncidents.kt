package com.callevik.primary_alerting.adapters

import androidx.recyclerview.widget.RecyclerView
import com.callevik.primary_alerting.databinding.ItemListIncidentBinding

/**
 * Holds the views of one incident row in GetIncidentsAdapter.
 */
class ViewHolderIncidents(val binding: ItemListIncidentBinding) : RecyclerView.ViewHolder(binding.root)
