/*
 * Binds the evx_dialog_calib layout, whose root is a LinearLayout, to fourteen typed view fields.
 * Either inflate overload inflates the layout and passes its root to bind, which looks up each
 * view by id in field order and stops at the first one missing. On success, the private
 * constructor stores the views and getRoot returns the root. On a miss, bind throws a
 * NullPointerException carrying that view's resource name, so no binding ever has a null field.
 */
package com.dalmelin.yolo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalmelin.yolo.R;

public final class EvxDialogCalibBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnConfirm;

  @NonNull
  public final TextView countdown1;

  @NonNull
  public final TextView countdown2;

  /**
   * A FrameLayout, so children inside it are positioned by gravity and margins rather than stacked
   * in a line like the LinearLayout steps.
   */
  @NonNull
  public final FrameLayout demoBase;

  /**
   * Typed as plain View, so only View methods such as translation, visibility and background are
   * available on it without a cast.
   */
  @NonNull
  public final View demoKnob;

  @NonNull
  public final TextView rangeSc;

  @NonNull
  public final TextView rangeYl;

  @NonNull
  public final TextView resultCenter;

  @NonNull
  public final TextView resultRange;

  @NonNull
  public final TextView scValue;

  /**
   * step1, step2 and step3 are separate LinearLayouts, so each can be shown or hidden on its own
   * through its visibility.
   */
  @NonNull
  public final LinearLayout step1;

  @NonNull
  public final LinearLayout step2;

  @NonNull
  public final LinearLayout step3;

  @NonNull
  public final TextView ylValue;

  /**
   * Private, so bind is the only way to build a binding; it stores the arguments without checks
   * because bind has already rejected nulls.
   */
  private EvxDialogCalibBinding(@NonNull LinearLayout rootView, @NonNull TextView btnConfirm,
      @NonNull TextView countdown1, @NonNull TextView countdown2, @NonNull FrameLayout demoBase,
      @NonNull View demoKnob, @NonNull TextView rangeSc, @NonNull TextView rangeYl,
      @NonNull TextView resultCenter, @NonNull TextView resultRange, @NonNull TextView scValue,
      @NonNull LinearLayout step1, @NonNull LinearLayout step2, @NonNull LinearLayout step3,
      @NonNull TextView ylValue) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.countdown1 = countdown1;
    this.countdown2 = countdown2;
    this.demoBase = demoBase;
    this.demoKnob = demoKnob;
    this.rangeSc = rangeSc;
    this.rangeYl = rangeYl;
    this.resultCenter = resultCenter;
    this.resultRange = resultRange;
    this.scValue = scValue;
    this.step1 = step1;
    this.step2 = step2;
    this.step3 = step3;
    this.ylValue = ylValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EvxDialogCalibBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent supplies layout params during inflation, but attachment is done below by hand, so the
   * root passed to bind is always the inflated LinearLayout.
   */
  @NonNull
  public static EvxDialogCalibBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.evx_dialog_calib, parent, false);
    // With attachToParent true, parent must be non-null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EvxDialogCalibBinding bind(@NonNull View rootView) {
    // On a missing view, id holds its resource id for the exception below.
    int id;
    // A null from any lookup breaks out of this block with id left at that view's resource id;
    // only a full run reaches the return inside.
    missingId: {
      id = R.id.btnConfirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.countdown1;
      TextView countdown1 = ViewBindings.findChildViewById(rootView, id);
      if (countdown1 == null) {
        break missingId;
      }

      id = R.id.countdown2;
      TextView countdown2 = ViewBindings.findChildViewById(rootView, id);
      if (countdown2 == null) {
        break missingId;
      }

      id = R.id.demoBase;
      FrameLayout demoBase = ViewBindings.findChildViewById(rootView, id);
      if (demoBase == null) {
        break missingId;
      }

      id = R.id.demoKnob;
      // Declared as View, so any view class under this id passes; the other lookups fail with
      // ClassCastException if the view's class does not match.
      View demoKnob = ViewBindings.findChildViewById(rootView, id);
      if (demoKnob == null) {
        break missingId;
      }

      id = R.id.rangeSc;
      TextView rangeSc = ViewBindings.findChildViewById(rootView, id);
      if (rangeSc == null) {
        break missingId;
      }

      id = R.id.rangeYl;
      TextView rangeYl = ViewBindings.findChildViewById(rootView, id);
      if (rangeYl == null) {
        break missingId;
      }

      id = R.id.resultCenter;
      TextView resultCenter = ViewBindings.findChildViewById(rootView, id);
      if (resultCenter == null) {
        break missingId;
      }

      id = R.id.resultRange;
      TextView resultRange = ViewBindings.findChildViewById(rootView, id);
      if (resultRange == null) {
        break missingId;
      }

      id = R.id.scValue;
      TextView scValue = ViewBindings.findChildViewById(rootView, id);
      if (scValue == null) {
        break missingId;
      }

      id = R.id.step1;
      LinearLayout step1 = ViewBindings.findChildViewById(rootView, id);
      if (step1 == null) {
        break missingId;
      }

      id = R.id.step2;
      LinearLayout step2 = ViewBindings.findChildViewById(rootView, id);
      if (step2 == null) {
        break missingId;
      }

      id = R.id.step3;
      LinearLayout step3 = ViewBindings.findChildViewById(rootView, id);
      if (step3 == null) {
        break missingId;
      }

      id = R.id.ylValue;
      TextView ylValue = ViewBindings.findChildViewById(rootView, id);
      if (ylValue == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast; the arguments follow the constructor's
      // parameter order, so many adjacent TextView parameters must not be swapped.
      return new EvxDialogCalibBinding((LinearLayout) rootView, btnConfirm, countdown1, countdown2,
          demoBase, demoKnob, rangeSc, rangeYl, resultCenter, resultRange, scValue, step1, step2,
          step3, ylValue);
    }
    // getResourceName yields the package:type/entry form, so a missing step2 produces a message
    // ending in id/step2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
