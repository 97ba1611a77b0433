/*
 * Binds the activity_exam layout, a FrameLayout root with ten required views that include the
 * custom ExamView and JoystickView. Callers go through inflate or bind; bind finds each view by id
 * and either returns a fully populated instance or throws, naming the first id it could not find.
 * References are final and fixed when the constructor runs.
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
import com.dalmelin.yolo.ui.view.ExamView;
import com.dalmelin.yolo.ui.view.JoystickView;

public final class ActivityExamBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The three btn fields are declared as TextView, not Button, so callers handle them through the
   * TextView API.
   */
  @NonNull
  public final TextView btnExamDone;

  @NonNull
  public final TextView btnExamRetry;

  @NonNull
  public final TextView btnFollowBack;

  /**
   * Declared with the custom class, so the value from findChildViewById is cast to JoystickView on
   * assignment; a view of another class at this id would throw ClassCastException there.
   */
  @NonNull
  public final JoystickView examJoystick;

  @NonNull
  public final LinearLayout examManualRoot;

  @NonNull
  public final LinearLayout examOverlay;

  /**
   * Same cast rule as examJoystick, here to ExamView.
   */
  @NonNull
  public final ExamView examView;

  @NonNull
  public final LinearLayout followPlaceholder;

  @NonNull
  public final TextView resultDetail;

  @NonNull
  public final TextView resultTitle;

  /**
   * Private, so instances come only from bind, after every argument has passed its null check.
   */
  private ActivityExamBinding(@NonNull FrameLayout rootView, @NonNull TextView btnExamDone,
      @NonNull TextView btnExamRetry, @NonNull TextView btnFollowBack,
      @NonNull JoystickView examJoystick, @NonNull LinearLayout examManualRoot,
      @NonNull LinearLayout examOverlay, @NonNull ExamView examView,
      @NonNull LinearLayout followPlaceholder, @NonNull TextView resultDetail,
      @NonNull TextView resultTitle) {
    this.rootView = rootView;
    this.btnExamDone = btnExamDone;
    this.btnExamRetry = btnExamRetry;
    this.btnFollowBack = btnFollowBack;
    this.examJoystick = examJoystick;
    this.examManualRoot = examManualRoot;
    this.examOverlay = examOverlay;
    this.examView = examView;
    this.followPlaceholder = followPlaceholder;
    this.resultDetail = resultDetail;
    this.resultTitle = resultTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout root, the view a caller attaches to the screen.
    return rootView;
  }

  @NonNull
  public static ActivityExamBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses false because with true LayoutInflater returns the parent, while bind needs the new
    // root; the parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_exam, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExamBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed check breaks out with id set to the missing id; checks follow field order, so if
    // examView and resultTitle are both absent, examView is reported.
    missingId: {
      id = R.id.btnExamDone;
      TextView btnExamDone = ViewBindings.findChildViewById(rootView, id);
      if (btnExamDone == null) {
        break missingId;
      }

      id = R.id.btnExamRetry;
      TextView btnExamRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnExamRetry == null) {
        break missingId;
      }

      id = R.id.btnFollowBack;
      TextView btnFollowBack = ViewBindings.findChildViewById(rootView, id);
      if (btnFollowBack == null) {
        break missingId;
      }

      id = R.id.examJoystick;
      JoystickView examJoystick = ViewBindings.findChildViewById(rootView, id);
      if (examJoystick == null) {
        break missingId;
      }

      id = R.id.examManualRoot;
      LinearLayout examManualRoot = ViewBindings.findChildViewById(rootView, id);
      if (examManualRoot == null) {
        break missingId;
      }

      id = R.id.examOverlay;
      LinearLayout examOverlay = ViewBindings.findChildViewById(rootView, id);
      if (examOverlay == null) {
        break missingId;
      }

      id = R.id.examView;
      ExamView examView = ViewBindings.findChildViewById(rootView, id);
      if (examView == null) {
        break missingId;
      }

      id = R.id.followPlaceholder;
      LinearLayout followPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (followPlaceholder == null) {
        break missingId;
      }

      id = R.id.resultDetail;
      TextView resultDetail = ViewBindings.findChildViewById(rootView, id);
      if (resultDetail == null) {
        break missingId;
      }

      id = R.id.resultTitle;
      TextView resultTitle = ViewBindings.findChildViewById(rootView, id);
      if (resultTitle == null) {
        break missingId;
      }

      return new ActivityExamBinding((FrameLayout) rootView, btnExamDone, btnExamRetry,
          btnFollowBack, examJoystick, examManualRoot, examOverlay, examView, followPlaceholder,
          resultDetail, resultTitle);
    }
    // Maps the failing id to its full resource name, package:id/entry, so the message names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
