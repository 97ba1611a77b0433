/*
 * Binds the tutorial layout, a ScrollView containing one required LinearLayout, to a typed object.
 * The inflate overloads build the view tree and call bind, which finds tutorialList by id and
 * passes it with the root to the private constructor. A missing tutorialList throws a
 * NullPointerException naming its id.
 */
package com.dalmelin.yolo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalmelin.yolo.R;

public final class FragmentTutorialBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout tutorialList;

  private FragmentTutorialBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout tutorialList) {
    this.rootView = rootView;
    this.tutorialList = tutorialList;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps root detached, so bind receives the inflated ScrollView rather than parent;
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTutorialBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the missing view.
    int id;
    missingId: {
      id = R.id.tutorialList;
      // A view with this id that is not a LinearLayout raises ClassCastException here instead of
      // returning null.
      LinearLayout tutorialList = ViewBindings.findChildViewById(rootView, id);
      if (tutorialList == null) {
        break missingId;
      }

      // The root must itself be a ScrollView, or this cast throws ClassCastException.
      return new FragmentTutorialBinding((ScrollView) rootView, tutorialList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
