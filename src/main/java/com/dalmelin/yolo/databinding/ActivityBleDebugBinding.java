/*
 * Holds typed references to the views of the activity_ble_debug layout so callers need no per-view
 * lookups. Callers either inflate the layout through one of the inflate methods or pass an already
 * inflated tree to bind. Both paths end in bind, which finds fifteen required child views by id
 * and builds an instance only when all of them are present. Every field is final and set once in
 * the private constructor, so a binding always points at the tree it was built from.
 */
package com.dalmelin.yolo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalmelin.yolo.R;

public final class ActivityBleDebugBinding implements ViewBinding {
  /**
   * The top of the inflated tree, exposed only through getRoot; it is typed ScrollView because
   * bind casts the root to that class.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnClearLog;

  @NonNull
  public final Button btnCopyLog;

  @NonNull
  public final Button btnDisconnect;

  @NonNull
  public final Button btnP0;

  @NonNull
  public final Button btnP1;

  @NonNull
  public final Button btnScan;

  @NonNull
  public final Button btnSend;

  @NonNull
  public final Button btnTab0;

  @NonNull
  public final Button btnTab1;

  @NonNull
  public final Button btnTab4;

  @NonNull
  public final TextView decodeText;

  @NonNull
  public final ListView deviceList;

  @NonNull
  public final EditText inputCmd;

  @NonNull
  public final TextView logText;

  @NonNull
  public final TextView statusText;

  /**
   * Private, so the only way to obtain an instance is through bind, where each argument has
   * already passed a null check.
   */
  private ActivityBleDebugBinding(@NonNull ScrollView rootView, @NonNull Button btnClearLog,
      @NonNull Button btnCopyLog, @NonNull Button btnDisconnect, @NonNull Button btnP0,
      @NonNull Button btnP1, @NonNull Button btnScan, @NonNull Button btnSend,
      @NonNull Button btnTab0, @NonNull Button btnTab1, @NonNull Button btnTab4,
      @NonNull TextView decodeText, @NonNull ListView deviceList, @NonNull EditText inputCmd,
      @NonNull TextView logText, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.btnClearLog = btnClearLog;
    this.btnCopyLog = btnCopyLog;
    this.btnDisconnect = btnDisconnect;
    this.btnP0 = btnP0;
    this.btnP1 = btnP1;
    this.btnScan = btnScan;
    this.btnSend = btnSend;
    this.btnTab0 = btnTab0;
    this.btnTab1 = btnTab1;
    this.btnTab4 = btnTab4;
    this.decodeText = decodeText;
    this.deviceList = deviceList;
    this.inputCmd = inputCmd;
    this.logText = logText;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBleDebugBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBleDebugBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, because with true LayoutInflater returns the parent rather
    // than the inflated root, and bind needs the root; the parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_ble_debug, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBleDebugBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the id that
    // failed, so the code after it can name that view. Checks run in field order, so if both
    // btnScan and logText are missing, only btnScan is reported.
    missingId: {
      id = R.id.btnClearLog;
      Button btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btnCopyLog;
      Button btnCopyLog = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLog == null) {
        break missingId;
      }

      id = R.id.btnDisconnect;
      Button btnDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnDisconnect == null) {
        break missingId;
      }

      id = R.id.btnP0;
      Button btnP0 = ViewBindings.findChildViewById(rootView, id);
      if (btnP0 == null) {
        break missingId;
      }

      id = R.id.btnP1;
      Button btnP1 = ViewBindings.findChildViewById(rootView, id);
      if (btnP1 == null) {
        break missingId;
      }

      id = R.id.btnScan;
      Button btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btnSend;
      Button btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnTab0;
      Button btnTab0 = ViewBindings.findChildViewById(rootView, id);
      if (btnTab0 == null) {
        break missingId;
      }

      id = R.id.btnTab1;
      Button btnTab1 = ViewBindings.findChildViewById(rootView, id);
      if (btnTab1 == null) {
        break missingId;
      }

      id = R.id.btnTab4;
      Button btnTab4 = ViewBindings.findChildViewById(rootView, id);
      if (btnTab4 == null) {
        break missingId;
      }

      id = R.id.decodeText;
      TextView decodeText = ViewBindings.findChildViewById(rootView, id);
      if (decodeText == null) {
        break missingId;
      }

      id = R.id.deviceList;
      ListView deviceList = ViewBindings.findChildViewById(rootView, id);
      if (deviceList == null) {
        break missingId;
      }

      id = R.id.inputCmd;
      EditText inputCmd = ViewBindings.findChildViewById(rootView, id);
      if (inputCmd == null) {
        break missingId;
      }

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded.
      return new ActivityBleDebugBinding((ScrollView) rootView, btnClearLog, btnCopyLog,
          btnDisconnect, btnP0, btnP1, btnScan, btnSend, btnTab0, btnTab1, btnTab4, decodeText,
          deviceList, inputCmd, logText, statusText);
    }
    // Turns the numeric id into its full resource name of the form package:id/entry, so the
    // message names a view such as btnSend instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
