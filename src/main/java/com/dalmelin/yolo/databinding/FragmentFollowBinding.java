/*
 * Turns the fragment_follow layout into typed view references. inflate builds the view tree from
 * the layout resource and hands its root to bind. bind looks up 61 child views by resource id and
 * stores them, together with the root, in the final fields of a new instance. The constructor is
 * private and is reached only through bind, so every instance holds a non-null reference in every
 * field. Callers read the public fields directly and use getRoot for the ScrollView that goes on
 * screen. If any id is absent, bind throws instead of returning a partly filled object.
 */
package com.dalmelin.yolo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalmelin.yolo.R;
import com.dalmelin.yolo.ui.view.FollowSimView;

/**
 * Implementing ViewBinding lets code that only knows the interface still reach the root through
 * getRoot. The class is final and has no setters, so its view references never change after
 * construction.
 */
public final class FragmentFollowBinding implements ViewBinding {
  /**
   * Exposed only through getRoot. bind casts the view it is given to ScrollView, so a root of any
   * other class fails with ClassCastException even after every child lookup has succeeded.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field holds the child view whose id in fragment_follow has the same name. Its
   * declared type is the type that bind assigns the lookup result to, so a layout widget of an
   * incompatible class throws ClassCastException in bind rather than returning null.
   */
  @NonNull
  public final TextView actionValue;

  /**
   * anchor1Label through anchor7Value form seven label/value pairs numbered 1 to 7. bind fetches
   * them interleaved, label then value, so a missing label is reported before its value is ever
   * looked up.
   */
  @NonNull
  public final TextView anchor1Label;

  @NonNull
  public final TextView anchor1Value;

  @NonNull
  public final TextView anchor2Label;

  @NonNull
  public final TextView anchor2Value;

  @NonNull
  public final TextView anchor3Label;

  @NonNull
  public final TextView anchor3Value;

  @NonNull
  public final TextView anchor4Label;

  @NonNull
  public final TextView anchor4Value;

  @NonNull
  public final TextView anchor5Label;

  @NonNull
  public final TextView anchor5Value;

  @NonNull
  public final TextView anchor6Label;

  @NonNull
  public final TextView anchor6Value;

  @NonNull
  public final TextView anchor7Label;

  @NonNull
  public final TextView anchor7Value;

  /**
   * This is the only field typed LinearLayout. Every other field is a TextView except
   * sectorSwitch, simView, vmaxSeek and vspdSeek.
   */
  @NonNull
  public final LinearLayout anchorCalCard;

  @NonNull
  public final TextView anchorCalTitle;

  @NonNull
  public final TextView angVelValue;

  /**
   * btnDDef, btnDReset and btnDSet are declared as TextView. Listeners attach through the View
   * API, and no Button-specific method is reachable without a cast.
   */
  @NonNull
  public final TextView btnDDef;

  @NonNull
  public final TextView btnDReset;

  @NonNull
  public final TextView btnDSet;

  /**
   * The dist, freq and overlay groups each come as four views with the suffixes C4, MB, V1 and V3,
   * declared and looked up in that suffix order.
   */
  @NonNull
  public final TextView distC4Value;

  @NonNull
  public final TextView distMBValue;

  @NonNull
  public final TextView distV1Value;

  @NonNull
  public final TextView distV3Value;

  /**
   * Five TextViews share the dpoint prefix. bind looks them up consecutively, in the order they
   * are declared here.
   */
  @NonNull
  public final TextView dpointCoords;

  @NonNull
  public final TextView dpointPa7CurValue;

  @NonNull
  public final TextView dpointPa7OnceValue;

  @NonNull
  public final TextView dpointStatusValue;

  @NonNull
  public final TextView dpointTip;

  @NonNull
  public final TextView driveDirValue;

  @NonNull
  public final TextView freqC4Value;

  @NonNull
  public final TextView freqMBValue;

  @NonNull
  public final TextView freqV1Value;

  @NonNull
  public final TextView freqV3Value;

  @NonNull
  public final TextView headerConnStatus;

  @NonNull
  public final TextView magValue;

  @NonNull
  public final TextView overlayC4;

  @NonNull
  public final TextView overlayMB;

  @NonNull
  public final TextView overlayV1;

  @NonNull
  public final TextView overlayV3;

  /**
   * Unlike dist and freq, each pw suffix has both a Label and a Value view, giving eight fields in
   * label-then-value order.
   */
  @NonNull
  public final TextView pwC4Label;

  @NonNull
  public final TextView pwC4Value;

  @NonNull
  public final TextView pwMBLabel;

  @NonNull
  public final TextView pwMBValue;

  @NonNull
  public final TextView pwV1Label;

  @NonNull
  public final TextView pwV1Value;

  @NonNull
  public final TextView pwV3Label;

  @NonNull
  public final TextView pwV3Value;

  /**
   * The type is the framework android.widget.Switch. The layout element with this id must be that
   * class or a subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final Switch sectorSwitch;

  @NonNull
  public final TextView simTitle;

  /**
   * Typed as the project's FollowSimView. Any other view class under this id makes the assignment
   * in bind throw ClassCastException.
   */
  @NonNull
  public final FollowSimView simView;

  @NonNull
  public final TextView speedPrevValue;

  @NonNull
  public final TextView turnValue;

  /**
   * vmaxSeek and vspdSeek are the only SeekBars. Each is declared right before the TextView field
   * with the same stem, vmaxText and vspdText.
   */
  @NonNull
  public final SeekBar vmaxSeek;

  @NonNull
  public final TextView vmaxText;

  @NonNull
  public final SeekBar vspdSeek;

  @NonNull
  public final TextView vspdText;

  @NonNull
  public final TextView wheel1Value;

  @NonNull
  public final TextView wheel2Value;

  @NonNull
  public final TextView yawValue;

  /**
   * Takes the root plus 61 views in exactly the order bind passes them. Most parameters share the
   * type TextView, so swapping two arguments still compiles but wires a view into the wrong field.
   * When adding a view, keep the parameter list, the assignments and the call in bind in the same
   * order.
   */
  private FragmentFollowBinding(@NonNull ScrollView rootView, @NonNull TextView actionValue,
      @NonNull TextView anchor1Label, @NonNull TextView anchor1Value,
      @NonNull TextView anchor2Label, @NonNull TextView anchor2Value,
      @NonNull TextView anchor3Label, @NonNull TextView anchor3Value,
      @NonNull TextView anchor4Label, @NonNull TextView anchor4Value,
      @NonNull TextView anchor5Label, @NonNull TextView anchor5Value,
      @NonNull TextView anchor6Label, @NonNull TextView anchor6Value,
      @NonNull TextView anchor7Label, @NonNull TextView anchor7Value,
      @NonNull LinearLayout anchorCalCard, @NonNull TextView anchorCalTitle,
      @NonNull TextView angVelValue, @NonNull TextView btnDDef, @NonNull TextView btnDReset,
      @NonNull TextView btnDSet, @NonNull TextView distC4Value, @NonNull TextView distMBValue,
      @NonNull TextView distV1Value, @NonNull TextView distV3Value,
      @NonNull TextView dpointCoords, @NonNull TextView dpointPa7CurValue,
      @NonNull TextView dpointPa7OnceValue, @NonNull TextView dpointStatusValue,
      @NonNull TextView dpointTip, @NonNull TextView driveDirValue, @NonNull TextView freqC4Value,
      @NonNull TextView freqMBValue, @NonNull TextView freqV1Value, @NonNull TextView freqV3Value,
      @NonNull TextView headerConnStatus, @NonNull TextView magValue, @NonNull TextView overlayC4,
      @NonNull TextView overlayMB, @NonNull TextView overlayV1, @NonNull TextView overlayV3,
      @NonNull TextView pwC4Label, @NonNull TextView pwC4Value, @NonNull TextView pwMBLabel,
      @NonNull TextView pwMBValue, @NonNull TextView pwV1Label, @NonNull TextView pwV1Value,
      @NonNull TextView pwV3Label, @NonNull TextView pwV3Value, @NonNull Switch sectorSwitch,
      @NonNull TextView simTitle, @NonNull FollowSimView simView,
      @NonNull TextView speedPrevValue, @NonNull TextView turnValue, @NonNull SeekBar vmaxSeek,
      @NonNull TextView vmaxText, @NonNull SeekBar vspdSeek, @NonNull TextView vspdText,
      @NonNull TextView wheel1Value, @NonNull TextView wheel2Value, @NonNull TextView yawValue) {
    // Only assignments happen here: no lookup, null check or listener setup. The constructor
    // relies on bind having already rejected every null argument.
    this.rootView = rootView;
    this.actionValue = actionValue;
    this.anchor1Label = anchor1Label;
    this.anchor1Value = anchor1Value;
    this.anchor2Label = anchor2Label;
    this.anchor2Value = anchor2Value;
    this.anchor3Label = anchor3Label;
    this.anchor3Value = anchor3Value;
    this.anchor4Label = anchor4Label;
    this.anchor4Value = anchor4Value;
    this.anchor5Label = anchor5Label;
    this.anchor5Value = anchor5Value;
    this.anchor6Label = anchor6Label;
    this.anchor6Value = anchor6Value;
    this.anchor7Label = anchor7Label;
    this.anchor7Value = anchor7Value;
    this.anchorCalCard = anchorCalCard;
    this.anchorCalTitle = anchorCalTitle;
    this.angVelValue = angVelValue;
    this.btnDDef = btnDDef;
    this.btnDReset = btnDReset;
    this.btnDSet = btnDSet;
    this.distC4Value = distC4Value;
    this.distMBValue = distMBValue;
    this.distV1Value = distV1Value;
    this.distV3Value = distV3Value;
    this.dpointCoords = dpointCoords;
    this.dpointPa7CurValue = dpointPa7CurValue;
    this.dpointPa7OnceValue = dpointPa7OnceValue;
    this.dpointStatusValue = dpointStatusValue;
    this.dpointTip = dpointTip;
    this.driveDirValue = driveDirValue;
    this.freqC4Value = freqC4Value;
    this.freqMBValue = freqMBValue;
    this.freqV1Value = freqV1Value;
    this.freqV3Value = freqV3Value;
    this.headerConnStatus = headerConnStatus;
    this.magValue = magValue;
    this.overlayC4 = overlayC4;
    this.overlayMB = overlayMB;
    this.overlayV1 = overlayV1;
    this.overlayV3 = overlayV3;
    this.pwC4Label = pwC4Label;
    this.pwC4Value = pwC4Value;
    this.pwMBLabel = pwMBLabel;
    this.pwMBValue = pwMBValue;
    this.pwV1Label = pwV1Label;
    this.pwV1Value = pwV1Value;
    this.pwV3Label = pwV3Label;
    this.pwV3Value = pwV3Value;
    this.sectorSwitch = sectorSwitch;
    this.simTitle = simTitle;
    this.simView = simView;
    this.speedPrevValue = speedPrevValue;
    this.turnValue = turnValue;
    this.vmaxSeek = vmaxSeek;
    this.vmaxText = vmaxText;
    this.vspdSeek = vspdSeek;
    this.vspdText = vspdText;
    this.wheel1Value = wheel1Value;
    this.wheel2Value = wheel2Value;
    this.yawValue = yawValue;
  }

  /**
   * The covariant return type narrows ViewBinding's View to ScrollView, so callers get scrolling
   * methods without a cast. It returns the same object on every call.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attachment. With a null parent the inflater has nothing to build
   * layout params from, so the root's layout_ attributes take effect only once the caller adds it
   * to a container.
   */
  @NonNull
  public static FragmentFollowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFollowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachment, so the inflater returns the inflated root itself rather
    // than the parent. A non-null parent still supplies layout params for the root.
    View root = inflater.inflate(R.layout.fragment_follow, parent, false);
    // attachToParent set to true requires a non-null parent, because the parent is dereferenced
    // here. With false, the caller is responsible for adding getRoot to a container.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView. A layout missing an id therefore throws after the root
    // is already attached to parent.
    return bind(root);
  }

  /**
   * Also works on a tree inflated elsewhere, provided the root is a ScrollView and contains every
   * one of the 61 ids. It either returns a fully populated binding or throws. There is no partial
   * result.
   */
  @NonNull
  public static FragmentFollowBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that its last assignment survives a break and
    // identifies the failing view for the error message.
    int id;
    // break missingId jumps to the first statement after this block. The only normal exit from the
    // block is the return at its end, so reaching the code below means some lookup returned null.
    missingId: {
      // Each step sets id before the lookup. For example, if actionValue and anchor1Label are
      // found but anchor1Value is not, id holds R.id.anchor1Value at the break, and none of the
      // later lookups run.
      id = R.id.actionValue;
      // findChildViewById searches rootView's descendants for the id. Its generic result is typed
      // by the variable it is assigned to, which is where a class mismatch would throw.
      TextView actionValue = ViewBindings.findChildViewById(rootView, id);
      if (actionValue == null) {
        break missingId;
      }

      id = R.id.anchor1Label;
      TextView anchor1Label = ViewBindings.findChildViewById(rootView, id);
      if (anchor1Label == null) {
        break missingId;
      }

      id = R.id.anchor1Value;
      TextView anchor1Value = ViewBindings.findChildViewById(rootView, id);
      if (anchor1Value == null) {
        break missingId;
      }

      id = R.id.anchor2Label;
      TextView anchor2Label = ViewBindings.findChildViewById(rootView, id);
      if (anchor2Label == null) {
        break missingId;
      }

      id = R.id.anchor2Value;
      TextView anchor2Value = ViewBindings.findChildViewById(rootView, id);
      if (anchor2Value == null) {
        break missingId;
      }

      id = R.id.anchor3Label;
      TextView anchor3Label = ViewBindings.findChildViewById(rootView, id);
      if (anchor3Label == null) {
        break missingId;
      }

      id = R.id.anchor3Value;
      TextView anchor3Value = ViewBindings.findChildViewById(rootView, id);
      if (anchor3Value == null) {
        break missingId;
      }

      id = R.id.anchor4Label;
      TextView anchor4Label = ViewBindings.findChildViewById(rootView, id);
      if (anchor4Label == null) {
        break missingId;
      }

      id = R.id.anchor4Value;
      TextView anchor4Value = ViewBindings.findChildViewById(rootView, id);
      if (anchor4Value == null) {
        break missingId;
      }

      id = R.id.anchor5Label;
      TextView anchor5Label = ViewBindings.findChildViewById(rootView, id);
      if (anchor5Label == null) {
        break missingId;
      }

      id = R.id.anchor5Value;
      TextView anchor5Value = ViewBindings.findChildViewById(rootView, id);
      if (anchor5Value == null) {
        break missingId;
      }

      id = R.id.anchor6Label;
      TextView anchor6Label = ViewBindings.findChildViewById(rootView, id);
      if (anchor6Label == null) {
        break missingId;
      }

      id = R.id.anchor6Value;
      TextView anchor6Value = ViewBindings.findChildViewById(rootView, id);
      if (anchor6Value == null) {
        break missingId;
      }

      id = R.id.anchor7Label;
      TextView anchor7Label = ViewBindings.findChildViewById(rootView, id);
      if (anchor7Label == null) {
        break missingId;
      }

      id = R.id.anchor7Value;
      TextView anchor7Value = ViewBindings.findChildViewById(rootView, id);
      if (anchor7Value == null) {
        break missingId;
      }

      // A view with this id that is not a LinearLayout throws ClassCastException here, not the
      // missing-id NullPointerException below.
      id = R.id.anchorCalCard;
      LinearLayout anchorCalCard = ViewBindings.findChildViewById(rootView, id);
      if (anchorCalCard == null) {
        break missingId;
      }

      id = R.id.anchorCalTitle;
      TextView anchorCalTitle = ViewBindings.findChildViewById(rootView, id);
      if (anchorCalTitle == null) {
        break missingId;
      }

      id = R.id.angVelValue;
      TextView angVelValue = ViewBindings.findChildViewById(rootView, id);
      if (angVelValue == null) {
        break missingId;
      }

      id = R.id.btnDDef;
      TextView btnDDef = ViewBindings.findChildViewById(rootView, id);
      if (btnDDef == null) {
        break missingId;
      }

      id = R.id.btnDReset;
      TextView btnDReset = ViewBindings.findChildViewById(rootView, id);
      if (btnDReset == null) {
        break missingId;
      }

      id = R.id.btnDSet;
      TextView btnDSet = ViewBindings.findChildViewById(rootView, id);
      if (btnDSet == null) {
        break missingId;
      }

      id = R.id.distC4Value;
      TextView distC4Value = ViewBindings.findChildViewById(rootView, id);
      if (distC4Value == null) {
        break missingId;
      }

      id = R.id.distMBValue;
      TextView distMBValue = ViewBindings.findChildViewById(rootView, id);
      if (distMBValue == null) {
        break missingId;
      }

      id = R.id.distV1Value;
      TextView distV1Value = ViewBindings.findChildViewById(rootView, id);
      if (distV1Value == null) {
        break missingId;
      }

      id = R.id.distV3Value;
      TextView distV3Value = ViewBindings.findChildViewById(rootView, id);
      if (distV3Value == null) {
        break missingId;
      }

      id = R.id.dpointCoords;
      TextView dpointCoords = ViewBindings.findChildViewById(rootView, id);
      if (dpointCoords == null) {
        break missingId;
      }

      id = R.id.dpointPa7CurValue;
      TextView dpointPa7CurValue = ViewBindings.findChildViewById(rootView, id);
      if (dpointPa7CurValue == null) {
        break missingId;
      }

      id = R.id.dpointPa7OnceValue;
      TextView dpointPa7OnceValue = ViewBindings.findChildViewById(rootView, id);
      if (dpointPa7OnceValue == null) {
        break missingId;
      }

      id = R.id.dpointStatusValue;
      TextView dpointStatusValue = ViewBindings.findChildViewById(rootView, id);
      if (dpointStatusValue == null) {
        break missingId;
      }

      id = R.id.dpointTip;
      TextView dpointTip = ViewBindings.findChildViewById(rootView, id);
      if (dpointTip == null) {
        break missingId;
      }

      id = R.id.driveDirValue;
      TextView driveDirValue = ViewBindings.findChildViewById(rootView, id);
      if (driveDirValue == null) {
        break missingId;
      }

      id = R.id.freqC4Value;
      TextView freqC4Value = ViewBindings.findChildViewById(rootView, id);
      if (freqC4Value == null) {
        break missingId;
      }

      id = R.id.freqMBValue;
      TextView freqMBValue = ViewBindings.findChildViewById(rootView, id);
      if (freqMBValue == null) {
        break missingId;
      }

      id = R.id.freqV1Value;
      TextView freqV1Value = ViewBindings.findChildViewById(rootView, id);
      if (freqV1Value == null) {
        break missingId;
      }

      id = R.id.freqV3Value;
      TextView freqV3Value = ViewBindings.findChildViewById(rootView, id);
      if (freqV3Value == null) {
        break missingId;
      }

      id = R.id.headerConnStatus;
      TextView headerConnStatus = ViewBindings.findChildViewById(rootView, id);
      if (headerConnStatus == null) {
        break missingId;
      }

      id = R.id.magValue;
      TextView magValue = ViewBindings.findChildViewById(rootView, id);
      if (magValue == null) {
        break missingId;
      }

      id = R.id.overlayC4;
      TextView overlayC4 = ViewBindings.findChildViewById(rootView, id);
      if (overlayC4 == null) {
        break missingId;
      }

      id = R.id.overlayMB;
      TextView overlayMB = ViewBindings.findChildViewById(rootView, id);
      if (overlayMB == null) {
        break missingId;
      }

      id = R.id.overlayV1;
      TextView overlayV1 = ViewBindings.findChildViewById(rootView, id);
      if (overlayV1 == null) {
        break missingId;
      }

      id = R.id.overlayV3;
      TextView overlayV3 = ViewBindings.findChildViewById(rootView, id);
      if (overlayV3 == null) {
        break missingId;
      }

      id = R.id.pwC4Label;
      TextView pwC4Label = ViewBindings.findChildViewById(rootView, id);
      if (pwC4Label == null) {
        break missingId;
      }

      id = R.id.pwC4Value;
      TextView pwC4Value = ViewBindings.findChildViewById(rootView, id);
      if (pwC4Value == null) {
        break missingId;
      }

      id = R.id.pwMBLabel;
      TextView pwMBLabel = ViewBindings.findChildViewById(rootView, id);
      if (pwMBLabel == null) {
        break missingId;
      }

      id = R.id.pwMBValue;
      TextView pwMBValue = ViewBindings.findChildViewById(rootView, id);
      if (pwMBValue == null) {
        break missingId;
      }

      id = R.id.pwV1Label;
      TextView pwV1Label = ViewBindings.findChildViewById(rootView, id);
      if (pwV1Label == null) {
        break missingId;
      }

      id = R.id.pwV1Value;
      TextView pwV1Value = ViewBindings.findChildViewById(rootView, id);
      if (pwV1Value == null) {
        break missingId;
      }

      id = R.id.pwV3Label;
      TextView pwV3Label = ViewBindings.findChildViewById(rootView, id);
      if (pwV3Label == null) {
        break missingId;
      }

      id = R.id.pwV3Value;
      TextView pwV3Value = ViewBindings.findChildViewById(rootView, id);
      if (pwV3Value == null) {
        break missingId;
      }

      // The same type rule applies to the Switch here and to the FollowSimView and SeekBar lookups
      // that follow: existence is checked by the null test, class by the assignment.
      id = R.id.sectorSwitch;
      Switch sectorSwitch = ViewBindings.findChildViewById(rootView, id);
      if (sectorSwitch == null) {
        break missingId;
      }

      id = R.id.simTitle;
      TextView simTitle = ViewBindings.findChildViewById(rootView, id);
      if (simTitle == null) {
        break missingId;
      }

      id = R.id.simView;
      FollowSimView simView = ViewBindings.findChildViewById(rootView, id);
      if (simView == null) {
        break missingId;
      }

      id = R.id.speedPrevValue;
      TextView speedPrevValue = ViewBindings.findChildViewById(rootView, id);
      if (speedPrevValue == null) {
        break missingId;
      }

      id = R.id.turnValue;
      TextView turnValue = ViewBindings.findChildViewById(rootView, id);
      if (turnValue == null) {
        break missingId;
      }

      id = R.id.vmaxSeek;
      SeekBar vmaxSeek = ViewBindings.findChildViewById(rootView, id);
      if (vmaxSeek == null) {
        break missingId;
      }

      id = R.id.vmaxText;
      TextView vmaxText = ViewBindings.findChildViewById(rootView, id);
      if (vmaxText == null) {
        break missingId;
      }

      id = R.id.vspdSeek;
      SeekBar vspdSeek = ViewBindings.findChildViewById(rootView, id);
      if (vspdSeek == null) {
        break missingId;
      }

      id = R.id.vspdText;
      TextView vspdText = ViewBindings.findChildViewById(rootView, id);
      if (vspdText == null) {
        break missingId;
      }

      id = R.id.wheel1Value;
      TextView wheel1Value = ViewBindings.findChildViewById(rootView, id);
      if (wheel1Value == null) {
        break missingId;
      }

      id = R.id.wheel2Value;
      TextView wheel2Value = ViewBindings.findChildViewById(rootView, id);
      if (wheel2Value == null) {
        break missingId;
      }

      // This is the last of the 61 lookups. Passing this check means every local below is
      // non-null.
      id = R.id.yawValue;
      TextView yawValue = ViewBindings.findChildViewById(rootView, id);
      if (yawValue == null) {
        break missingId;
      }

      // The argument order must mirror the constructor's parameters. The cast of rootView happens
      // only here, after all lookups, so a root that is not a ScrollView throws ClassCastException
      // instead of the missing-id exception.
      return new FragmentFollowBinding((ScrollView) rootView, actionValue, anchor1Label,
          anchor1Value, anchor2Label, anchor2Value, anchor3Label, anchor3Value, anchor4Label,
          anchor4Value, anchor5Label, anchor5Value, anchor6Label, anchor6Value, anchor7Label,
          anchor7Value, anchorCalCard, anchorCalTitle, angVelValue, btnDDef, btnDReset, btnDSet,
          distC4Value, distMBValue, distV1Value, distV3Value, dpointCoords, dpointPa7CurValue,
          dpointPa7OnceValue, dpointStatusValue, dpointTip, driveDirValue, freqC4Value,
          freqMBValue, freqV1Value, freqV3Value, headerConnStatus, magValue, overlayC4, overlayMB,
          overlayV1, overlayV3, pwC4Label, pwC4Value, pwMBLabel, pwMBValue, pwV1Label, pwV1Value,
          pwV3Label, pwV3Value, sectorSwitch, simTitle, simView, speedPrevValue, turnValue,
          vmaxSeek, vmaxText, vspdSeek, vspdText, wheel1Value, wheel2Value, yawValue);
    }
    // Reached only through a break, with id holding the first missing view in lookup order.
    // getResourceName turns the numeric id into its full package:type/entry name, and throws
    // Resources.NotFoundException if rootView's resources have no name for it.
    String missingId = rootView.getResources().getResourceName(id);
    // With the earlier trace, the message is "Missing required view with ID: " followed by the
    // full resource name whose entry part is anchor1Value. Using concat leaves the message a
    // single string with no formatting step.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
