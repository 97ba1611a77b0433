/*
 * Binds the ramp dialog layout to typed fields for two SeekBar and description pairs plus save and
 * cancel buttons. The no-parent inflate delegates to the three-argument inflate, which inflates
 * the layout and passes the root to bind. bind can also be called directly on a view inflated
 * elsewhere. Either way, six lookups must all succeed before the private constructor runs, so
 * every public field is non-null on a returned binding.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalmelin.yolo.R;

public final class EvxDialogRampBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bhi1Desc;

  @NonNull
  public final SeekBar bhi1Seek;

  @NonNull
  public final TextView bhi2Desc;

  @NonNull
  public final SeekBar bhi2Seek;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnSave;

  private EvxDialogRampBinding(@NonNull LinearLayout rootView, @NonNull TextView bhi1Desc,
      @NonNull SeekBar bhi1Seek, @NonNull TextView bhi2Desc, @NonNull SeekBar bhi2Seek,
      @NonNull TextView btnCancel, @NonNull TextView btnSave) {
    this.rootView = rootView;
    this.bhi1Desc = bhi1Desc;
    this.bhi1Seek = bhi1Seek;
    this.bhi2Desc = bhi2Desc;
    this.bhi2Seek = bhi2Seek;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EvxDialogRampBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates to the full overload with no parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EvxDialogRampBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. When attachToParent is true, a null parent
    // makes the addView below throw NullPointerException.
    View root = inflater.inflate(R.layout.evx_dialog_ramp, parent, false);
    if (attachToParent) {
      // The view is added before bind, so a lookup failure can leave an unbound view attached to
      // the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EvxDialogRampBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // Ids are checked in field order, starting with bhi1Desc. A layout lacking all six views
    // therefore reports bhi1Desc, and a layout lacking only btnSave gets through five lookups
    // first.
    missingId: {
      id = R.id.bhi1Desc;
      TextView bhi1Desc = ViewBindings.findChildViewById(rootView, id);
      if (bhi1Desc == null) {
        break missingId;
      }

      id = R.id.bhi1Seek;
      SeekBar bhi1Seek = ViewBindings.findChildViewById(rootView, id);
      if (bhi1Seek == null) {
        break missingId;
      }

      id = R.id.bhi2Desc;
      TextView bhi2Desc = ViewBindings.findChildViewById(rootView, id);
      if (bhi2Desc == null) {
        break missingId;
      }

      id = R.id.bhi2Seek;
      SeekBar bhi2Seek = ViewBindings.findChildViewById(rootView, id);
      if (bhi2Seek == null) {
        break missingId;
      }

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

      // The cast requires the layout root to be a LinearLayout, matching the field and getRoot
      // types.
      return new EvxDialogRampBinding((LinearLayout) rootView, bhi1Desc, bhi1Seek, bhi2Desc,
          bhi2Seek, btnCancel, btnSave);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
