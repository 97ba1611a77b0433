/*
 * Binds the evx_dialog_dsec layout, a LinearLayout root holding one DsecCanvasView. inflate passes
 * the root to bind, which finds the canvas by id and builds the binding. If the canvas is missing,
 * bind throws a NullPointerException naming its id.
 */
package com.dalmelin.yolo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalmelin.yolo.R;
import com.dalmelin.yolo.ui.view.DsecCanvasView;

public final class EvxDialogDsecBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DsecCanvasView dsecCanvas;

  private EvxDialogDsecBinding(@NonNull LinearLayout rootView,
      @NonNull DsecCanvasView dsecCanvas) {
    this.rootView = rootView;
    this.dsecCanvas = dsecCanvas;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EvxDialogDsecBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EvxDialogDsecBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent for layout params without attaching, so the returned view is the
    // layout root that bind needs; attachment, if requested, follows.
    View root = inflater.inflate(R.layout.evx_dialog_dsec, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EvxDialogDsecBinding bind(@NonNull View rootView) {
    // On a missing view, id holds its resource id for the exception below.
    int id;
    missingId: {
      id = R.id.dsecCanvas;
      // A view under this id that is not a DsecCanvasView fails with ClassCastException on
      // assignment, not with the missing-view exception below.
      DsecCanvasView dsecCanvas = ViewBindings.findChildViewById(rootView, id);
      if (dsecCanvas == null) {
        break missingId;
      }

      // Reached only when the canvas was found; the root must be a LinearLayout, or this cast
      // throws.
      return new EvxDialogDsecBinding((LinearLayout) rootView, dsecCanvas);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
