/*
 * Holds typed references to the activity_main layout: two LinearLayouts and a title TextView under
 * a CoordinatorLayout root. The inflate overloads inflate that layout and pass the root to bind.
 * bind requires all three views and throws with the first absent id's resource name.
 */
package com.callevik.primary_alerting.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callevik.primary_alerting.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout ivBrwrSelect;

  @NonNull
  public final LinearLayout ivFsrSelect;

  @NonNull
  public final TextView txtAppTitle;

  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout ivBrwrSelect, @NonNull LinearLayout ivFsrSelect,
      @NonNull TextView txtAppTitle) {
    this.rootView = rootView;
    this.ivBrwrSelect = ivBrwrSelect;
    this.ivFsrSelect = ivFsrSelect;
    this.txtAppTitle = txtAppTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the layout root itself is returned. addView below
    // attaches it only on request, and then the parent must be non-null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The first view that cannot be found breaks out with its id, which is then reported.
    int id;
    missingId: {
      // Lookups run in field order. For example, if ivBrwrSelect exists but ivFsrSelect does not,
      // the block breaks with id equal to R.id.ivFsrSelect.
      id = R.id.ivBrwrSelect;
      LinearLayout ivBrwrSelect = ViewBindings.findChildViewById(rootView, id);
      if (ivBrwrSelect == null) {
        break missingId;
      }

      id = R.id.ivFsrSelect;
      LinearLayout ivFsrSelect = ViewBindings.findChildViewById(rootView, id);
      if (ivFsrSelect == null) {
        break missingId;
      }

      id = R.id.txtAppTitle;
      TextView txtAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtAppTitle == null) {
        break missingId;
      }

      return new ActivityMainBinding((CoordinatorLayout) rootView, ivBrwrSelect, ivFsrSelect,
          txtAppTitle);
    }
    // The root is cast to CoordinatorLayout only on the success path, so a missing view is
    // reported before a wrong root class would be.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
