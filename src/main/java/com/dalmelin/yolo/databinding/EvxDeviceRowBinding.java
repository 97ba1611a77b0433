/*
 * Binds the evx_device_row layout, a LinearLayout root holding two TextViews and an ImageView.
 * inflate hands the root to bind, which finds the three views by id and builds the binding. If any
 * view is missing, bind throws a NullPointerException naming it.
 */
package com.dalmelin.yolo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalmelin.yolo.R;

public final class EvxDeviceRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final TextView deviceSignal;

  @NonNull
  public final ImageView deviceSignalIcon;

  private EvxDeviceRowBinding(@NonNull LinearLayout rootView, @NonNull TextView deviceName,
      @NonNull TextView deviceSignal, @NonNull ImageView deviceSignalIcon) {
    this.rootView = rootView;
    this.deviceName = deviceName;
    this.deviceSignal = deviceSignal;
    this.deviceSignalIcon = deviceSignalIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EvxDeviceRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EvxDeviceRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent for layout params but attaches manually below, so the returned root
    // is the row itself and not parent.
    View root = inflater.inflate(R.layout.evx_device_row, parent, false);
    // parent must be non-null here, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EvxDeviceRowBinding bind(@NonNull View rootView) {
    // On a missing view, id holds its resource id for the exception below.
    int id;
    // The first null lookup breaks out of this block, leaving id set to that view's resource id
    // for the message after it.
    missingId: {
      id = R.id.deviceName;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.deviceSignal;
      TextView deviceSignal = ViewBindings.findChildViewById(rootView, id);
      if (deviceSignal == null) {
        break missingId;
      }

      id = R.id.deviceSignalIcon;
      ImageView deviceSignalIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceSignalIcon == null) {
        break missingId;
      }

      // Reached only when all three views were found; the root must be a LinearLayout, or this
      // cast throws ClassCastException.
      return new EvxDeviceRowBinding((LinearLayout) rootView, deviceName, deviceSignal,
          deviceSignalIcon);
    }
    // For a missing deviceSignal, the message ends in id/deviceSignal.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
