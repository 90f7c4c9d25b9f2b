/*
 * Binds the incident details layout, which holds a map image and an address text, to typed fields.
 * Either inflate method inflates the layout and delegates to bind, and bind looks up both ids in
 * order, throwing on the first one absent. The root must be a LinearLayout, and a returned binding
 * holds both views.
 */
package com.callevik.primary_alerting.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callevik.primary_alerting.R;

/**
 * Immutable; instances exist only after bind has found both child views.
 */
public final class FragmentIncidentDetailDetailsViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivInciDetailDetailsMaps;

  @NonNull
  public final TextView txtInciDetailPageDetailsAddress;

  private FragmentIncidentDetailDetailsViewBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivInciDetailDetailsMaps,
      @NonNull TextView txtInciDetailPageDetailsAddress) {
    this.rootView = rootView;
    this.ivInciDetailDetailsMaps = ivInciDetailDetailsMaps;
    this.txtInciDetailPageDetailsAddress = txtInciDetailPageDetailsAddress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIncidentDetailDetailsViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and false leave the root without parent layout params and unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIncidentDetailDetailsViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout root rather than parent, so bind receives the
    // correct view.
    View root = inflater.inflate(R.layout.fragment_incident_detail_details_view, parent, false);
    if (attachToParent) {
      // Attaching by hand keeps the layout params the parent generated.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIncidentDetailDetailsViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // findChildViewById returns null when no descendant of the root carries the id, which triggers
    // the break.
    missingId: {
      id = R.id.iv_inci_detail_details_maps;
      ImageView ivInciDetailDetailsMaps = ViewBindings.findChildViewById(rootView, id);
      if (ivInciDetailDetailsMaps == null) {
        break missingId;
      }

      id = R.id.txt_inci_detail_page_details_address;
      TextView txtInciDetailPageDetailsAddress = ViewBindings.findChildViewById(rootView, id);
      if (txtInciDetailPageDetailsAddress == null) {
        break missingId;
      }

      // Only reached when both lookups succeed; the cast throws if the root is not a LinearLayout.
      return new FragmentIncidentDetailDetailsViewBinding((LinearLayout) rootView,
          ivInciDetailDetailsMaps, txtInciDetailPageDetailsAddress);
    }
    // Example: if only the address text is missing, the map lookup passes and the message names
    // txt_inci_detail_page_details_address.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
