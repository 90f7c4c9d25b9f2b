/*
 * Holds typed references to the thirteen views of the activity_login layout under a
 * CoordinatorLayout root. These are the normal username and password fields and login button, a
 * magic-link username field and button, two TextViews used to switch between the two LinearLayout
 * panels, plus a title, image, scroll view and forgot-password text. Either inflate overload
 * inflates the layout and hands its root to bind. bind resolves every id in declaration order and
 * returns a binding only if all are present; the first missing one ends the lookups with an
 * exception.
 */
package com.callevik.primary_alerting.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * bind fills this by casting its argument, so the layout root must be a CoordinatorLayout or
   * bind throws a ClassCastException.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button btnLoginDoLogin;

  @NonNull
  public final TextView btnMagicLinkLayout;

  @NonNull
  public final Button btnMagicLinkLogin;

  @NonNull
  public final TextView btnNormalLoginLayout;

  @NonNull
  public final ImageView loginImageView;

  @NonNull
  public final LinearLayout magicLinkLayout;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final LinearLayout normalLoginLayout;

  @NonNull
  public final TextView txtForgotPassword;

  @NonNull
  public final TextView txtLoginAppTitle;

  @NonNull
  public final EditText txtLoginPassword;

  @NonNull
  public final EditText txtLoginUsername;

  @NonNull
  public final EditText txtMagicLinkUsername;

  private ActivityLoginBinding(@NonNull CoordinatorLayout rootView, @NonNull Button btnLoginDoLogin,
      @NonNull TextView btnMagicLinkLayout, @NonNull Button btnMagicLinkLogin,
      @NonNull TextView btnNormalLoginLayout, @NonNull ImageView loginImageView,
      @NonNull LinearLayout magicLinkLayout, @NonNull NestedScrollView nestedScrollView,
      @NonNull LinearLayout normalLoginLayout, @NonNull TextView txtForgotPassword,
      @NonNull TextView txtLoginAppTitle, @NonNull EditText txtLoginPassword,
      @NonNull EditText txtLoginUsername, @NonNull EditText txtMagicLinkUsername) {
    this.rootView = rootView;
    this.btnLoginDoLogin = btnLoginDoLogin;
    this.btnMagicLinkLayout = btnMagicLinkLayout;
    this.btnMagicLinkLogin = btnMagicLinkLogin;
    this.btnNormalLoginLayout = btnNormalLoginLayout;
    this.loginImageView = loginImageView;
    this.magicLinkLayout = magicLinkLayout;
    this.nestedScrollView = nestedScrollView;
    this.normalLoginLayout = normalLoginLayout;
    this.txtForgotPassword = txtForgotPassword;
    this.txtLoginAppTitle = txtLoginAppTitle;
    this.txtLoginPassword = txtLoginPassword;
    this.txtLoginUsername = txtLoginUsername;
    this.txtMagicLinkUsername = txtMagicLinkUsername;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no container layout params and stays detached
    // until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned view is the layout root even when a
    // parent is given. The parent's layout params are still applied to it.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // A true flag with a null parent makes addView throw before any views are looked up.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The first view that cannot be found breaks out with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.btnLoginDoLogin;
      // Only the children of rootView are searched. An id that exists but belongs to a view of
      // another class throws a ClassCastException here rather than being reported as missing.
      Button btnLoginDoLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginDoLogin == null) {
        break missingId;
      }

      id = R.id.btnMagicLinkLayout;
      TextView btnMagicLinkLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnMagicLinkLayout == null) {
        break missingId;
      }

      id = R.id.btnMagicLinkLogin;
      Button btnMagicLinkLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnMagicLinkLogin == null) {
        break missingId;
      }

      id = R.id.btnNormalLoginLayout;
      TextView btnNormalLoginLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnNormalLoginLayout == null) {
        break missingId;
      }

      id = R.id.loginImageView;
      ImageView loginImageView = ViewBindings.findChildViewById(rootView, id);
      if (loginImageView == null) {
        break missingId;
      }

      // The R.id constant keeps the layout's snake_case id, while the field is its camelCase form:
      // magic_link_layout becomes magicLinkLayout.
      id = R.id.magic_link_layout;
      LinearLayout magicLinkLayout = ViewBindings.findChildViewById(rootView, id);
      if (magicLinkLayout == null) {
        break missingId;
      }

      id = R.id.nestedScrollView;
      NestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.normal_login_layout;
      LinearLayout normalLoginLayout = ViewBindings.findChildViewById(rootView, id);
      if (normalLoginLayout == null) {
        break missingId;
      }

      id = R.id.txtForgotPassword;
      TextView txtForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (txtForgotPassword == null) {
        break missingId;
      }

      id = R.id.txtLoginAppTitle;
      TextView txtLoginAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtLoginAppTitle == null) {
        break missingId;
      }

      id = R.id.txtLoginPassword;
      EditText txtLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (txtLoginPassword == null) {
        break missingId;
      }

      id = R.id.txtLoginUsername;
      EditText txtLoginUsername = ViewBindings.findChildViewById(rootView, id);
      if (txtLoginUsername == null) {
        break missingId;
      }

      id = R.id.txtMagicLinkUsername;
      EditText txtMagicLinkUsername = ViewBindings.findChildViewById(rootView, id);
      if (txtMagicLinkUsername == null) {
        break missingId;
      }

      // All thirteen references are non-null at this point. Several share a type, such as the
      // three EditTexts, so their order must match the constructor or fields would silently point
      // at the wrong views.
      return new ActivityLoginBinding((CoordinatorLayout) rootView, btnLoginDoLogin,
          btnMagicLinkLayout, btnMagicLinkLogin, btnNormalLoginLayout, loginImageView,
          magicLinkLayout, nestedScrollView, normalLoginLayout, txtForgotPassword, txtLoginAppTitle,
          txtLoginPassword, txtLoginUsername, txtMagicLinkUsername);
    }
    // The message uses the resource name of the first id not found, in package:type/entry form,
    // e.g. com.callevik.primary_alerting:id/btnLoginDoLogin.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means bind and both inflate overloads yield either a
    // fully populated binding or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
