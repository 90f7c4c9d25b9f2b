/*
 * Binds the views of the permissions screen layout to typed fields, so callers can reach its
 * button, description text, animated image and five step markers without repeated lookups. Callers
 * either use one of the inflate methods, which delegate to bind, or pass an already inflated root
 * straight to bind. bind looks up each id in a fixed order and throws on the first one that is
 * absent, so a binding that is returned holds every view. The root view must be a RelativeLayout.
 */
package com.callevik.primary_alerting.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callevik.primary_alerting.R;

import pl.droidsonroids.gif.GifImageView;

/**
 * Each instance is immutable, and all fields are set once in the private constructor, so bind is
 * the only way to build one.
 */
public final class ActivityPermissionsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnPermission;

  @NonNull
  public final TextView descriptionPermission;

  @NonNull
  public final GifImageView imgAdminPermission;

  /**
   * The five step markers are typed as plain View, so callers get no widget-specific methods on
   * them.
   */
  @NonNull
  public final View step1;

  @NonNull
  public final View step2;

  @NonNull
  public final View step3;

  @NonNull
  public final View step4;

  @NonNull
  public final View step5;

  @NonNull
  public final LinearLayout wizardSteps;

  private ActivityPermissionsBinding(@NonNull RelativeLayout rootView, @NonNull Button btnPermission,
      @NonNull TextView descriptionPermission, @NonNull GifImageView imgAdminPermission,
      @NonNull View step1, @NonNull View step2, @NonNull View step3, @NonNull View step4,
      @NonNull View step5, @NonNull LinearLayout wizardSteps) {
    this.rootView = rootView;
    this.btnPermission = btnPermission;
    this.descriptionPermission = descriptionPermission;
    this.imgAdminPermission = imgAdminPermission;
    this.step1 = step1;
    this.step2 = step2;
    this.step3 = step3;
    this.step4 = step4;
    this.step5 = step5;
    this.wizardSteps = wizardSteps;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPermissionsBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false mean the root gets no layout params from a parent and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPermissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here because with true the inflater returns the parent rather than
    // the layout root, and bind needs the root; the parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_permissions, parent, false);
    if (attachToParent) {
      // Attaching only after inflation keeps the layout params the parent produced and leaves root
      // pointing at the layout itself.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPermissionsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // findChildViewById searches the root's descendants and returns null when none has the id;
    // returning from inside the block skips the throw below.
    missingId: {
      id = R.id.btnPermission;
      Button btnPermission = ViewBindings.findChildViewById(rootView, id);
      if (btnPermission == null) {
        break missingId;
      }

      id = R.id.description_permission;
      TextView descriptionPermission = ViewBindings.findChildViewById(rootView, id);
      if (descriptionPermission == null) {
        break missingId;
      }

      id = R.id.img_admin_permission;
      GifImageView imgAdminPermission = ViewBindings.findChildViewById(rootView, id);
      if (imgAdminPermission == null) {
        break missingId;
      }

      id = R.id.step_1;
      View step1 = ViewBindings.findChildViewById(rootView, id);
      if (step1 == null) {
        break missingId;
      }

      id = R.id.step_2;
      View step2 = ViewBindings.findChildViewById(rootView, id);
      if (step2 == null) {
        break missingId;
      }

      id = R.id.step_3;
      View step3 = ViewBindings.findChildViewById(rootView, id);
      if (step3 == null) {
        break missingId;
      }

      id = R.id.step_4;
      View step4 = ViewBindings.findChildViewById(rootView, id);
      if (step4 == null) {
        break missingId;
      }

      id = R.id.step_5;
      View step5 = ViewBindings.findChildViewById(rootView, id);
      if (step5 == null) {
        break missingId;
      }

      id = R.id.wizard_steps;
      LinearLayout wizardSteps = ViewBindings.findChildViewById(rootView, id);
      if (wizardSteps == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed; the cast throws ClassCastException if the root
      // is not a RelativeLayout.
      return new ActivityPermissionsBinding((RelativeLayout) rootView, btnPermission,
          descriptionPermission, imgAdminPermission, step1, step2, step3, step4, step5,
          wizardSteps);
    }
    // Example: if description_permission is absent, id still holds that id when the block is left,
    // so the message names that view by its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
