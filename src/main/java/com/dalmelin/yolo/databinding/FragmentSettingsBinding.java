/*
 * Binds the settings screen layout to typed view references. Both inflate overloads build the
 * fragment_settings view tree and then call bind. bind looks up each required child by id and
 * passes them all to the private constructor, which stores them as final public fields; getRoot
 * returns the top ScrollView. bind can also be called directly on a view tree inflated elsewhere.
 * A missing child stops construction with a NullPointerException naming its id, so any instance
 * that exists holds all 27 views.
 */
package com.dalmelin.yolo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalmelin.yolo.R;

/**
 * Holds one reference per required view. The fields are final, so an instance keeps pointing at
 * the views found by bind; a new view tree needs a new bind call.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * The same view bind received, after its cast to ScrollView; it is reachable only through
   * getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Declared as SeekBar, so the view with this id must be a SeekBar or a subclass, or bind throws
   * ClassCastException. The same holds for maxCurrentSeek and maxSpeedSeek.
   */
  @NonNull
  public final SeekBar baseSizeSeek;

  @NonNull
  public final TextView baseSizeValue;

  @NonNull
  public final TextView btnFwUpgrade;

  @NonNull
  public final TextView btnHideCoords;

  @NonNull
  public final TextView btnPairing;

  @NonNull
  public final TextView btnReset;

  @NonNull
  public final TextView btnSaveBattery;

  @NonNull
  public final LinearLayout coordsCard;

  /**
   * Typed as plain View, so any view class with this id is accepted; only its presence is checked.
   */
  @NonNull
  public final View fwRedDot;

  @NonNull
  public final TextView joystickCoordsValue;

  @NonNull
  public final SeekBar maxCurrentSeek;

  @NonNull
  public final TextView maxCurrentValue;

  @NonNull
  public final SeekBar maxSpeedSeek;

  @NonNull
  public final TextView maxSpeedValue;

  @NonNull
  public final TextView relativeCoordsValue;

  @NonNull
  public final LinearLayout seriesContainer;

  @NonNull
  public final TextView specMaxA;

  @NonNull
  public final TextView specMaxV;

  @NonNull
  public final TextView specMinV;

  /**
   * The four switch fields require the views with their ids to be androidx SwitchCompat instances
   * or subclasses.
   */
  @NonNull
  public final SwitchCompat switchAutoReconnect;

  @NonNull
  public final SwitchCompat switchAutoReturn;

  @NonNull
  public final SwitchCompat switchLights;

  @NonNull
  public final SwitchCompat switchSound;

  @NonNull
  public final TextView touchCoordsValue;

  @NonNull
  public final TextView typeLeadacid;

  @NonNull
  public final TextView typeLifepo4;

  @NonNull
  public final TextView typeLithium;

  private FragmentSettingsBinding(@NonNull ScrollView rootView, @NonNull SeekBar baseSizeSeek,
      @NonNull TextView baseSizeValue, @NonNull TextView btnFwUpgrade,
      @NonNull TextView btnHideCoords, @NonNull TextView btnPairing, @NonNull TextView btnReset,
      @NonNull TextView btnSaveBattery, @NonNull LinearLayout coordsCard, @NonNull View fwRedDot,
      @NonNull TextView joystickCoordsValue, @NonNull SeekBar maxCurrentSeek,
      @NonNull TextView maxCurrentValue, @NonNull SeekBar maxSpeedSeek,
      @NonNull TextView maxSpeedValue, @NonNull TextView relativeCoordsValue,
      @NonNull LinearLayout seriesContainer, @NonNull TextView specMaxA, @NonNull TextView specMaxV,
      @NonNull TextView specMinV, @NonNull SwitchCompat switchAutoReconnect,
      @NonNull SwitchCompat switchAutoReturn, @NonNull SwitchCompat switchLights,
      @NonNull SwitchCompat switchSound, @NonNull TextView touchCoordsValue,
      @NonNull TextView typeLeadacid, @NonNull TextView typeLifepo4, @NonNull TextView typeLithium) {
    this.rootView = rootView;
    this.baseSizeSeek = baseSizeSeek;
    this.baseSizeValue = baseSizeValue;
    this.btnFwUpgrade = btnFwUpgrade;
    this.btnHideCoords = btnHideCoords;
    this.btnPairing = btnPairing;
    this.btnReset = btnReset;
    this.btnSaveBattery = btnSaveBattery;
    this.coordsCard = coordsCard;
    this.fwRedDot = fwRedDot;
    this.joystickCoordsValue = joystickCoordsValue;
    this.maxCurrentSeek = maxCurrentSeek;
    this.maxCurrentValue = maxCurrentValue;
    this.maxSpeedSeek = maxSpeedSeek;
    this.maxSpeedValue = maxSpeedValue;
    this.relativeCoordsValue = relativeCoordsValue;
    this.seriesContainer = seriesContainer;
    this.specMaxA = specMaxA;
    this.specMaxV = specMaxV;
    this.specMinV = specMinV;
    this.switchAutoReconnect = switchAutoReconnect;
    this.switchAutoReturn = switchAutoReturn;
    this.switchLights = switchLights;
    this.switchSound = switchSound;
    this.touchCoordsValue = touchCoordsValue;
    this.typeLeadacid = typeLeadacid;
    this.typeLifepo4 = typeLifepo4;
    this.typeLithium = typeLithium;
  }

  /**
   * Narrows ViewBinding's View return type to ScrollView, so callers can use scroll methods
   * without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater cannot build layout params from the parent, so the root's layout
   * attributes are not applied until the caller adds the view to a container.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build matching layout params while false keeps root
    // detached. With true, inflate would return parent instead of the inflated root, and bind
    // would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Every lookup stores its id in id before searching. A break therefore skips the return and
    // reaches the throw with the id that failed. For example, if btnReset and switchSound are both
    // absent, the checks stop at btnReset, switchSound is never searched, and the message names
    // btnReset.
    missingId: {
      id = R.id.baseSizeSeek;
      // findChildViewById searches the children of rootView for this id. The result is cast to the
      // local variable's type, so a view of another class with this id raises ClassCastException
      // here rather than producing null.
      SeekBar baseSizeSeek = ViewBindings.findChildViewById(rootView, id);
      if (baseSizeSeek == null) {
        break missingId;
      }

      id = R.id.baseSizeValue;
      TextView baseSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (baseSizeValue == null) {
        break missingId;
      }

      id = R.id.btnFwUpgrade;
      TextView btnFwUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (btnFwUpgrade == null) {
        break missingId;
      }

      id = R.id.btnHideCoords;
      TextView btnHideCoords = ViewBindings.findChildViewById(rootView, id);
      if (btnHideCoords == null) {
        break missingId;
      }

      id = R.id.btnPairing;
      TextView btnPairing = ViewBindings.findChildViewById(rootView, id);
      if (btnPairing == null) {
        break missingId;
      }

      id = R.id.btnReset;
      TextView btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnSaveBattery;
      TextView btnSaveBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveBattery == null) {
        break missingId;
      }

      id = R.id.coordsCard;
      LinearLayout coordsCard = ViewBindings.findChildViewById(rootView, id);
      if (coordsCard == null) {
        break missingId;
      }

      // Assigned to View, so this lookup can fail only by absence, never by type.
      id = R.id.fwRedDot;
      View fwRedDot = ViewBindings.findChildViewById(rootView, id);
      if (fwRedDot == null) {
        break missingId;
      }

      id = R.id.joystickCoordsValue;
      TextView joystickCoordsValue = ViewBindings.findChildViewById(rootView, id);
      if (joystickCoordsValue == null) {
        break missingId;
      }

      id = R.id.maxCurrentSeek;
      SeekBar maxCurrentSeek = ViewBindings.findChildViewById(rootView, id);
      if (maxCurrentSeek == null) {
        break missingId;
      }

      id = R.id.maxCurrentValue;
      TextView maxCurrentValue = ViewBindings.findChildViewById(rootView, id);
      if (maxCurrentValue == null) {
        break missingId;
      }

      id = R.id.maxSpeedSeek;
      SeekBar maxSpeedSeek = ViewBindings.findChildViewById(rootView, id);
      if (maxSpeedSeek == null) {
        break missingId;
      }

      id = R.id.maxSpeedValue;
      TextView maxSpeedValue = ViewBindings.findChildViewById(rootView, id);
      if (maxSpeedValue == null) {
        break missingId;
      }

      id = R.id.relativeCoordsValue;
      TextView relativeCoordsValue = ViewBindings.findChildViewById(rootView, id);
      if (relativeCoordsValue == null) {
        break missingId;
      }

      id = R.id.seriesContainer;
      LinearLayout seriesContainer = ViewBindings.findChildViewById(rootView, id);
      if (seriesContainer == null) {
        break missingId;
      }

      id = R.id.specMaxA;
      TextView specMaxA = ViewBindings.findChildViewById(rootView, id);
      if (specMaxA == null) {
        break missingId;
      }

      id = R.id.specMaxV;
      TextView specMaxV = ViewBindings.findChildViewById(rootView, id);
      if (specMaxV == null) {
        break missingId;
      }

      id = R.id.specMinV;
      TextView specMinV = ViewBindings.findChildViewById(rootView, id);
      if (specMinV == null) {
        break missingId;
      }

      id = R.id.switchAutoReconnect;
      SwitchCompat switchAutoReconnect = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoReconnect == null) {
        break missingId;
      }

      id = R.id.switchAutoReturn;
      SwitchCompat switchAutoReturn = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoReturn == null) {
        break missingId;
      }

      id = R.id.switchLights;
      SwitchCompat switchLights = ViewBindings.findChildViewById(rootView, id);
      if (switchLights == null) {
        break missingId;
      }

      id = R.id.switchSound;
      SwitchCompat switchSound = ViewBindings.findChildViewById(rootView, id);
      if (switchSound == null) {
        break missingId;
      }

      id = R.id.touchCoordsValue;
      TextView touchCoordsValue = ViewBindings.findChildViewById(rootView, id);
      if (touchCoordsValue == null) {
        break missingId;
      }

      id = R.id.typeLeadacid;
      TextView typeLeadacid = ViewBindings.findChildViewById(rootView, id);
      if (typeLeadacid == null) {
        break missingId;
      }

      id = R.id.typeLifepo4;
      TextView typeLifepo4 = ViewBindings.findChildViewById(rootView, id);
      if (typeLifepo4 == null) {
        break missingId;
      }

      id = R.id.typeLithium;
      TextView typeLithium = ViewBindings.findChildViewById(rootView, id);
      if (typeLithium == null) {
        break missingId;
      }

      // rootView itself must be a ScrollView. Any other root class throws ClassCastException here,
      // after all 27 lookups have already passed.
      return new FragmentSettingsBinding((ScrollView) rootView, baseSizeSeek, baseSizeValue,
          btnFwUpgrade, btnHideCoords, btnPairing, btnReset, btnSaveBattery, coordsCard, fwRedDot,
          joystickCoordsValue, maxCurrentSeek, maxCurrentValue, maxSpeedSeek, maxSpeedValue,
          relativeCoordsValue, seriesContainer, specMaxA, specMaxV, specMinV, switchAutoReconnect,
          switchAutoReturn, switchLights, switchSound, touchCoordsValue, typeLeadacid, typeLifepo4,
          typeLithium);
    }
    // Converts the numeric id into its resource name, in the package:type/entry form, so the
    // message identifies the id from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception also propagates out of both inflate overloads, so no caller ever receives a
    // partially filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
