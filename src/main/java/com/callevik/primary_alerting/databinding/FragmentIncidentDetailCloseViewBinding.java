/*
 * Binds the closed-incident layout, which has one button and two text views, to typed fields.
 * inflate inflates the layout and passes its root to bind, and bind looks up the three ids in
 * order and throws on the first one missing. The root must be a LinearLayout.
 */
package com.callevik.primary_alerting.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callevik.primary_alerting.R;

/**
 * Immutable, and built only through bind once every required view has been found.
 */
public final class FragmentIncidentDetailCloseViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnInciClosePage;

  @NonNull
  public final TextView txtInciClosePageClosed;

  @NonNull
  public final TextView txtInciClosePageMsg;

  private FragmentIncidentDetailCloseViewBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnInciClosePage, @NonNull TextView txtInciClosePageClosed,
      @NonNull TextView txtInciClosePageMsg) {
    this.rootView = rootView;
    this.btnInciClosePage = btnInciClosePage;
    this.txtInciClosePageClosed = txtInciClosePageClosed;
    this.txtInciClosePageMsg = txtInciClosePageMsg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIncidentDetailCloseViewBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false means no layout params come from a parent and no attach happens.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIncidentDetailCloseViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the inflater returns the layout root itself, which is what bind
    // expects.
    View root = inflater.inflate(R.layout.fragment_incident_detail_close_view, parent, false);
    if (attachToParent) {
      // Manual attach after inflation preserves the parent-derived layout params.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIncidentDetailCloseViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each lookup either continues to the next or breaks out with id naming the view that was not
    // found.
    missingId: {
      id = R.id.btn_inci_close_page;
      Button btnInciClosePage = ViewBindings.findChildViewById(rootView, id);
      if (btnInciClosePage == null) {
        break missingId;
      }

      id = R.id.txt_inci_close_page_closed;
      TextView txtInciClosePageClosed = ViewBindings.findChildViewById(rootView, id);
      if (txtInciClosePageClosed == null) {
        break missingId;
      }

      id = R.id.txt_inci_close_page_msg;
      TextView txtInciClosePageMsg = ViewBindings.findChildViewById(rootView, id);
      if (txtInciClosePageMsg == null) {
        break missingId;
      }

      // Reached only when all three views were found; the cast throws if the root is not a
      // LinearLayout.
      return new FragmentIncidentDetailCloseViewBinding((LinearLayout) rootView, btnInciClosePage,
          txtInciClosePageClosed, txtInciClosePageMsg);
    }
    // Example: if txt_inci_close_page_msg is missing, the two earlier lookups pass and the message
    // carries that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
