/*
 * Binds the pressure dialog layout to typed fields. The layout holds two SeekBar and description
 * pairs, a SwitchCompat, a live text view, and save and cancel buttons. Both inflate overloads
 * funnel into bind, which looks up all eight ids in turn and hands them to the private
 * constructor, so a returned binding never has a null field. A missing view surfaces as one
 * exception at bind time rather than later in the code that drives the dialog.
 */
package com.dalmelin.yolo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalmelin.yolo.R;

public final class EvxDialogPressureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final TextView frontDesc;

  @NonNull
  public final SeekBar frontSeek;

  @NonNull
  public final TextView rearDesc;

  @NonNull
  public final SeekBar rearSeek;

  @NonNull
  public final SwitchCompat reverseSwitch;

  @NonNull
  public final TextView voltageLive;

  private EvxDialogPressureBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnSave, @NonNull TextView frontDesc, @NonNull SeekBar frontSeek,
      @NonNull TextView rearDesc, @NonNull SeekBar rearSeek, @NonNull SwitchCompat reverseSwitch,
      @NonNull TextView voltageLive) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.frontDesc = frontDesc;
    this.frontSeek = frontSeek;
    this.rearDesc = rearDesc;
    this.rearSeek = rearSeek;
    this.reverseSwitch = reverseSwitch;
    this.voltageLive = voltageLive;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EvxDialogPressureBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root view is returned detached and
    // without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EvxDialogPressureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and calling addView separately keeps the returned root
    // the layout's own view, never the parent, which is what bind expects.
    View root = inflater.inflate(R.layout.evx_dialog_pressure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EvxDialogPressureBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // The labeled block serves as an early exit. A null lookup breaks out with id still holding
    // the failed id. For example, if frontSeek and rearSeek are both absent, only frontSeek is
    // reported, since it is checked first.
    missingId: {
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSave;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.frontDesc;
      TextView frontDesc = ViewBindings.findChildViewById(rootView, id);
      if (frontDesc == null) {
        break missingId;
      }

      id = R.id.frontSeek;
      SeekBar frontSeek = ViewBindings.findChildViewById(rootView, id);
      if (frontSeek == null) {
        break missingId;
      }

      id = R.id.rearDesc;
      TextView rearDesc = ViewBindings.findChildViewById(rootView, id);
      if (rearDesc == null) {
        break missingId;
      }

      id = R.id.rearSeek;
      SeekBar rearSeek = ViewBindings.findChildViewById(rootView, id);
      if (rearSeek == null) {
        break missingId;
      }

      id = R.id.reverseSwitch;
      // findChildViewById is generic, so the local's declared type fixes the expected class. A
      // view of a different class under this id fails with ClassCastException here rather than
      // returning null.
      SwitchCompat reverseSwitch = ViewBindings.findChildViewById(rootView, id);
      if (reverseSwitch == null) {
        break missingId;
      }

      id = R.id.voltageLive;
      TextView voltageLive = ViewBindings.findChildViewById(rootView, id);
      if (voltageLive == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout. Any other root type fails here with
      // ClassCastException, even when all eight children were found.
      return new EvxDialogPressureBinding((LinearLayout) rootView, btnCancel, btnSave, frontDesc,
          frontSeek, rearDesc, rearSeek, reverseSwitch, voltageLive);
    }
    // getResourceName turns the numeric id into its package:type/entry form, so the message names
    // the view rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
