/*
 * Holds typed references to the views of the control screen layout so callers can reach them
 * without repeated id lookups. An instance comes from one of the inflate methods, which inflate
 * R.layout.fragment_control and hand the root to bind, or from calling bind on a root that is
 * already inflated. bind looks up each required child by id in a fixed order, then either builds
 * the instance through the private constructor or throws an exception naming the first id it could
 * not find. All fields are final, so the referenced views stay the same for the life of the
 * instance, and getRoot returns the outer ScrollView that contains them.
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
import com.dalmelin.yolo.ui.view.JoystickView;

/**
 * Implements ViewBinding, so code that only knows that interface can still reach the root through
 * getRoot.
 */
public final class FragmentControlBinding implements ViewBinding {
  /**
   * The outermost view of the inflated layout, kept private and exposed through getRoot. bind
   * casts the view it receives to ScrollView, so a layout with a different root class fails there.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final View barDown;

  @NonNull
  public final View barLeft;

  @NonNull
  public final View barRight;

  @NonNull
  public final View barUp;

  @NonNull
  public final LinearLayout btnBrake;

  @NonNull
  public final LinearLayout btnCalib;

  @NonNull
  public final LinearLayout btnDrive;

  @NonNull
  public final ImageView btnDriveIcon;

  @NonNull
  public final TextView btnDriveText;

  @NonNull
  public final LinearLayout btnMagcal;

  @NonNull
  public final LinearLayout btnMain;

  @NonNull
  public final ImageView btnMainIcon;

  @NonNull
  public final TextView btnMainText;

  @NonNull
  public final LinearLayout btnPressure;

  @NonNull
  public final LinearLayout btnRamp;

  @NonNull
  public final LinearLayout btnThrottle;

  @NonNull
  public final ImageView btnThrottleIcon;

  @NonNull
  public final TextView btnThrottleText;

  @NonNull
  public final View frontBar;

  @NonNull
  public final TextView frontValue;

  /**
   * Typed as the app's own JoystickView. The generic lookup in bind is checked against this type
   * at the assignment, so a view of another class under R.id.joystick raises ClassCastException
   * instead of yielding null.
   */
  @NonNull
  public final JoystickView joystick;

  @NonNull
  public final FrameLayout joystickOverlay;

  @NonNull
  public final TextView m1Speed;

  @NonNull
  public final TextView m2Speed;

  @NonNull
  public final FrameLayout percentOverlay;

  @NonNull
  public final TextView percentOverlayText;

  @NonNull
  public final FrameLayout pressureOverlay;

  @NonNull
  public final TextView pressureState;

  @NonNull
  public final View rearBar;

  @NonNull
  public final TextView rearValue;

  @NonNull
  public final TextView statusCtrl;

  @NonNull
  public final TextView statusDirection;

  @NonNull
  public final TextView statusDrive;

  @NonNull
  public final TextView statusTouch;

  @NonNull
  public final TextView valueDown;

  @NonNull
  public final TextView valueLeft;

  @NonNull
  public final TextView valueRight;

  @NonNull
  public final TextView valueUp;

  @NonNull
  public final TextView voltageLine;

  private FragmentControlBinding(@NonNull ScrollView rootView, @NonNull View barDown,
      @NonNull View barLeft, @NonNull View barRight, @NonNull View barUp,
      @NonNull LinearLayout btnBrake, @NonNull LinearLayout btnCalib, @NonNull LinearLayout btnDrive,
      @NonNull ImageView btnDriveIcon, @NonNull TextView btnDriveText,
      @NonNull LinearLayout btnMagcal, @NonNull LinearLayout btnMain, @NonNull ImageView btnMainIcon,
      @NonNull TextView btnMainText, @NonNull LinearLayout btnPressure,
      @NonNull LinearLayout btnRamp, @NonNull LinearLayout btnThrottle,
      @NonNull ImageView btnThrottleIcon, @NonNull TextView btnThrottleText,
      @NonNull View frontBar, @NonNull TextView frontValue, @NonNull JoystickView joystick,
      @NonNull FrameLayout joystickOverlay, @NonNull TextView m1Speed, @NonNull TextView m2Speed,
      @NonNull FrameLayout percentOverlay, @NonNull TextView percentOverlayText,
      @NonNull FrameLayout pressureOverlay, @NonNull TextView pressureState, @NonNull View rearBar,
      @NonNull TextView rearValue, @NonNull TextView statusCtrl, @NonNull TextView statusDirection,
      @NonNull TextView statusDrive, @NonNull TextView statusTouch, @NonNull TextView valueDown,
      @NonNull TextView valueLeft, @NonNull TextView valueRight, @NonNull TextView valueUp,
      @NonNull TextView voltageLine) {
    this.rootView = rootView;
    this.barDown = barDown;
    this.barLeft = barLeft;
    this.barRight = barRight;
    this.barUp = barUp;
    this.btnBrake = btnBrake;
    this.btnCalib = btnCalib;
    this.btnDrive = btnDrive;
    this.btnDriveIcon = btnDriveIcon;
    this.btnDriveText = btnDriveText;
    this.btnMagcal = btnMagcal;
    this.btnMain = btnMain;
    this.btnMainIcon = btnMainIcon;
    this.btnMainText = btnMainText;
    this.btnPressure = btnPressure;
    this.btnRamp = btnRamp;
    this.btnThrottle = btnThrottle;
    this.btnThrottleIcon = btnThrottleIcon;
    this.btnThrottleText = btnThrottleText;
    this.frontBar = frontBar;
    this.frontValue = frontValue;
    this.joystick = joystick;
    this.joystickOverlay = joystickOverlay;
    this.m1Speed = m1Speed;
    this.m2Speed = m2Speed;
    this.percentOverlay = percentOverlay;
    this.percentOverlayText = percentOverlayText;
    this.pressureOverlay = pressureOverlay;
    this.pressureState = pressureState;
    this.rearBar = rearBar;
    this.rearValue = rearValue;
    this.statusCtrl = statusCtrl;
    this.statusDirection = statusDirection;
    this.statusDrive = statusDrive;
    this.statusTouch = statusTouch;
    this.valueDown = valueDown;
    this.valueLeft = valueLeft;
    this.valueRight = valueRight;
    this.valueUp = valueUp;
    this.voltageLine = voltageLine;
  }

  /**
   * Returns the same ScrollView on every call. This is the view a fragment or activity would hand
   * to the framework as its content.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Convenience overload for a root that belongs to no parent. With a null parent, the inflater
   * cannot derive layout params for the root from a container.
   */
  @NonNull
  public static FragmentControlBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing false is required here, because the three-argument overload calls addView on the
    // parent when the flag is true.
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null whenever attachToParent is true, otherwise the addView
   * call fails on a null reference. With attachToParent false, parent may be null and serves only
   * as the source of layout params.
   */
  @NonNull
  public static FragmentControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, even when the caller asked to attach, so that
    // inflate returns the layout's own root rather than the parent. bind needs that root to find
    // the children and to cast it to ScrollView.
    View root = inflater.inflate(R.layout.fragment_control, parent, false);
    // Attaching by hand after inflation gives the same result as attaching during inflation, while
    // keeping root pointing at the layout root.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing id or wrong root class surfaces here as an exception. A root already added to
    // the parent stays attached in that case.
    return bind(root);
  }

  @NonNull
  public static FragmentControlBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id of the
    // lookup that failed.
    int id;
    // Each lookup sets id first, then breaks out of this block on null. Control reaches the code
    // after the block only when a view is missing, so the block works as a single shared error
    // path instead of a separate throw after each check.
    missingId: {
      id = R.id.barDown;
      // Searches the views under rootView for the id and returns null when none matches. That null
      // is what triggers the break.
      View barDown = ViewBindings.findChildViewById(rootView, id);
      if (barDown == null) {
        break missingId;
      }

      id = R.id.barLeft;
      View barLeft = ViewBindings.findChildViewById(rootView, id);
      if (barLeft == null) {
        break missingId;
      }

      id = R.id.barRight;
      View barRight = ViewBindings.findChildViewById(rootView, id);
      if (barRight == null) {
        break missingId;
      }

      id = R.id.barUp;
      View barUp = ViewBindings.findChildViewById(rootView, id);
      if (barUp == null) {
        break missingId;
      }

      id = R.id.btnBrake;
      // The generic return type is inferred from the declared LinearLayout, so a view with this id
      // but another class throws ClassCastException at this assignment rather than taking the null
      // path.
      LinearLayout btnBrake = ViewBindings.findChildViewById(rootView, id);
      if (btnBrake == null) {
        break missingId;
      }

      id = R.id.btnCalib;
      LinearLayout btnCalib = ViewBindings.findChildViewById(rootView, id);
      if (btnCalib == null) {
        break missingId;
      }

      id = R.id.btnDrive;
      LinearLayout btnDrive = ViewBindings.findChildViewById(rootView, id);
      if (btnDrive == null) {
        break missingId;
      }

      id = R.id.btnDriveIcon;
      ImageView btnDriveIcon = ViewBindings.findChildViewById(rootView, id);
      if (btnDriveIcon == null) {
        break missingId;
      }

      id = R.id.btnDriveText;
      TextView btnDriveText = ViewBindings.findChildViewById(rootView, id);
      if (btnDriveText == null) {
        break missingId;
      }

      id = R.id.btnMagcal;
      LinearLayout btnMagcal = ViewBindings.findChildViewById(rootView, id);
      if (btnMagcal == null) {
        break missingId;
      }

      id = R.id.btnMain;
      LinearLayout btnMain = ViewBindings.findChildViewById(rootView, id);
      if (btnMain == null) {
        break missingId;
      }

      id = R.id.btnMainIcon;
      ImageView btnMainIcon = ViewBindings.findChildViewById(rootView, id);
      if (btnMainIcon == null) {
        break missingId;
      }

      id = R.id.btnMainText;
      TextView btnMainText = ViewBindings.findChildViewById(rootView, id);
      if (btnMainText == null) {
        break missingId;
      }

      id = R.id.btnPressure;
      LinearLayout btnPressure = ViewBindings.findChildViewById(rootView, id);
      if (btnPressure == null) {
        break missingId;
      }

      id = R.id.btnRamp;
      LinearLayout btnRamp = ViewBindings.findChildViewById(rootView, id);
      if (btnRamp == null) {
        break missingId;
      }

      id = R.id.btnThrottle;
      LinearLayout btnThrottle = ViewBindings.findChildViewById(rootView, id);
      if (btnThrottle == null) {
        break missingId;
      }

      id = R.id.btnThrottleIcon;
      ImageView btnThrottleIcon = ViewBindings.findChildViewById(rootView, id);
      if (btnThrottleIcon == null) {
        break missingId;
      }

      id = R.id.btnThrottleText;
      TextView btnThrottleText = ViewBindings.findChildViewById(rootView, id);
      if (btnThrottleText == null) {
        break missingId;
      }

      id = R.id.frontBar;
      View frontBar = ViewBindings.findChildViewById(rootView, id);
      if (frontBar == null) {
        break missingId;
      }

      id = R.id.frontValue;
      TextView frontValue = ViewBindings.findChildViewById(rootView, id);
      if (frontValue == null) {
        break missingId;
      }

      id = R.id.joystick;
      JoystickView joystick = ViewBindings.findChildViewById(rootView, id);
      if (joystick == null) {
        break missingId;
      }

      id = R.id.joystickOverlay;
      FrameLayout joystickOverlay = ViewBindings.findChildViewById(rootView, id);
      if (joystickOverlay == null) {
        break missingId;
      }

      id = R.id.m1Speed;
      TextView m1Speed = ViewBindings.findChildViewById(rootView, id);
      if (m1Speed == null) {
        break missingId;
      }

      id = R.id.m2Speed;
      TextView m2Speed = ViewBindings.findChildViewById(rootView, id);
      if (m2Speed == null) {
        break missingId;
      }

      id = R.id.percentOverlay;
      FrameLayout percentOverlay = ViewBindings.findChildViewById(rootView, id);
      if (percentOverlay == null) {
        break missingId;
      }

      id = R.id.percentOverlayText;
      TextView percentOverlayText = ViewBindings.findChildViewById(rootView, id);
      if (percentOverlayText == null) {
        break missingId;
      }

      id = R.id.pressureOverlay;
      FrameLayout pressureOverlay = ViewBindings.findChildViewById(rootView, id);
      if (pressureOverlay == null) {
        break missingId;
      }

      id = R.id.pressureState;
      TextView pressureState = ViewBindings.findChildViewById(rootView, id);
      if (pressureState == null) {
        break missingId;
      }

      id = R.id.rearBar;
      View rearBar = ViewBindings.findChildViewById(rootView, id);
      if (rearBar == null) {
        break missingId;
      }

      id = R.id.rearValue;
      TextView rearValue = ViewBindings.findChildViewById(rootView, id);
      if (rearValue == null) {
        break missingId;
      }

      id = R.id.statusCtrl;
      TextView statusCtrl = ViewBindings.findChildViewById(rootView, id);
      if (statusCtrl == null) {
        break missingId;
      }

      id = R.id.statusDirection;
      TextView statusDirection = ViewBindings.findChildViewById(rootView, id);
      if (statusDirection == null) {
        break missingId;
      }

      id = R.id.statusDrive;
      TextView statusDrive = ViewBindings.findChildViewById(rootView, id);
      if (statusDrive == null) {
        break missingId;
      }

      id = R.id.statusTouch;
      TextView statusTouch = ViewBindings.findChildViewById(rootView, id);
      if (statusTouch == null) {
        break missingId;
      }

      id = R.id.valueDown;
      TextView valueDown = ViewBindings.findChildViewById(rootView, id);
      if (valueDown == null) {
        break missingId;
      }

      id = R.id.valueLeft;
      TextView valueLeft = ViewBindings.findChildViewById(rootView, id);
      if (valueLeft == null) {
        break missingId;
      }

      id = R.id.valueRight;
      TextView valueRight = ViewBindings.findChildViewById(rootView, id);
      if (valueRight == null) {
        break missingId;
      }

      id = R.id.valueUp;
      TextView valueUp = ViewBindings.findChildViewById(rootView, id);
      if (valueUp == null) {
        break missingId;
      }

      // Final lookup. Passing this check means all required views were found and the instance can
      // be built.
      id = R.id.voltageLine;
      TextView voltageLine = ViewBindings.findChildViewById(rootView, id);
      if (voltageLine == null) {
        break missingId;
      }

      // The cast is the only check on the root's own class. Lookups succeed against any ViewGroup,
      // so a non-ScrollView root fails only at this point, after every child was found.
      return new FragmentControlBinding((ScrollView) rootView, barDown, barLeft, barRight, barUp,
          btnBrake, btnCalib, btnDrive, btnDriveIcon, btnDriveText, btnMagcal, btnMain, btnMainIcon,
          btnMainText, btnPressure, btnRamp, btnThrottle, btnThrottleIcon, btnThrottleText,
          frontBar, frontValue, joystick, joystickOverlay, m1Speed, m2Speed, percentOverlay,
          percentOverlayText, pressureOverlay, pressureState, rearBar, rearValue, statusCtrl,
          statusDirection, statusDrive, statusTouch, valueDown, valueLeft, valueRight, valueUp,
          voltageLine);
    }
    // Converts the failing numeric id back to its resource name for the message. For example, if
    // btnBrake is absent, id still equals R.id.btnBrake and the name comes back in the form
    // package:id/btnBrake.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view in lookup order is reported. If both btnCalib and voltageLine
    // are absent, the message names btnCalib alone, because the break skips every later check.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
