/*
 * Gives typed, non-null field access to the views of the view_evx_home layout, whose root must be
 * a LinearLayout. Callers either inflate the layout through one of the two inflate methods, which
 * both end in bind, or pass an already inflated root straight to bind. bind looks up every child
 * id in a fixed order and builds the binding only when all of them are found. Otherwise it throws
 * NullPointerException naming the first id it could not find. Once built, the binding holds each
 * view in a final field and exposes the root through getRoot, so it stays tied to one inflated
 * view tree.
 */
package com.dalmelin.yolo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalmelin.yolo.R;
import com.dalmelin.yolo.ui.view.CompassView;

/**
 * Instances exist only through bind, because the constructor is private. Every public field is
 * final and is filled before any caller can see the object, so reading a field never yields null
 * on a binding that bind returned.
 */
public final class ViewEvxHomeBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot. Its type is LinearLayout because bind casts the root it
   * receives to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView angularVelValue;

  @NonNull
  public final TextView battRemotePct;

  @NonNull
  public final TextView battRemotePctSign;

  @NonNull
  public final TextView battRemoteVoltage;

  @NonNull
  public final TextView battVehiclePct;

  @NonNull
  public final TextView battVehiclePctSign;

  @NonNull
  public final TextView battVehicleVoltage;

  @NonNull
  public final TextView batteryConfigLine;

  @NonNull
  public final TextView btBadge;

  /**
   * Looked up with ImageView as its target type, so the view under this id must be an ImageView or
   * a subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final ImageView btChevron;

  /**
   * Looked up as a LinearLayout, as are btHeader, deviceListBox, deviceListContainer, examBanner,
   * fwBanner and scanIndicator. bind casts each of them to that class, so changing their tag in
   * the layout also means changing the declared types here and in bind.
   */
  @NonNull
  public final LinearLayout btContent;

  @NonNull
  public final LinearLayout btHeader;

  @NonNull
  public final TextView btnBleDebug;

  @NonNull
  public final TextView btnConnect;

  /**
   * Must be a CompassView instance in the inflated tree. A plain View carrying the same id would
   * fail bind with ClassCastException instead of the missing-view message.
   */
  @NonNull
  public final CompassView compass;

  @NonNull
  public final TextView ctrlModeValue;

  @NonNull
  public final LinearLayout deviceListBox;

  @NonNull
  public final LinearLayout deviceListContainer;

  @NonNull
  public final ScrollView deviceScroll;

  @NonNull
  public final TextView dirIcon;

  @NonNull
  public final TextView dirValue;

  /**
   * Typed only as View, like driveGauge, hcardLiveDot, hcardPulse and speedGauge. Anything beyond
   * the View API needs a cast done by the caller.
   */
  @NonNull
  public final View distBar;

  @NonNull
  public final FrameLayout distOverlay;

  @NonNull
  public final TextView distValue;

  @NonNull
  public final View driveGauge;

  @NonNull
  public final TextView driveModeValue;

  @NonNull
  public final LinearLayout examBanner;

  @NonNull
  public final TextView examBannerText;

  @NonNull
  public final LinearLayout fwBanner;

  @NonNull
  public final TextView fwBannerClose;

  @NonNull
  public final TextView fwBannerText;

  @NonNull
  public final View hcardLiveDot;

  @NonNull
  public final View hcardPulse;

  @NonNull
  public final TextView m1Current;

  @NonNull
  public final TextView m1Limit;

  @NonNull
  public final TextView m1Temp;

  @NonNull
  public final TextView m2Current;

  @NonNull
  public final TextView m2Limit;

  @NonNull
  public final TextView m2Temp;

  @NonNull
  public final TextView maxCurrentValue;

  @NonNull
  public final TextView noDeviceTip;

  @NonNull
  public final TextView rpmLeft;

  @NonNull
  public final TextView rpmRight;

  @NonNull
  public final TextView rssiLine;

  @NonNull
  public final LinearLayout scanIndicator;

  @NonNull
  public final View speedGauge;

  @NonNull
  public final TextView speedUnit;

  @NonNull
  public final TextView speedValue;

  @NonNull
  public final TextView yawValue;

  /**
   * Stores references only. It performs no lookups or checks of its own and relies on bind having
   * confirmed that each argument is non-null and of its declared type. Arguments follow the field
   * order, so adding a view means changing the field list, this parameter list, the assignments
   * and the call in bind together.
   */
  private ViewEvxHomeBinding(@NonNull LinearLayout rootView, @NonNull TextView angularVelValue,
      @NonNull TextView battRemotePct, @NonNull TextView battRemotePctSign,
      @NonNull TextView battRemoteVoltage, @NonNull TextView battVehiclePct,
      @NonNull TextView battVehiclePctSign, @NonNull TextView battVehicleVoltage,
      @NonNull TextView batteryConfigLine, @NonNull TextView btBadge, @NonNull ImageView btChevron,
      @NonNull LinearLayout btContent, @NonNull LinearLayout btHeader, @NonNull TextView btnBleDebug,
      @NonNull TextView btnConnect, @NonNull CompassView compass, @NonNull TextView ctrlModeValue,
      @NonNull LinearLayout deviceListBox, @NonNull LinearLayout deviceListContainer,
      @NonNull ScrollView deviceScroll, @NonNull TextView dirIcon, @NonNull TextView dirValue,
      @NonNull View distBar, @NonNull FrameLayout distOverlay, @NonNull TextView distValue,
      @NonNull View driveGauge, @NonNull TextView driveModeValue, @NonNull LinearLayout examBanner,
      @NonNull TextView examBannerText, @NonNull LinearLayout fwBanner,
      @NonNull TextView fwBannerClose, @NonNull TextView fwBannerText, @NonNull View hcardLiveDot,
      @NonNull View hcardPulse, @NonNull TextView m1Current, @NonNull TextView m1Limit,
      @NonNull TextView m1Temp, @NonNull TextView m2Current, @NonNull TextView m2Limit,
      @NonNull TextView m2Temp, @NonNull TextView maxCurrentValue, @NonNull TextView noDeviceTip,
      @NonNull TextView rpmLeft, @NonNull TextView rpmRight, @NonNull TextView rssiLine,
      @NonNull LinearLayout scanIndicator, @NonNull View speedGauge, @NonNull TextView speedUnit,
      @NonNull TextView speedValue, @NonNull TextView yawValue) {
    // The fields are final, so one binding always refers to these exact view objects. Inflating
    // again produces new views and therefore needs a new binding.
    this.rootView = rootView;
    this.angularVelValue = angularVelValue;
    this.battRemotePct = battRemotePct;
    this.battRemotePctSign = battRemotePctSign;
    this.battRemoteVoltage = battRemoteVoltage;
    this.battVehiclePct = battVehiclePct;
    this.battVehiclePctSign = battVehiclePctSign;
    this.battVehicleVoltage = battVehicleVoltage;
    this.batteryConfigLine = batteryConfigLine;
    this.btBadge = btBadge;
    this.btChevron = btChevron;
    this.btContent = btContent;
    this.btHeader = btHeader;
    this.btnBleDebug = btnBleDebug;
    this.btnConnect = btnConnect;
    this.compass = compass;
    this.ctrlModeValue = ctrlModeValue;
    this.deviceListBox = deviceListBox;
    this.deviceListContainer = deviceListContainer;
    this.deviceScroll = deviceScroll;
    this.dirIcon = dirIcon;
    this.dirValue = dirValue;
    this.distBar = distBar;
    this.distOverlay = distOverlay;
    this.distValue = distValue;
    this.driveGauge = driveGauge;
    this.driveModeValue = driveModeValue;
    this.examBanner = examBanner;
    this.examBannerText = examBannerText;
    this.fwBanner = fwBanner;
    this.fwBannerClose = fwBannerClose;
    this.fwBannerText = fwBannerText;
    this.hcardLiveDot = hcardLiveDot;
    this.hcardPulse = hcardPulse;
    this.m1Current = m1Current;
    this.m1Limit = m1Limit;
    this.m1Temp = m1Temp;
    this.m2Current = m2Current;
    this.m2Limit = m2Limit;
    this.m2Temp = m2Temp;
    this.maxCurrentValue = maxCurrentValue;
    this.noDeviceTip = noDeviceTip;
    this.rpmLeft = rpmLeft;
    this.rpmRight = rpmRight;
    this.rssiLine = rssiLine;
    this.scanIndicator = scanIndicator;
    this.speedGauge = speedGauge;
    this.speedUnit = speedUnit;
    this.speedValue = speedValue;
    this.yawValue = yawValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same object bind received, so for a binding b = bind(v), b.getRoot() == v holds.
    return rootView;
  }

  @NonNull
  public static ViewEvxHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false). With no parent, the root's layout attributes
    // are not resolved against any container, and the caller must add the returned root to a view
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewEvxHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here because LayoutInflater returns the parent instead of the
    // inflated view when it attaches, and bind needs the layout's own LinearLayout root. When a
    // parent is given, it still supplies layout params for the root.
    View root = inflater.inflate(R.layout.view_evx_home, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView raises
    // NullPointerException before bind runs.
    if (attachToParent) {
      // The view is attached before bind checks its children, so if bind throws, the parent
      // already contains the inflated root.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewEvxHomeBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id of the
    // lookup that failed and the message below can name it.
    int id;
    // Every lookup follows one pattern: record the id, search for it, and break on null. Reaching
    // the return at the end of the block means every required view was found.
    missingId: {
      id = R.id.angularVelValue;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when rootView is not a ViewGroup, so a root that is not a container fails at this
      // first check. The result is cast to the variable's declared type, so a view found with the
      // wrong class throws ClassCastException here rather than breaking.
      TextView angularVelValue = ViewBindings.findChildViewById(rootView, id);
      if (angularVelValue == null) {
        break missingId;
      }

      id = R.id.battRemotePct;
      TextView battRemotePct = ViewBindings.findChildViewById(rootView, id);
      if (battRemotePct == null) {
        break missingId;
      }

      id = R.id.battRemotePctSign;
      TextView battRemotePctSign = ViewBindings.findChildViewById(rootView, id);
      if (battRemotePctSign == null) {
        break missingId;
      }

      id = R.id.battRemoteVoltage;
      TextView battRemoteVoltage = ViewBindings.findChildViewById(rootView, id);
      if (battRemoteVoltage == null) {
        break missingId;
      }

      id = R.id.battVehiclePct;
      TextView battVehiclePct = ViewBindings.findChildViewById(rootView, id);
      if (battVehiclePct == null) {
        break missingId;
      }

      id = R.id.battVehiclePctSign;
      TextView battVehiclePctSign = ViewBindings.findChildViewById(rootView, id);
      if (battVehiclePctSign == null) {
        break missingId;
      }

      id = R.id.battVehicleVoltage;
      TextView battVehicleVoltage = ViewBindings.findChildViewById(rootView, id);
      if (battVehicleVoltage == null) {
        break missingId;
      }

      id = R.id.batteryConfigLine;
      TextView batteryConfigLine = ViewBindings.findChildViewById(rootView, id);
      if (batteryConfigLine == null) {
        break missingId;
      }

      id = R.id.btBadge;
      TextView btBadge = ViewBindings.findChildViewById(rootView, id);
      if (btBadge == null) {
        break missingId;
      }

      id = R.id.btChevron;
      ImageView btChevron = ViewBindings.findChildViewById(rootView, id);
      if (btChevron == null) {
        break missingId;
      }

      id = R.id.btContent;
      LinearLayout btContent = ViewBindings.findChildViewById(rootView, id);
      if (btContent == null) {
        break missingId;
      }

      id = R.id.btHeader;
      LinearLayout btHeader = ViewBindings.findChildViewById(rootView, id);
      if (btHeader == null) {
        break missingId;
      }

      id = R.id.btnBleDebug;
      TextView btnBleDebug = ViewBindings.findChildViewById(rootView, id);
      if (btnBleDebug == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      TextView btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.compass;
      CompassView compass = ViewBindings.findChildViewById(rootView, id);
      if (compass == null) {
        break missingId;
      }

      id = R.id.ctrlModeValue;
      TextView ctrlModeValue = ViewBindings.findChildViewById(rootView, id);
      if (ctrlModeValue == null) {
        break missingId;
      }

      id = R.id.deviceListBox;
      LinearLayout deviceListBox = ViewBindings.findChildViewById(rootView, id);
      if (deviceListBox == null) {
        break missingId;
      }

      id = R.id.deviceListContainer;
      LinearLayout deviceListContainer = ViewBindings.findChildViewById(rootView, id);
      if (deviceListContainer == null) {
        break missingId;
      }

      id = R.id.deviceScroll;
      // deviceScroll must be a ScrollView, while its neighbours deviceListBox and
      // deviceListContainer must be LinearLayouts. Swapping these containers in the layout also
      // requires updating the declared types here and in the fields.
      ScrollView deviceScroll = ViewBindings.findChildViewById(rootView, id);
      if (deviceScroll == null) {
        break missingId;
      }

      id = R.id.dirIcon;
      TextView dirIcon = ViewBindings.findChildViewById(rootView, id);
      if (dirIcon == null) {
        break missingId;
      }

      id = R.id.dirValue;
      TextView dirValue = ViewBindings.findChildViewById(rootView, id);
      if (dirValue == null) {
        break missingId;
      }

      id = R.id.distBar;
      // Declared as View, so any view class under this id passes. Only the id's absence makes this
      // check fail.
      View distBar = ViewBindings.findChildViewById(rootView, id);
      if (distBar == null) {
        break missingId;
      }

      id = R.id.distOverlay;
      FrameLayout distOverlay = ViewBindings.findChildViewById(rootView, id);
      if (distOverlay == null) {
        break missingId;
      }

      id = R.id.distValue;
      TextView distValue = ViewBindings.findChildViewById(rootView, id);
      if (distValue == null) {
        break missingId;
      }

      id = R.id.driveGauge;
      View driveGauge = ViewBindings.findChildViewById(rootView, id);
      if (driveGauge == null) {
        break missingId;
      }

      id = R.id.driveModeValue;
      TextView driveModeValue = ViewBindings.findChildViewById(rootView, id);
      if (driveModeValue == null) {
        break missingId;
      }

      id = R.id.examBanner;
      LinearLayout examBanner = ViewBindings.findChildViewById(rootView, id);
      if (examBanner == null) {
        break missingId;
      }

      id = R.id.examBannerText;
      TextView examBannerText = ViewBindings.findChildViewById(rootView, id);
      if (examBannerText == null) {
        break missingId;
      }

      id = R.id.fwBanner;
      LinearLayout fwBanner = ViewBindings.findChildViewById(rootView, id);
      if (fwBanner == null) {
        break missingId;
      }

      id = R.id.fwBannerClose;
      TextView fwBannerClose = ViewBindings.findChildViewById(rootView, id);
      if (fwBannerClose == null) {
        break missingId;
      }

      id = R.id.fwBannerText;
      TextView fwBannerText = ViewBindings.findChildViewById(rootView, id);
      if (fwBannerText == null) {
        break missingId;
      }

      id = R.id.hcardLiveDot;
      View hcardLiveDot = ViewBindings.findChildViewById(rootView, id);
      if (hcardLiveDot == null) {
        break missingId;
      }

      id = R.id.hcardPulse;
      View hcardPulse = ViewBindings.findChildViewById(rootView, id);
      if (hcardPulse == null) {
        break missingId;
      }

      id = R.id.m1Current;
      TextView m1Current = ViewBindings.findChildViewById(rootView, id);
      if (m1Current == null) {
        break missingId;
      }

      id = R.id.m1Limit;
      TextView m1Limit = ViewBindings.findChildViewById(rootView, id);
      if (m1Limit == null) {
        break missingId;
      }

      id = R.id.m1Temp;
      TextView m1Temp = ViewBindings.findChildViewById(rootView, id);
      if (m1Temp == null) {
        break missingId;
      }

      id = R.id.m2Current;
      TextView m2Current = ViewBindings.findChildViewById(rootView, id);
      if (m2Current == null) {
        break missingId;
      }

      id = R.id.m2Limit;
      TextView m2Limit = ViewBindings.findChildViewById(rootView, id);
      if (m2Limit == null) {
        break missingId;
      }

      id = R.id.m2Temp;
      TextView m2Temp = ViewBindings.findChildViewById(rootView, id);
      if (m2Temp == null) {
        break missingId;
      }

      id = R.id.maxCurrentValue;
      TextView maxCurrentValue = ViewBindings.findChildViewById(rootView, id);
      if (maxCurrentValue == null) {
        break missingId;
      }

      id = R.id.noDeviceTip;
      TextView noDeviceTip = ViewBindings.findChildViewById(rootView, id);
      if (noDeviceTip == null) {
        break missingId;
      }

      id = R.id.rpmLeft;
      TextView rpmLeft = ViewBindings.findChildViewById(rootView, id);
      if (rpmLeft == null) {
        break missingId;
      }

      id = R.id.rpmRight;
      TextView rpmRight = ViewBindings.findChildViewById(rootView, id);
      if (rpmRight == null) {
        break missingId;
      }

      id = R.id.rssiLine;
      TextView rssiLine = ViewBindings.findChildViewById(rootView, id);
      if (rssiLine == null) {
        break missingId;
      }

      id = R.id.scanIndicator;
      LinearLayout scanIndicator = ViewBindings.findChildViewById(rootView, id);
      if (scanIndicator == null) {
        break missingId;
      }

      id = R.id.speedGauge;
      View speedGauge = ViewBindings.findChildViewById(rootView, id);
      if (speedGauge == null) {
        break missingId;
      }

      id = R.id.speedUnit;
      TextView speedUnit = ViewBindings.findChildViewById(rootView, id);
      if (speedUnit == null) {
        break missingId;
      }

      id = R.id.speedValue;
      TextView speedValue = ViewBindings.findChildViewById(rootView, id);
      if (speedValue == null) {
        break missingId;
      }

      // Last lookup. Checks run in the same alphabetical order as the field declarations, so
      // inserting a new view elsewhere in this sequence changes which id is reported when several
      // are absent.
      id = R.id.yawValue;
      TextView yawValue = ViewBindings.findChildViewById(rootView, id);
      if (yawValue == null) {
        break missingId;
      }

      // The root is cast only here, after all children were found. A root that is a ViewGroup but
      // not a LinearLayout passes every lookup and then throws ClassCastException at this cast,
      // not the missing-view NullPointerException.
      return new ViewEvxHomeBinding((LinearLayout) rootView, angularVelValue, battRemotePct,
          battRemotePctSign, battRemoteVoltage, battVehiclePct, battVehiclePctSign,
          battVehicleVoltage, batteryConfigLine, btBadge, btChevron, btContent, btHeader,
          btnBleDebug, btnConnect, compass, ctrlModeValue, deviceListBox, deviceListContainer,
          deviceScroll, dirIcon, dirValue, distBar, distOverlay, distValue, driveGauge,
          driveModeValue, examBanner, examBannerText, fwBanner, fwBannerClose, fwBannerText,
          hcardLiveDot, hcardPulse, m1Current, m1Limit, m1Temp, m2Current, m2Limit, m2Temp,
          maxCurrentValue, noDeviceTip, rpmLeft, rpmRight, rssiLine, scanIndicator, speedGauge,
          speedUnit, speedValue, yawValue);
    }
    // This line is reached only through a break. The loop stops at the first missing view, so
    // later ids are never checked: a layout missing several views reports only the earliest one in
    // this order. getResourceName yields the "package:type/entry" form, for example
    // "com.dalmelin.yolo:id/compass".
    String missingId = rootView.getResources().getResourceName(id);
    // For a missing compass, the full message reads "Missing required view with ID:
    // com.dalmelin.yolo:id/compass". The exception type is NullPointerException even though no
    // null was dereferenced.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
