/*
 * Binds the incident list item layout, item_list_incident. Under a RelativeLayout root it finds
 * seven children: a CardView, five TextViews and an ImageView. bind builds an instance only when
 * all seven are found, and otherwise throws with the name of the first missing ID.
 */
package com.callevik.primary_alerting.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callevik.primary_alerting.R;

public final class ItemListIncidentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final TextView incidentAddress;

  @NonNull
  public final TextView incidentDay;

  @NonNull
  public final TextView incidentDescription;

  @NonNull
  public final TextView incidentHour;

  @NonNull
  public final TextView incidentPrio;

  @NonNull
  public final ImageView ivArrowRight;

  /**
   * Five parameters are TextViews, so the argument order in bind's call must match this list, or
   * the text fields get swapped without a compile error.
   */
  private ItemListIncidentBinding(@NonNull RelativeLayout rootView, @NonNull CardView cardView,
      @NonNull TextView incidentAddress, @NonNull TextView incidentDay,
      @NonNull TextView incidentDescription, @NonNull TextView incidentHour,
      @NonNull TextView incidentPrio, @NonNull ImageView ivArrowRight) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.incidentAddress = incidentAddress;
    this.incidentDay = incidentDay;
    this.incidentDescription = incidentDescription;
    this.incidentHour = incidentHour;
    this.incidentPrio = incidentPrio;
    this.ivArrowRight = ivArrowRight;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemListIncidentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemListIncidentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the inflater can build layout params for the root; attaching is
    // done separately, and with attachToParent true the parent must be non-null.
    View root = inflater.inflate(R.layout.item_list_incident, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemListIncidentBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // id always holds the ID of the most recent lookup, so breaking out reports exactly the view
    // that was missing.
    missingId: {
      // The XML ID card_view differs in form from the field name cardView; both must change
      // together if the layout's ID is renamed.
      id = R.id.card_view;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.incidentAddress;
      TextView incidentAddress = ViewBindings.findChildViewById(rootView, id);
      if (incidentAddress == null) {
        break missingId;
      }

      id = R.id.incidentDay;
      TextView incidentDay = ViewBindings.findChildViewById(rootView, id);
      if (incidentDay == null) {
        break missingId;
      }

      id = R.id.incidentDescription;
      TextView incidentDescription = ViewBindings.findChildViewById(rootView, id);
      if (incidentDescription == null) {
        break missingId;
      }

      id = R.id.incidentHour;
      TextView incidentHour = ViewBindings.findChildViewById(rootView, id);
      if (incidentHour == null) {
        break missingId;
      }

      id = R.id.incidentPrio;
      TextView incidentPrio = ViewBindings.findChildViewById(rootView, id);
      if (incidentPrio == null) {
        break missingId;
      }

      id = R.id.ivArrowRight;
      ImageView ivArrowRight = ViewBindings.findChildViewById(rootView, id);
      if (ivArrowRight == null) {
        break missingId;
      }

      // The layout's root must be a RelativeLayout, or this cast throws ClassCastException even
      // though every child was found.
      return new ItemListIncidentBinding((RelativeLayout) rootView, cardView, incidentAddress,
          incidentDay, incidentDescription, incidentHour, incidentPrio, ivArrowRight);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
