/*
 * Binds the camera fragment layout to typed fields. These cover a CameraX PreviewView; the custom
 * DemoView, DrivingArrowView, OverlayView and BevView; a FrameLayout panel and a gear ImageView;
 * two LinearLayout containers; and five TextView buttons. Unlike the other bindings, its root is a
 * FrameLayout, so getRoot and the cast in bind use that type. Both inflate overloads end in bind,
 * which performs fourteen lookups in alphabetical id order. It builds the binding only when every
 * lookup succeeds, and otherwise throws with the first missing id's resource name.
 */
package com.dalmelin.yolo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalmelin.yolo.R;
import com.dalmelin.yolo.ui.activity.DemoView;
import com.dalmelin.yolo.ui.activity.DrivingArrowView;
import com.dalmelin.yolo.ui.activity.OverlayView;
import com.dalmelin.yolo.ui.view.BevView;

public final class FragmentCameraBinding implements ViewBinding {
  /**
   * Held privately and exposed through getRoot. The fourteen child references are public final and
   * set once by the constructor.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView bevGear;

  @NonNull
  public final FrameLayout bevPanel;

  @NonNull
  public final BevView bevView;

  @NonNull
  public final TextView btnArrow;

  @NonNull
  public final TextView btnDemo;

  @NonNull
  public final TextView btnGrant;

  @NonNull
  public final TextView btnReso;

  @NonNull
  public final TextView btnRoad;

  @NonNull
  public final LinearLayout controlCard;

  @NonNull
  public final DemoView demoView;

  @NonNull
  public final DrivingArrowView drivingArrowView;

  @NonNull
  public final OverlayView overlayView;

  @NonNull
  public final LinearLayout permBox;

  @NonNull
  public final PreviewView previewView;

  private FragmentCameraBinding(@NonNull FrameLayout rootView, @NonNull ImageView bevGear,
      @NonNull FrameLayout bevPanel, @NonNull BevView bevView, @NonNull TextView btnArrow,
      @NonNull TextView btnDemo, @NonNull TextView btnGrant, @NonNull TextView btnReso,
      @NonNull TextView btnRoad, @NonNull LinearLayout controlCard, @NonNull DemoView demoView,
      @NonNull DrivingArrowView drivingArrowView, @NonNull OverlayView overlayView,
      @NonNull LinearLayout permBox, @NonNull PreviewView previewView) {
    this.rootView = rootView;
    this.bevGear = bevGear;
    this.bevPanel = bevPanel;
    this.bevView = bevView;
    this.btnArrow = btnArrow;
    this.btnDemo = btnDemo;
    this.btnGrant = btnGrant;
    this.btnReso = btnReso;
    this.btnRoad = btnRoad;
    this.controlCard = controlCard;
    this.demoView = demoView;
    this.drivingArrowView = drivingArrowView;
    this.overlayView = overlayView;
    this.permBox = permBox;
    this.previewView = previewView;
  }

  /**
   * This is a covariant override: ViewBinding declares View, but returning FrameLayout lets
   * callers work with the root's children without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // Yields a detached root with no parent layout params. The caller must add it to a container
    // itself, for example by returning it as a fragment's view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params, and inflation never attaches. Attaching happens
    // below and needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_camera, parent, false);
    if (attachToParent) {
      // The root is attached before bind runs, so if a lookup then throws, the partly usable view
      // stays in the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // If previewView is the only missing view, thirteen lookups succeed before the break, and the
    // message names previewView. If bevGear is missing, the block exits on its first check.
    missingId: {
      id = R.id.bevGear;
      ImageView bevGear = ViewBindings.findChildViewById(rootView, id);
      if (bevGear == null) {
        break missingId;
      }

      id = R.id.bevPanel;
      FrameLayout bevPanel = ViewBindings.findChildViewById(rootView, id);
      if (bevPanel == null) {
        break missingId;
      }

      id = R.id.bevView;
      // Custom view classes are looked up the same way. findChildViewById is generic, so the
      // declared local type fixes the expected class, and a view of another class under this id
      // throws ClassCastException rather than breaking to the message.
      BevView bevView = ViewBindings.findChildViewById(rootView, id);
      if (bevView == null) {
        break missingId;
      }

      id = R.id.btnArrow;
      TextView btnArrow = ViewBindings.findChildViewById(rootView, id);
      if (btnArrow == null) {
        break missingId;
      }

      id = R.id.btnDemo;
      TextView btnDemo = ViewBindings.findChildViewById(rootView, id);
      if (btnDemo == null) {
        break missingId;
      }

      id = R.id.btnGrant;
      TextView btnGrant = ViewBindings.findChildViewById(rootView, id);
      if (btnGrant == null) {
        break missingId;
      }

      id = R.id.btnReso;
      TextView btnReso = ViewBindings.findChildViewById(rootView, id);
      if (btnReso == null) {
        break missingId;
      }

      id = R.id.btnRoad;
      TextView btnRoad = ViewBindings.findChildViewById(rootView, id);
      if (btnRoad == null) {
        break missingId;
      }

      id = R.id.controlCard;
      LinearLayout controlCard = ViewBindings.findChildViewById(rootView, id);
      if (controlCard == null) {
        break missingId;
      }

      id = R.id.demoView;
      DemoView demoView = ViewBindings.findChildViewById(rootView, id);
      if (demoView == null) {
        break missingId;
      }

      id = R.id.drivingArrowView;
      DrivingArrowView drivingArrowView = ViewBindings.findChildViewById(rootView, id);
      if (drivingArrowView == null) {
        break missingId;
      }

      id = R.id.overlayView;
      OverlayView overlayView = ViewBindings.findChildViewById(rootView, id);
      if (overlayView == null) {
        break missingId;
      }

      id = R.id.permBox;
      LinearLayout permBox = ViewBindings.findChildViewById(rootView, id);
      if (permBox == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout. A different root type throws
      // ClassCastException here, after all fourteen children were found.
      return new FragmentCameraBinding((FrameLayout) rootView, bevGear, bevPanel, bevView, btnArrow,
          btnDemo, btnGrant, btnReso, btnRoad, controlCard, demoView, drivingArrowView, overlayView,
          permBox, previewView);
    }
    // getResourceName maps the failed numeric id to its package:type/entry name, giving a readable
    // message for the NullPointerException below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
