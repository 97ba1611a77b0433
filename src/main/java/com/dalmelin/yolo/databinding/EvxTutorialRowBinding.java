/*
 * Binds one tutorial row layout to typed fields for a badge, a description, an icon and a title. A
 * row can be inflated fresh through either inflate overload or bound to an existing view through
 * bind, and every path ends in bind. bind confirms that all four children exist before building
 * the binding, so code that fills in the row can use the fields without null checks.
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

public final class EvxTutorialRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView examBadge;

  @NonNull
  public final TextView tutorialDesc;

  @NonNull
  public final ImageView tutorialIcon;

  @NonNull
  public final TextView tutorialTitle;

  private EvxTutorialRowBinding(@NonNull LinearLayout rootView, @NonNull TextView examBadge,
      @NonNull TextView tutorialDesc, @NonNull ImageView tutorialIcon,
      @NonNull TextView tutorialTitle) {
    this.rootView = rootView;
    this.examBadge = examBadge;
    this.tutorialDesc = tutorialDesc;
    this.tutorialIcon = tutorialIcon;
    this.tutorialTitle = tutorialTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EvxTutorialRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without parent layout params. When a row goes into a container, the
    // three-argument overload with the container as parent gives it that container's layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EvxTutorialRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled by the explicit addView rather than by the inflater, so the
    // inflater always returns the row's own root.
    View root = inflater.inflate(R.layout.evx_tutorial_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EvxTutorialRowBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // The lookup order is examBadge, tutorialDesc, tutorialIcon, tutorialTitle. With tutorialIcon
    // and tutorialTitle both missing, the message names tutorialIcon.
    missingId: {
      id = R.id.examBadge;
      TextView examBadge = ViewBindings.findChildViewById(rootView, id);
      if (examBadge == null) {
        break missingId;
      }

      id = R.id.tutorialDesc;
      TextView tutorialDesc = ViewBindings.findChildViewById(rootView, id);
      if (tutorialDesc == null) {
        break missingId;
      }

      id = R.id.tutorialIcon;
      // tutorialIcon is the only non-TextView child. A view of another class under this id fails
      // the generic cast here with ClassCastException.
      ImageView tutorialIcon = ViewBindings.findChildViewById(rootView, id);
      if (tutorialIcon == null) {
        break missingId;
      }

      id = R.id.tutorialTitle;
      TextView tutorialTitle = ViewBindings.findChildViewById(rootView, id);
      if (tutorialTitle == null) {
        break missingId;
      }

      return new EvxTutorialRowBinding((LinearLayout) rootView, examBadge, tutorialDesc,
          tutorialIcon, tutorialTitle);
    }
    // Only the first missing id reaches this point, so fixing a layout may take several runs if
    // more than one view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
