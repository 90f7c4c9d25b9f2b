/*
 * Binds the responders layout, whose only required child is a RecyclerView, to a typed field.
 * inflate inflates the layout and hands its root to bind, and bind throws with the missing id's
 * resource name when the list is absent. The root must be a ConstraintLayout.
 */
package com.callevik.primary_alerting.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callevik.primary_alerting.R;

/**
 * Immutable holder built only by bind after its single lookup succeeds.
 */
public final class FragmentIncidentDetailRespondersViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView rvDetailResponders;

  private FragmentIncidentDetailRespondersViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView rvDetailResponders) {
    this.rootView = rootView;
    this.rvDetailResponders = rvDetailResponders;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIncidentDetailRespondersViewBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Null parent and false mean the root is neither given parent layout params nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIncidentDetailRespondersViewBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is kept false so the inflater returns the layout root, which bind needs.
    View root = inflater.inflate(R.layout.fragment_incident_detail_responders_view, parent, false);
    if (attachToParent) {
      // Attaching after inflation keeps the parent-generated layout params.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIncidentDetailRespondersViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // With a single lookup, the only id this block can leave with is rvDetailResponders.
    missingId: {
      id = R.id.rvDetailResponders;
      RecyclerView rvDetailResponders = ViewBindings.findChildViewById(rootView, id);
      if (rvDetailResponders == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new FragmentIncidentDetailRespondersViewBinding((ConstraintLayout) rootView,
          rvDetailResponders);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
