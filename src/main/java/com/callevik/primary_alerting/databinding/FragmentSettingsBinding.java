/*
 * Inflates the settings screen layout and holds typed references to thirty-six of its child views
 * plus its RelativeLayout root. Callers either use inflate, which builds the tree from
 * R.layout.fragment_settings and hands it to bind, or call bind directly on a tree they already
 * have. bind looks up each child by ID in a fixed order and throws at the first one it cannot
 * find. It reaches the private constructor only when all lookups succeed, so every public field of
 * a returned instance is non-null. The instance holds no state beyond these references.
 */
package com.callevik.primary_alerting.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.callevik.primary_alerting.R;
import com.google.android.material.slider.Slider;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * This is the same view that was passed to bind, cast to RelativeLayout; getRoot hands it back
   * so callers can place the whole tree.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public view field is final and set once by the constructor, and bind calls the
   * constructor only after every lookup succeeded, so none of these fields is null on a built
   * instance.
   */
  @NonNull
  public final Button btnSettingsLogout;

  @NonNull
  public final Button buttonLoopMinus;

  @NonNull
  public final Button buttonLoopPlus;

  @NonNull
  public final ImageView imageView15;

  @NonNull
  public final ImageView imageView16;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final ImageView imageView4;

  @NonNull
  public final ImageView imageView5;

  @NonNull
  public final ImageView imageView6;

  @NonNull
  public final ImageView imageViewLoopIncident;

  @NonNull
  public final ImageView imageViewMic;

  @NonNull
  public final ImageView imageViewSound;

  @NonNull
  public final ImageView imageViewVolume;

  @NonNull
  public final LinearLayout layoutHeartbeat;

  @NonNull
  public final NestedScrollView scrollViewSettings;

  @NonNull
  public final Slider sliderSettingsSound;

  @NonNull
  public final Spinner spinnerSettingsSound;

  @NonNull
  public final SwitchCompat switchSettingsDndMode;

  @NonNull
  public final SwitchCompat switchSettingsReadOutLoudMode;

  @NonNull
  public final LinearLayout tblRowHardwareOptions;

  @NonNull
  public final LinearLayout tblRowHeartbeatOptions;

  /**
   * Unlike the other tblRow fields, which are LinearLayouts, this one is looked up and typed as a
   * TextView, so code using it gets text methods but cannot add child views to it.
   */
  @NonNull
  public final TextView tblRowSettingsContact;

  @NonNull
  public final LinearLayout tblRowSettingsHelp;

  @NonNull
  public final TextView textView15;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView5;

  @NonNull
  public final TextView textViewLoopIncident;

  @NonNull
  public final TextView textViewLoopIncidentTimes;

  @NonNull
  public final TextView textViewMic;

  @NonNull
  public final TextView textViewSound;

  @NonNull
  public final TextView textViewVolume;

  @NonNull
  public final TextView txtFragmentSettingLastHeartbeat;

  @NonNull
  public final TextView txtFragmentSettingVersionName;

  /**
   * Bound from the resource ID volume_0_text, so the XML ID and this camel-case field name differ
   * in form; the same holds for volumePreviewText and volume_preview_text.
   */
  @NonNull
  public final TextView volume0Text;

  @NonNull
  public final TextView volumePreviewText;

  /**
   * Only bind calls this, with views it has already checked. Thirteen parameters are TextViews and
   * eleven are ImageViews, so swapping two arguments in bind's call still compiles but binds the
   * wrong views. The argument order there must match this parameter list exactly.
   */
  private FragmentSettingsBinding(@NonNull RelativeLayout rootView, @NonNull Button btnSettingsLogout,
      @NonNull Button buttonLoopMinus, @NonNull Button buttonLoopPlus, @NonNull ImageView imageView15,
      @NonNull ImageView imageView16, @NonNull ImageView imageView2, @NonNull ImageView imageView3,
      @NonNull ImageView imageView4, @NonNull ImageView imageView5, @NonNull ImageView imageView6,
      @NonNull ImageView imageViewLoopIncident, @NonNull ImageView imageViewMic,
      @NonNull ImageView imageViewSound, @NonNull ImageView imageViewVolume,
      @NonNull LinearLayout layoutHeartbeat, @NonNull NestedScrollView scrollViewSettings,
      @NonNull Slider sliderSettingsSound, @NonNull Spinner spinnerSettingsSound,
      @NonNull SwitchCompat switchSettingsDndMode, @NonNull SwitchCompat switchSettingsReadOutLoudMode,
      @NonNull LinearLayout tblRowHardwareOptions, @NonNull LinearLayout tblRowHeartbeatOptions,
      @NonNull TextView tblRowSettingsContact, @NonNull LinearLayout tblRowSettingsHelp,
      @NonNull TextView textView15, @NonNull TextView textView3, @NonNull TextView textView5,
      @NonNull TextView textViewLoopIncident, @NonNull TextView textViewLoopIncidentTimes,
      @NonNull TextView textViewMic, @NonNull TextView textViewSound, @NonNull TextView textViewVolume,
      @NonNull TextView txtFragmentSettingLastHeartbeat, @NonNull TextView txtFragmentSettingVersionName,
      @NonNull TextView volume0Text, @NonNull TextView volumePreviewText) {
    // These are plain field copies that touch no view, so any listeners or initial state must be
    // set by the caller after bind returns.
    this.rootView = rootView;
    this.btnSettingsLogout = btnSettingsLogout;
    this.buttonLoopMinus = buttonLoopMinus;
    this.buttonLoopPlus = buttonLoopPlus;
    this.imageView15 = imageView15;
    this.imageView16 = imageView16;
    this.imageView2 = imageView2;
    this.imageView3 = imageView3;
    this.imageView4 = imageView4;
    this.imageView5 = imageView5;
    this.imageView6 = imageView6;
    this.imageViewLoopIncident = imageViewLoopIncident;
    this.imageViewMic = imageViewMic;
    this.imageViewSound = imageViewSound;
    this.imageViewVolume = imageViewVolume;
    this.layoutHeartbeat = layoutHeartbeat;
    this.scrollViewSettings = scrollViewSettings;
    this.sliderSettingsSound = sliderSettingsSound;
    this.spinnerSettingsSound = spinnerSettingsSound;
    this.switchSettingsDndMode = switchSettingsDndMode;
    this.switchSettingsReadOutLoudMode = switchSettingsReadOutLoudMode;
    this.tblRowHardwareOptions = tblRowHardwareOptions;
    this.tblRowHeartbeatOptions = tblRowHeartbeatOptions;
    this.tblRowSettingsContact = tblRowSettingsContact;
    this.tblRowSettingsHelp = tblRowSettingsHelp;
    this.textView15 = textView15;
    this.textView3 = textView3;
    this.textView5 = textView5;
    this.textViewLoopIncident = textViewLoopIncident;
    this.textViewLoopIncidentTimes = textViewLoopIncidentTimes;
    this.textViewMic = textViewMic;
    this.textViewSound = textViewSound;
    this.textViewVolume = textViewVolume;
    this.txtFragmentSettingLastHeartbeat = txtFragmentSettingLastHeartbeat;
    this.txtFragmentSettingVersionName = txtFragmentSettingVersionName;
    this.volume0Text = volume0Text;
    this.volumePreviewText = volumePreviewText;
  }

  /**
   * This satisfies ViewBinding and returns the same root on every call; it never creates a new
   * view.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the returned root is detached and no layout params are built from
   * its XML layout attributes; a container that adds it later supplies its own.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params for the root
    // from the parent's type. It still returns the layout's own root rather than the parent, which
    // bind needs because it casts that root to RelativeLayout.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // Attaching is done by hand after inflation, so attachToParent true requires a non-null
    // parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a child is missing the exception is thrown after the root
    // has already been added to parent.
    return bind(root);
  }

  /**
   * Nothing is inflated here; it works on any view tree whose descendants carry these IDs and
   * types.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its resource name.
    int id;
    // The labeled block lets any failed lookup jump straight to the throw below. id is assigned
    // before each lookup, so at the break it still holds the ID that was not found. For example,
    // if imageView16 is absent, id equals R.id.imageView16 and none of the later lookups run.
    missingId: {
      // findChildViewById searches the views below rootView. Each result is assigned to a typed
      // local, so a view with the right ID but another class fails with ClassCastException instead
      // of null.
      id = R.id.btnSettingsLogout;
      Button btnSettingsLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingsLogout == null) {
        break missingId;
      }

      id = R.id.buttonLoopMinus;
      Button buttonLoopMinus = ViewBindings.findChildViewById(rootView, id);
      if (buttonLoopMinus == null) {
        break missingId;
      }

      id = R.id.buttonLoopPlus;
      Button buttonLoopPlus = ViewBindings.findChildViewById(rootView, id);
      if (buttonLoopPlus == null) {
        break missingId;
      }

      id = R.id.imageView15;
      ImageView imageView15 = ViewBindings.findChildViewById(rootView, id);
      if (imageView15 == null) {
        break missingId;
      }

      id = R.id.imageView16;
      ImageView imageView16 = ViewBindings.findChildViewById(rootView, id);
      if (imageView16 == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.imageView4;
      ImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
      if (imageView4 == null) {
        break missingId;
      }

      id = R.id.imageView5;
      ImageView imageView5 = ViewBindings.findChildViewById(rootView, id);
      if (imageView5 == null) {
        break missingId;
      }

      id = R.id.imageView6;
      ImageView imageView6 = ViewBindings.findChildViewById(rootView, id);
      if (imageView6 == null) {
        break missingId;
      }

      id = R.id.imageViewLoopIncident;
      ImageView imageViewLoopIncident = ViewBindings.findChildViewById(rootView, id);
      if (imageViewLoopIncident == null) {
        break missingId;
      }

      id = R.id.imageViewMic;
      ImageView imageViewMic = ViewBindings.findChildViewById(rootView, id);
      if (imageViewMic == null) {
        break missingId;
      }

      id = R.id.imageViewSound;
      ImageView imageViewSound = ViewBindings.findChildViewById(rootView, id);
      if (imageViewSound == null) {
        break missingId;
      }

      id = R.id.imageViewVolume;
      ImageView imageViewVolume = ViewBindings.findChildViewById(rootView, id);
      if (imageViewVolume == null) {
        break missingId;
      }

      id = R.id.layoutHeartbeat;
      LinearLayout layoutHeartbeat = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeartbeat == null) {
        break missingId;
      }

      id = R.id.scrollViewSettings;
      NestedScrollView scrollViewSettings = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewSettings == null) {
        break missingId;
      }

      id = R.id.sliderSettingsSound;
      Slider sliderSettingsSound = ViewBindings.findChildViewById(rootView, id);
      if (sliderSettingsSound == null) {
        break missingId;
      }

      id = R.id.spinnerSettingsSound;
      Spinner spinnerSettingsSound = ViewBindings.findChildViewById(rootView, id);
      if (spinnerSettingsSound == null) {
        break missingId;
      }

      id = R.id.switchSettingsDndMode;
      SwitchCompat switchSettingsDndMode = ViewBindings.findChildViewById(rootView, id);
      if (switchSettingsDndMode == null) {
        break missingId;
      }

      id = R.id.switchSettingsReadOutLoudMode;
      SwitchCompat switchSettingsReadOutLoudMode = ViewBindings.findChildViewById(rootView, id);
      if (switchSettingsReadOutLoudMode == null) {
        break missingId;
      }

      id = R.id.tblRowHardwareOptions;
      LinearLayout tblRowHardwareOptions = ViewBindings.findChildViewById(rootView, id);
      if (tblRowHardwareOptions == null) {
        break missingId;
      }

      id = R.id.tblRowHeartbeatOptions;
      LinearLayout tblRowHeartbeatOptions = ViewBindings.findChildViewById(rootView, id);
      if (tblRowHeartbeatOptions == null) {
        break missingId;
      }

      id = R.id.tblRowSettingsContact;
      TextView tblRowSettingsContact = ViewBindings.findChildViewById(rootView, id);
      if (tblRowSettingsContact == null) {
        break missingId;
      }

      id = R.id.tblRowSettingsHelp;
      LinearLayout tblRowSettingsHelp = ViewBindings.findChildViewById(rootView, id);
      if (tblRowSettingsHelp == null) {
        break missingId;
      }

      id = R.id.textView15;
      TextView textView15 = ViewBindings.findChildViewById(rootView, id);
      if (textView15 == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.textView5;
      TextView textView5 = ViewBindings.findChildViewById(rootView, id);
      if (textView5 == null) {
        break missingId;
      }

      id = R.id.textViewLoopIncident;
      TextView textViewLoopIncident = ViewBindings.findChildViewById(rootView, id);
      if (textViewLoopIncident == null) {
        break missingId;
      }

      id = R.id.textViewLoopIncidentTimes;
      TextView textViewLoopIncidentTimes = ViewBindings.findChildViewById(rootView, id);
      if (textViewLoopIncidentTimes == null) {
        break missingId;
      }

      id = R.id.textViewMic;
      TextView textViewMic = ViewBindings.findChildViewById(rootView, id);
      if (textViewMic == null) {
        break missingId;
      }

      id = R.id.textViewSound;
      TextView textViewSound = ViewBindings.findChildViewById(rootView, id);
      if (textViewSound == null) {
        break missingId;
      }

      id = R.id.textViewVolume;
      TextView textViewVolume = ViewBindings.findChildViewById(rootView, id);
      if (textViewVolume == null) {
        break missingId;
      }

      id = R.id.txtFragmentSettingLastHeartbeat;
      TextView txtFragmentSettingLastHeartbeat = ViewBindings.findChildViewById(rootView, id);
      if (txtFragmentSettingLastHeartbeat == null) {
        break missingId;
      }

      id = R.id.txtFragmentSettingVersionName;
      TextView txtFragmentSettingVersionName = ViewBindings.findChildViewById(rootView, id);
      if (txtFragmentSettingVersionName == null) {
        break missingId;
      }

      // The XML ID uses underscores while the local name is camel case; renaming the ID in the
      // layout means changing this reference too.
      id = R.id.volume_0_text;
      TextView volume0Text = ViewBindings.findChildViewById(rootView, id);
      if (volume0Text == null) {
        break missingId;
      }

      id = R.id.volume_preview_text;
      TextView volumePreviewText = ViewBindings.findChildViewById(rootView, id);
      if (volumePreviewText == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout; a root of another type passes
      // every lookup above and then throws ClassCastException here.
      return new FragmentSettingsBinding((RelativeLayout) rootView, btnSettingsLogout,
          buttonLoopMinus, buttonLoopPlus, imageView15, imageView16, imageView2, imageView3,
          imageView4, imageView5, imageView6, imageViewLoopIncident, imageViewMic, imageViewSound,
          imageViewVolume, layoutHeartbeat, scrollViewSettings, sliderSettingsSound,
          spinnerSettingsSound, switchSettingsDndMode, switchSettingsReadOutLoudMode,
          tblRowHardwareOptions, tblRowHeartbeatOptions, tblRowSettingsContact, tblRowSettingsHelp,
          textView15, textView3, textView5, textViewLoopIncident, textViewLoopIncidentTimes,
          textViewMic, textViewSound, textViewVolume, txtFragmentSettingLastHeartbeat,
          txtFragmentSettingVersionName, volume0Text, volumePreviewText);
    }
    // getResourceName maps the int back to its full package:type/entry name, so the message ends
    // with something like ":id/imageView16" rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind and inflate never receive a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
