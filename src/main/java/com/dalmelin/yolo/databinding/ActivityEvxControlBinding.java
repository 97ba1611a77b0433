/*
 * Gives typed access to the activity_evx_control layout: a LinearLayout root with six tab groups
 * (tabN, tabNIcon and tabNText for N from 0 to 5), bottomNav, a refresh ImageView, a FrameLayout,
 * a ScrollView and five FragmentContainerView slots. Both inflate methods end in bind, which looks
 * up twenty-eight required ids and wraps the view at home in its own ViewEvxHomeBinding, so that
 * part of the tree is reached through a nested binding. All fields are final and set once in the
 * private constructor, and an instance exists only when every lookup succeeded.
 */
package com.dalmelin.yolo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalmelin.yolo.R;

public final class ActivityEvxControlBinding implements ViewBinding {
  /**
   * Typed LinearLayout because bind casts the root to that class; a root of any other class fails
   * there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomNav;

  @NonNull
  public final ImageView btnRefresh;

  /**
   * The five FragmentContainerView fields hold only the container views; this class keeps no
   * reference to any fragment placed inside them.
   */
  @NonNull
  public final FragmentContainerView contentCamera;

  @NonNull
  public final FragmentContainerView contentControl;

  @NonNull
  public final FragmentContainerView contentFollow;

  @NonNull
  public final FrameLayout contentFrame;

  /**
   * Unlike the other content fields this one is a ScrollView, found by id like the rest rather
   * than created here.
   */
  @NonNull
  public final ScrollView contentHome;

  @NonNull
  public final FragmentContainerView contentSettings;

  @NonNull
  public final FragmentContainerView contentTutorial;

  /**
   * The only field that is a binding rather than a view: bind passes the view found at R.id.home
   * to ViewEvxHomeBinding.bind, and the views under it are reached through this nested object.
   */
  @NonNull
  public final ViewEvxHomeBinding home;

  /**
   * The tab fields come in sets of three, container, icon and label, with indices 0 through 5 and
   * none skipped.
   */
  @NonNull
  public final LinearLayout tab0;

  @NonNull
  public final ImageView tab0Icon;

  @NonNull
  public final TextView tab0Text;

  @NonNull
  public final LinearLayout tab1;

  @NonNull
  public final ImageView tab1Icon;

  @NonNull
  public final TextView tab1Text;

  @NonNull
  public final LinearLayout tab2;

  @NonNull
  public final ImageView tab2Icon;

  @NonNull
  public final TextView tab2Text;

  @NonNull
  public final LinearLayout tab3;

  @NonNull
  public final ImageView tab3Icon;

  @NonNull
  public final TextView tab3Text;

  @NonNull
  public final LinearLayout tab4;

  @NonNull
  public final ImageView tab4Icon;

  @NonNull
  public final TextView tab4Text;

  @NonNull
  public final LinearLayout tab5;

  @NonNull
  public final ImageView tab5Icon;

  @NonNull
  public final TextView tab5Text;

  /**
   * Takes twenty-nine arguments in the same order bind passes them; many neighbours share a type,
   * so swapping two of them, such as tab2Icon and tab3Icon, would still compile and bind the wrong
   * views.
   */
  private ActivityEvxControlBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bottomNav, @NonNull ImageView btnRefresh,
      @NonNull FragmentContainerView contentCamera, @NonNull FragmentContainerView contentControl,
      @NonNull FragmentContainerView contentFollow, @NonNull FrameLayout contentFrame,
      @NonNull ScrollView contentHome, @NonNull FragmentContainerView contentSettings,
      @NonNull FragmentContainerView contentTutorial, @NonNull ViewEvxHomeBinding home,
      @NonNull LinearLayout tab0, @NonNull ImageView tab0Icon, @NonNull TextView tab0Text,
      @NonNull LinearLayout tab1, @NonNull ImageView tab1Icon, @NonNull TextView tab1Text,
      @NonNull LinearLayout tab2, @NonNull ImageView tab2Icon, @NonNull TextView tab2Text,
      @NonNull LinearLayout tab3, @NonNull ImageView tab3Icon, @NonNull TextView tab3Text,
      @NonNull LinearLayout tab4, @NonNull ImageView tab4Icon, @NonNull TextView tab4Text,
      @NonNull LinearLayout tab5, @NonNull ImageView tab5Icon, @NonNull TextView tab5Text) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.btnRefresh = btnRefresh;
    this.contentCamera = contentCamera;
    this.contentControl = contentControl;
    this.contentFollow = contentFollow;
    this.contentFrame = contentFrame;
    this.contentHome = contentHome;
    this.contentSettings = contentSettings;
    this.contentTutorial = contentTutorial;
    this.home = home;
    this.tab0 = tab0;
    this.tab0Icon = tab0Icon;
    this.tab0Text = tab0Text;
    this.tab1 = tab1;
    this.tab1Icon = tab1Icon;
    this.tab1Text = tab1Text;
    this.tab2 = tab2;
    this.tab2Icon = tab2Icon;
    this.tab2Text = tab2Text;
    this.tab3 = tab3;
    this.tab3Icon = tab3Icon;
    this.tab3Text = tab3Text;
    this.tab4 = tab4;
    this.tab4Icon = tab4Icon;
    this.tab4Text = tab4Text;
    this.tab5 = tab5;
    this.tab5Icon = tab5Icon;
    this.tab5Text = tab5Text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEvxControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEvxControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false here because with true LayoutInflater returns the parent rather than the new
    // root, which bind needs; the parent still provides layout params.
    View root = inflater.inflate(R.layout.activity_evx_control, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEvxControlBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed check breaks out of this block with id set to the id that was missing, so the
    // message after the block can name it. Checks run in declaration order, so only the first
    // missing id is reported.
    missingId: {
      id = R.id.bottomNav;
      LinearLayout bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      ImageView btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.contentCamera;
      FragmentContainerView contentCamera = ViewBindings.findChildViewById(rootView, id);
      if (contentCamera == null) {
        break missingId;
      }

      id = R.id.contentControl;
      FragmentContainerView contentControl = ViewBindings.findChildViewById(rootView, id);
      if (contentControl == null) {
        break missingId;
      }

      id = R.id.contentFollow;
      FragmentContainerView contentFollow = ViewBindings.findChildViewById(rootView, id);
      if (contentFollow == null) {
        break missingId;
      }

      id = R.id.contentFrame;
      FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.contentHome;
      ScrollView contentHome = ViewBindings.findChildViewById(rootView, id);
      if (contentHome == null) {
        break missingId;
      }

      id = R.id.contentSettings;
      FragmentContainerView contentSettings = ViewBindings.findChildViewById(rootView, id);
      if (contentSettings == null) {
        break missingId;
      }

      id = R.id.contentTutorial;
      FragmentContainerView contentTutorial = ViewBindings.findChildViewById(rootView, id);
      if (contentTutorial == null) {
        break missingId;
      }

      // Looked up as a plain View because only ViewEvxHomeBinding.bind needs it; the null check
      // comes first, so a missing home is reported here by its own id.
      id = R.id.home;
      View home = ViewBindings.findChildViewById(rootView, id);
      if (home == null) {
        break missingId;
      }
      // Runs before any tab lookup, so an exception thrown from the nested bind propagates from
      // here and the tab checks never run.
      ViewEvxHomeBinding binding_home = ViewEvxHomeBinding.bind(home);

      // Tabs are checked group by group, container then icon then text; if tab3Icon and tab5Text
      // are both missing, the message names tab3Icon.
      id = R.id.tab0;
      LinearLayout tab0 = ViewBindings.findChildViewById(rootView, id);
      if (tab0 == null) {
        break missingId;
      }

      id = R.id.tab0Icon;
      ImageView tab0Icon = ViewBindings.findChildViewById(rootView, id);
      if (tab0Icon == null) {
        break missingId;
      }

      id = R.id.tab0Text;
      TextView tab0Text = ViewBindings.findChildViewById(rootView, id);
      if (tab0Text == null) {
        break missingId;
      }

      id = R.id.tab1;
      LinearLayout tab1 = ViewBindings.findChildViewById(rootView, id);
      if (tab1 == null) {
        break missingId;
      }

      id = R.id.tab1Icon;
      ImageView tab1Icon = ViewBindings.findChildViewById(rootView, id);
      if (tab1Icon == null) {
        break missingId;
      }

      id = R.id.tab1Text;
      TextView tab1Text = ViewBindings.findChildViewById(rootView, id);
      if (tab1Text == null) {
        break missingId;
      }

      id = R.id.tab2;
      LinearLayout tab2 = ViewBindings.findChildViewById(rootView, id);
      if (tab2 == null) {
        break missingId;
      }

      id = R.id.tab2Icon;
      ImageView tab2Icon = ViewBindings.findChildViewById(rootView, id);
      if (tab2Icon == null) {
        break missingId;
      }

      id = R.id.tab2Text;
      TextView tab2Text = ViewBindings.findChildViewById(rootView, id);
      if (tab2Text == null) {
        break missingId;
      }

      id = R.id.tab3;
      LinearLayout tab3 = ViewBindings.findChildViewById(rootView, id);
      if (tab3 == null) {
        break missingId;
      }

      id = R.id.tab3Icon;
      ImageView tab3Icon = ViewBindings.findChildViewById(rootView, id);
      if (tab3Icon == null) {
        break missingId;
      }

      id = R.id.tab3Text;
      TextView tab3Text = ViewBindings.findChildViewById(rootView, id);
      if (tab3Text == null) {
        break missingId;
      }

      id = R.id.tab4;
      LinearLayout tab4 = ViewBindings.findChildViewById(rootView, id);
      if (tab4 == null) {
        break missingId;
      }

      id = R.id.tab4Icon;
      ImageView tab4Icon = ViewBindings.findChildViewById(rootView, id);
      if (tab4Icon == null) {
        break missingId;
      }

      id = R.id.tab4Text;
      TextView tab4Text = ViewBindings.findChildViewById(rootView, id);
      if (tab4Text == null) {
        break missingId;
      }

      id = R.id.tab5;
      LinearLayout tab5 = ViewBindings.findChildViewById(rootView, id);
      if (tab5 == null) {
        break missingId;
      }

      id = R.id.tab5Icon;
      ImageView tab5Icon = ViewBindings.findChildViewById(rootView, id);
      if (tab5Icon == null) {
        break missingId;
      }

      id = R.id.tab5Text;
      TextView tab5Text = ViewBindings.findChildViewById(rootView, id);
      if (tab5Text == null) {
        break missingId;
      }

      // binding_home, not the raw home view, fills the home slot; the argument order must match
      // the constructor's.
      return new ActivityEvxControlBinding((LinearLayout) rootView, bottomNav, btnRefresh,
          contentCamera, contentControl, contentFollow, contentFrame, contentHome, contentSettings,
          contentTutorial, binding_home, tab0, tab0Icon, tab0Text, tab1, tab1Icon, tab1Text, tab2,
          tab2Icon, tab2Text, tab3, tab3Icon, tab3Text, tab4, tab4Icon, tab4Text, tab5, tab5Icon,
          tab5Text);
    }
    // Converts the failing id into a name of the form package:id/entry, so the message reads, for
    // example, the id of tab4Text rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
