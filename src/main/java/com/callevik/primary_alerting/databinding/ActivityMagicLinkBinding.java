/*
 * Holds typed references to the six views of the activity_magic_link layout: a back TextView, a
 * success description, an image, the success LinearLayout, a NestedScrollView and a title, all
 * under a CoordinatorLayout root. The inflate overloads inflate the layout and pass its root to
 * bind. bind resolves each id in turn and constructs the binding only when every view is found,
 * otherwise throwing with the first missing id's name.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callevik.primary_alerting.R;

public final class ActivityMagicLinkBinding implements ViewBinding {
  /**
   * Set by casting bind's argument, so a root of any class other than CoordinatorLayout fails with
   * a ClassCastException.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView btnBackMagicLinkLayout;

  @NonNull
  public final TextView descriptionMagicLinkSuccess;

  @NonNull
  public final ImageView loginImageView;

  @NonNull
  public final LinearLayout magicLinkSuccessLayout;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final TextView txtLoginAppTitle;

  private ActivityMagicLinkBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView btnBackMagicLinkLayout, @NonNull TextView descriptionMagicLinkSuccess,
      @NonNull ImageView loginImageView, @NonNull LinearLayout magicLinkSuccessLayout,
      @NonNull NestedScrollView nestedScrollView, @NonNull TextView txtLoginAppTitle) {
    this.rootView = rootView;
    this.btnBackMagicLinkLayout = btnBackMagicLinkLayout;
    this.descriptionMagicLinkSuccess = descriptionMagicLinkSuccess;
    this.loginImageView = loginImageView;
    this.magicLinkSuccessLayout = magicLinkSuccessLayout;
    this.nestedScrollView = nestedScrollView;
    this.txtLoginAppTitle = txtLoginAppTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMagicLinkBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the new tree detached, with no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMagicLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root. Attaching, if asked for, is done
    // by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_magic_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMagicLinkBinding bind(@NonNull View rootView) {
    // The first view that cannot be found breaks out with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.btnBackMagicLinkLayout;
      TextView btnBackMagicLinkLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnBackMagicLinkLayout == null) {
        break missingId;
      }

      // The lookup uses the snake_case layout id, while the field takes its camelCase form,
      // descriptionMagicLinkSuccess.
      id = R.id.description_magic_link_success;
      TextView descriptionMagicLinkSuccess = ViewBindings.findChildViewById(rootView, id);
      if (descriptionMagicLinkSuccess == null) {
        break missingId;
      }

      // activity_login uses the same ids for loginImageView, nestedScrollView and
      // txtLoginAppTitle. Only views under this root are searched, so views from another inflated
      // layout are never picked up.
      id = R.id.loginImageView;
      ImageView loginImageView = ViewBindings.findChildViewById(rootView, id);
      if (loginImageView == null) {
        break missingId;
      }

      id = R.id.magic_link_success_layout;
      LinearLayout magicLinkSuccessLayout = ViewBindings.findChildViewById(rootView, id);
      if (magicLinkSuccessLayout == null) {
        break missingId;
      }

      id = R.id.nestedScrollView;
      NestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.txtLoginAppTitle;
      TextView txtLoginAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtLoginAppTitle == null) {
        break missingId;
      }

      // Reached only after all six lookups return non-null. Argument order must follow the
      // constructor's parameters.
      return new ActivityMagicLinkBinding((CoordinatorLayout) rootView, btnBackMagicLinkLayout,
          descriptionMagicLinkSuccess, loginImageView, magicLinkSuccessLayout, nestedScrollView,
          txtLoginAppTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
