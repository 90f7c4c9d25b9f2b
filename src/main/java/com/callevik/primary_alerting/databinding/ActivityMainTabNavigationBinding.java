/*
 * Holds typed references to the twelve views of the activity_main_tab_navigation layout under a
 * CoordinatorLayout root. These are an app bar with a Toolbar, a BottomNavigationView, a
 * FrameLayout container, and three CardViews, each with a TextView, two of them with a fix button.
 * The inflate overloads inflate that layout and pass its root to bind. bind resolves the ids in
 * declaration order and builds the binding only when all twelve exist; the first absent id stops
 * the lookups and is reported in a NullPointerException.
 */
package com.callevik.primary_alerting.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callevik.primary_alerting.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class ActivityMainTabNavigationBinding implements ViewBinding {
  /**
   * Filled by casting the argument to bind, so the layout root must be a CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appbarLayout;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final Button btnCriticalOverlayFix;

  @NonNull
  public final ImageView btnFeaturesOverlayFix;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final CardView cvCriticalOverlay;

  @NonNull
  public final CardView cvFeaturesOverlay;

  @NonNull
  public final CardView cvNonCriticalHeader;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView txtCriticalOverlay;

  @NonNull
  public final TextView txtFeaturesOverlay;

  @NonNull
  public final TextView txtNonCriticalHeader;

  private ActivityMainTabNavigationBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appbarLayout, @NonNull BottomNavigationView bottomNav,
      @NonNull Button btnCriticalOverlayFix, @NonNull ImageView btnFeaturesOverlayFix,
      @NonNull FrameLayout container, @NonNull CardView cvCriticalOverlay,
      @NonNull CardView cvFeaturesOverlay, @NonNull CardView cvNonCriticalHeader,
      @NonNull Toolbar toolbar, @NonNull TextView txtCriticalOverlay,
      @NonNull TextView txtFeaturesOverlay, @NonNull TextView txtNonCriticalHeader) {
    this.rootView = rootView;
    this.appbarLayout = appbarLayout;
    this.bottomNav = bottomNav;
    this.btnCriticalOverlayFix = btnCriticalOverlayFix;
    this.btnFeaturesOverlayFix = btnFeaturesOverlayFix;
    this.container = container;
    this.cvCriticalOverlay = cvCriticalOverlay;
    this.cvFeaturesOverlay = cvFeaturesOverlay;
    this.cvNonCriticalHeader = cvNonCriticalHeader;
    this.toolbar = toolbar;
    this.txtCriticalOverlay = txtCriticalOverlay;
    this.txtFeaturesOverlay = txtFeaturesOverlay;
    this.txtNonCriticalHeader = txtNonCriticalHeader;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainTabNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached tree whose root has no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainTabNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the layout root, not the parent, is returned and bound. A given
    // parent still supplies layout params for the root.
    View root = inflater.inflate(R.layout.activity_main_tab_navigation, parent, false);
    // With attachToParent true, a null parent makes addView throw before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainTabNavigationBinding bind(@NonNull View rootView) {
    // The first view that cannot be found breaks out with its id, which is then reported.
    int id;
    missingId: {
      // The constant keeps the snake_case layout id appbar_layout; only the field is camelCase.
      id = R.id.appbar_layout;
      AppBarLayout appbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appbarLayout == null) {
        break missingId;
      }

      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btnCriticalOverlayFix;
      Button btnCriticalOverlayFix = ViewBindings.findChildViewById(rootView, id);
      if (btnCriticalOverlayFix == null) {
        break missingId;
      }

      id = R.id.btnFeaturesOverlayFix;
      ImageView btnFeaturesOverlayFix = ViewBindings.findChildViewById(rootView, id);
      if (btnFeaturesOverlayFix == null) {
        break missingId;
      }

      // Each lookup searches only below rootView. A view that has the id but is of a different
      // class throws a ClassCastException at the assignment instead of being reported as missing.
      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.cvCriticalOverlay;
      CardView cvCriticalOverlay = ViewBindings.findChildViewById(rootView, id);
      if (cvCriticalOverlay == null) {
        break missingId;
      }

      id = R.id.cvFeaturesOverlay;
      CardView cvFeaturesOverlay = ViewBindings.findChildViewById(rootView, id);
      if (cvFeaturesOverlay == null) {
        break missingId;
      }

      id = R.id.cvNonCriticalHeader;
      CardView cvNonCriticalHeader = ViewBindings.findChildViewById(rootView, id);
      if (cvNonCriticalHeader == null) {
        break missingId;
      }

      // The local is the androidx.appcompat Toolbar. A framework android.widget.Toolbar with this
      // id would fail the cast at this assignment.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txtCriticalOverlay;
      TextView txtCriticalOverlay = ViewBindings.findChildViewById(rootView, id);
      if (txtCriticalOverlay == null) {
        break missingId;
      }

      id = R.id.txtFeaturesOverlay;
      TextView txtFeaturesOverlay = ViewBindings.findChildViewById(rootView, id);
      if (txtFeaturesOverlay == null) {
        break missingId;
      }

      id = R.id.txtNonCriticalHeader;
      TextView txtNonCriticalHeader = ViewBindings.findChildViewById(rootView, id);
      if (txtNonCriticalHeader == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The three CardViews and three TextViews share
      // types, so their argument order must match the constructor or fields would point at the
      // wrong views.
      return new ActivityMainTabNavigationBinding((CoordinatorLayout) rootView, appbarLayout,
          bottomNav, btnCriticalOverlayFix, btnFeaturesOverlayFix, container, cvCriticalOverlay,
          cvFeaturesOverlay, cvNonCriticalHeader, toolbar, txtCriticalOverlay, txtFeaturesOverlay,
          txtNonCriticalHeader);
    }
    // For example, if every view through cvNonCriticalHeader is found but R.id.toolbar is not, id
    // still holds R.id.toolbar here and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
