/*
 * Binds the views of the incident detail layout to typed fields: an app bar, accept and decline
 * image buttons, a tab strip with a pager, two confirmation button rows, a map image and three
 * text views. The inflate methods inflate the layout and pass its root to bind, while bind can
 * also be called on a root that already exists. bind resolves the eleven ids in declaration order
 * and stops at the first one that is missing, throwing with that view's resource name. The root
 * must be a CoordinatorLayout, and a returned binding never holds a null field.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.callevik.primary_alerting.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

/**
 * Final and immutable; the private constructor is reached only from bind after every lookup has
 * succeeded.
 */
public final class FragmentIncidentDetailBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout barLayout;

  @NonNull
  public final ImageView btnIncidentAccept;

  @NonNull
  public final ImageView btnIncidentDecline;

  /**
   * The tab layout and the pager are bound as two separate views; nothing here links them to each
   * other.
   */
  @NonNull
  public final TabLayout inciDetailsTabLayout;

  @NonNull
  public final ViewPager2 inciDetailsViewPager;

  /**
   * layout_confirm_buttons and layoutConfirmationButtons are two distinct ids, and bind requires
   * both, so removing either from the layout breaks binding.
   */
  @NonNull
  public final LinearLayout layoutConfirmButtons;

  @NonNull
  public final LinearLayout layoutConfirmationButtons;

  @NonNull
  public final ImageView mapImage;

  @NonNull
  public final TextView txtDetailIncidentBody;

  @NonNull
  public final TextView txtIncidentDetailNoLongerResponse;

  @NonNull
  public final TextView txtReportInciden;

  private FragmentIncidentDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout barLayout, @NonNull ImageView btnIncidentAccept,
      @NonNull ImageView btnIncidentDecline, @NonNull TabLayout inciDetailsTabLayout,
      @NonNull ViewPager2 inciDetailsViewPager, @NonNull LinearLayout layoutConfirmButtons,
      @NonNull LinearLayout layoutConfirmationButtons, @NonNull ImageView mapImage,
      @NonNull TextView txtDetailIncidentBody, @NonNull TextView txtIncidentDetailNoLongerResponse,
      @NonNull TextView txtReportInciden) {
    this.rootView = rootView;
    this.barLayout = barLayout;
    this.btnIncidentAccept = btnIncidentAccept;
    this.btnIncidentDecline = btnIncidentDecline;
    this.inciDetailsTabLayout = inciDetailsTabLayout;
    this.inciDetailsViewPager = inciDetailsViewPager;
    this.layoutConfirmButtons = layoutConfirmButtons;
    this.layoutConfirmationButtons = layoutConfirmationButtons;
    this.mapImage = mapImage;
    this.txtDetailIncidentBody = txtDetailIncidentBody;
    this.txtIncidentDetailNoLongerResponse = txtIncidentDetailNoLongerResponse;
    this.txtReportInciden = txtReportInciden;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIncidentDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated root has no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIncidentDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false so the returned view is the layout root and not the parent;
    // attaching, when requested, is done by hand below.
    View root = inflater.inflate(R.layout.fragment_incident_detail, parent, false);
    if (attachToParent) {
      // Adding the view after inflation keeps the layout params generated from parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIncidentDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in a fixed order, so when several views are missing, the exception names
    // whichever comes first in this sequence.
    missingId: {
      id = R.id.bar_layout;
      // findChildViewById searches below the root, so each view may sit at any depth in the
      // layout.
      AppBarLayout barLayout = ViewBindings.findChildViewById(rootView, id);
      if (barLayout == null) {
        break missingId;
      }

      id = R.id.btnIncidentAccept;
      ImageView btnIncidentAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnIncidentAccept == null) {
        break missingId;
      }

      id = R.id.btnIncidentDecline;
      ImageView btnIncidentDecline = ViewBindings.findChildViewById(rootView, id);
      if (btnIncidentDecline == null) {
        break missingId;
      }

      id = R.id.inciDetailsTabLayout;
      TabLayout inciDetailsTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (inciDetailsTabLayout == null) {
        break missingId;
      }

      id = R.id.inciDetailsViewPager;
      ViewPager2 inciDetailsViewPager = ViewBindings.findChildViewById(rootView, id);
      if (inciDetailsViewPager == null) {
        break missingId;
      }

      id = R.id.layout_confirm_buttons;
      LinearLayout layoutConfirmButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutConfirmButtons == null) {
        break missingId;
      }

      id = R.id.layoutConfirmationButtons;
      LinearLayout layoutConfirmationButtons = ViewBindings.findChildViewById(rootView, id);
      if (layoutConfirmationButtons == null) {
        break missingId;
      }

      id = R.id.mapImage;
      ImageView mapImage = ViewBindings.findChildViewById(rootView, id);
      if (mapImage == null) {
        break missingId;
      }

      id = R.id.txtDetailIncidentBody;
      TextView txtDetailIncidentBody = ViewBindings.findChildViewById(rootView, id);
      if (txtDetailIncidentBody == null) {
        break missingId;
      }

      id = R.id.txtIncidentDetailNoLongerResponse;
      TextView txtIncidentDetailNoLongerResponse = ViewBindings.findChildViewById(rootView, id);
      if (txtIncidentDetailNoLongerResponse == null) {
        break missingId;
      }

      id = R.id.txtReportInciden;
      TextView txtReportInciden = ViewBindings.findChildViewById(rootView, id);
      if (txtReportInciden == null) {
        break missingId;
      }

      // Runs only after all eleven lookups return non-null; the cast fails with ClassCastException
      // if the root is not a CoordinatorLayout.
      return new FragmentIncidentDetailBinding((CoordinatorLayout) rootView, barLayout,
          btnIncidentAccept, btnIncidentDecline, inciDetailsTabLayout, inciDetailsViewPager,
          layoutConfirmButtons, layoutConfirmationButtons, mapImage, txtDetailIncidentBody,
          txtIncidentDetailNoLongerResponse, txtReportInciden);
    }
    // Example: if btnIncidentDecline is missing, the block is left with id set to that value, and
    // its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
