/*
 * Binds the responder row layout, list_incident_responder. Under a LinearLayout root it finds a
 * TextView, two ImageViews and a ProgressBar. inflate builds the tree and passes it to bind, and
 * bind returns an instance only when all four lookups succeed, so its fields are never null.
 */
package com.callevik.primary_alerting.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callevik.primary_alerting.R;

public final class ListIncidentResponderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView responderName;

  @NonNull
  public final ImageView responderStatus;

  @NonNull
  public final ImageView responderStatusImage;

  @NonNull
  public final ProgressBar responderStatusSpinner;

  /**
   * responderStatus and responderStatusImage are both ImageViews, so swapping them in bind's call
   * compiles but binds each field to the other view.
   */
  private ListIncidentResponderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView responderName, @NonNull ImageView responderStatus,
      @NonNull ImageView responderStatusImage, @NonNull ProgressBar responderStatusSpinner) {
    this.rootView = rootView;
    this.responderName = responderName;
    this.responderStatus = responderStatus;
    this.responderStatusImage = responderStatusImage;
    this.responderStatusSpinner = responderStatusSpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListIncidentResponderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListIncidentResponderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the layout's own LinearLayout root is returned for bind to cast;
    // attaching to a non-null parent happens just below.
    View root = inflater.inflate(R.layout.list_incident_responder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListIncidentResponderBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // At each break, id still holds the ID whose lookup returned null, and that ID is what the
    // throw below reports.
    missingId: {
      id = R.id.responderName;
      TextView responderName = ViewBindings.findChildViewById(rootView, id);
      if (responderName == null) {
        break missingId;
      }

      id = R.id.responderStatus;
      ImageView responderStatus = ViewBindings.findChildViewById(rootView, id);
      if (responderStatus == null) {
        break missingId;
      }

      id = R.id.responderStatusImage;
      ImageView responderStatusImage = ViewBindings.findChildViewById(rootView, id);
      if (responderStatusImage == null) {
        break missingId;
      }

      id = R.id.responderStatusSpinner;
      ProgressBar responderStatusSpinner = ViewBindings.findChildViewById(rootView, id);
      if (responderStatusSpinner == null) {
        break missingId;
      }

      // This cast requires the layout's root to be a LinearLayout; a root of another type throws
      // ClassCastException here.
      return new ListIncidentResponderBinding((LinearLayout) rootView, responderName,
          responderStatus, responderStatusImage, responderStatusSpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
