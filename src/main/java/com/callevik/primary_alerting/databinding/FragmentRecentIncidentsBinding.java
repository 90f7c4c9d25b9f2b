/*
 * Binds the recent incidents layout, a RecyclerView and a SwipeRefreshLayout, to typed fields. The
 * inflate methods inflate the layout and delegate to bind, and bind looks up the list first and
 * then the refresh layout, throwing on the first that is missing. The root must be a LinearLayout.
 */
package com.callevik.primary_alerting.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callevik.primary_alerting.R;

/**
 * Immutable; every instance comes from bind with both views present.
 */
public final class FragmentRecentIncidentsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvRecentIncidents;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  private FragmentRecentIncidentsBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvRecentIncidents, @NonNull SwipeRefreshLayout swipeRefreshLayout) {
    this.rootView = rootView;
    this.rvRecentIncidents = rvRecentIncidents;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecentIncidentsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false leaves the root unattached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecentIncidentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the returned view is the layout root, not parent.
    View root = inflater.inflate(R.layout.fragment_recent_incidents, parent, false);
    if (attachToParent) {
      // Adding after inflation keeps the layout params derived from parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecentIncidentsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups search every descendant, so each view is found whether or not the list is nested
    // inside the refresh layout.
    missingId: {
      id = R.id.rvRecentIncidents;
      RecyclerView rvRecentIncidents = ViewBindings.findChildViewById(rootView, id);
      if (rvRecentIncidents == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      // Reached only when both views were found; the cast throws if the root is not a
      // LinearLayout.
      return new FragmentRecentIncidentsBinding((LinearLayout) rootView, rvRecentIncidents,
          swipeRefreshLayout);
    }
    // Example: if both views are missing, the list is checked first, so the message names
    // rvRecentIncidents.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
