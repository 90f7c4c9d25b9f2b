/*
 * Builds a dialog that shows the loading_spinner layout and cannot be cancelled by the user, so
 * the caller must dismiss it.
 */
package com.callevik.primary_alerting.services

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.callevik.primary_alerting.R

class LoadingService(ctx: Context) {
    private val _ctx = ctx

    fun create(): AlertDialog {
        val builder = AlertDialog.Builder(_ctx)
        val inflater = LayoutInflater.from(_ctx)
        val dialogView: View = inflater.inflate(R.layout.loading_spinner, null)
        builder.setView(dialogView)
        builder.setCancelable(false)
        return builder.create()
    }

}
