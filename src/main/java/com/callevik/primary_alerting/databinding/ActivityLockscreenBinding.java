/*
 * Holds typed references to the views of the activity_lockscreen layout: a RelativeLayout root,
 * accept and decline image buttons, a TabLayout with a ViewPager2, two LinearLayout button rows
 * and three text views. Both inflate overloads inflate the layout and pass its root to bind. bind
 * looks up each view by id in a fixed order and builds an instance only when all nine are found;
 * otherwise it throws. The public final fields are set once in the private constructor, and
 * getRoot returns the view bind was given.
 */
package com.callevik.primary_alerting.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.callevik.primary_alerting.R;
import com.google.android.material.tabs.TabLayout;

public final class ActivityLockscreenBinding implements ViewBinding {
  /**
   * Exposed only through getRoot. bind fills it by casting the view it was given, so a root that
   * is not a RelativeLayout fails with a ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView btnIncidentAccept;

  @NonNull
  public final ImageView btnIncidentDecline;

  @NonNull
  public final TabLayout inciDetailsTabLayout;

  @NonNull
  public final ViewPager2 inciDetailsViewPager;

  @NonNull
  public final LinearLayout layoutConfirmButtons;

  @NonNull
  public final LinearLayout layoutConfirmationButtons;

  @NonNull
  public final TextView txtDetailIncidentBody;

  @NonNull
  public final TextView txtIncidentDetailNoLongerResponse;

  @NonNull
  public final TextView txtReportInciden;

  private ActivityLockscreenBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView btnIncidentAccept, @NonNull ImageView btnIncidentDecline,
      @NonNull TabLayout inciDetailsTabLayout, @NonNull ViewPager2 inciDetailsViewPager,
      @NonNull LinearLayout layoutConfirmButtons, @NonNull LinearLayout layoutConfirmationButtons,
      @NonNull TextView txtDetailIncidentBody, @NonNull TextView txtIncidentDetailNoLongerResponse,
      @NonNull TextView txtReportInciden) {
    this.rootView = rootView;
    this.btnIncidentAccept = btnIncidentAccept;
    this.btnIncidentDecline = btnIncidentDecline;
    this.inciDetailsTabLayout = inciDetailsTabLayout;
    this.inciDetailsViewPager = inciDetailsViewPager;
    this.layoutConfirmButtons = layoutConfirmButtons;
    this.layoutConfirmationButtons = layoutConfirmationButtons;
    this.txtDetailIncidentBody = txtDetailIncidentBody;
    this.txtIncidentDetailNoLongerResponse = txtIncidentDetailNoLongerResponse;
    this.txtReportInciden = txtReportInciden;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLockscreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached tree. With no parent, the inflater applies no container layout params
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLockscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed so the inflater returns the layout's own root rather than the parent. The
    // parent is still given so its layout params are generated for the root. Attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.activity_lockscreen, parent, false);
    // When attachToParent is true, the parent must be non-null, or addView throws before bind is
    // reached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLockscreenBinding bind(@NonNull View rootView) {
    // The first view that cannot be found breaks out with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.btnIncidentAccept;
      // findChildViewById searches the children of rootView, not rootView itself. A view found
      // with this id but of another class throws a ClassCastException at this assignment instead
      // of breaking out.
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

      // Reached only when all nine lookups succeeded. Several arguments share a type, so a swapped
      // order would still compile; it must match the constructor's parameter order.
      return new ActivityLockscreenBinding((RelativeLayout) rootView, btnIncidentAccept,
          btnIncidentDecline, inciDetailsTabLayout, inciDetailsViewPager, layoutConfirmButtons,
          layoutConfirmationButtons, txtDetailIncidentBody, txtIncidentDetailNoLongerResponse,
          txtReportInciden);
    }
    // For example, if both ImageViews resolve but no view has R.id.inciDetailsTabLayout, id still
    // holds that value here and the exception names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
