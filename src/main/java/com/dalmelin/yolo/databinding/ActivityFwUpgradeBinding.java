/*
 * Holds typed references to the views of the activity_fw_upgrade layout, whose root is a
 * ScrollView. Either inflate overload inflates the layout and hands its root to bind. bind looks
 * up thirty-five required views by id and passes them, with the root, to the private constructor.
 * Callers then reach the views through the public final fields and show the tree via getRoot. bind
 * throws a NullPointerException naming the first view it cannot find, so a binding exists only
 * when every field is non-null.
 */
package com.dalmelin.yolo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalmelin.yolo.R;

/**
 * Once built, the binding never changes: every field is final and set only in the constructor, so
 * it stays tied to the one view tree bind received.
 */
public final class ActivityFwUpgradeBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, typed as the ScrollView that bind casts the
   * root to.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The btn-prefixed fields are typed TextView, not Button, so callers work with them only through
   * the TextView and View APIs.
   */
  @NonNull
  public final TextView btnAdvancedToggle;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnDone;

  @NonNull
  public final TextView btnLocalBin;

  @NonNull
  public final TextView btnOneClick;

  @NonNull
  public final TextView btnRecheck;

  @NonNull
  public final TextView btnRecheckNoFw;

  @NonNull
  public final TextView btnRetry;

  @NonNull
  public final TextView btnToggleLog;

  /**
   * The card-prefixed fields are mostly LinearLayouts, but cardChangelog, cardFwMeta and cardTitle
   * are TextViews, so only those three can take text directly.
   */
  @NonNull
  public final LinearLayout cardAdvanced;

  @NonNull
  public final TextView cardChangelog;

  @NonNull
  public final LinearLayout cardDone;

  @NonNull
  public final LinearLayout cardError;

  @NonNull
  public final TextView cardFwMeta;

  @NonNull
  public final LinearLayout cardLog;

  @NonNull
  public final LinearLayout cardNoFw;

  @NonNull
  public final LinearLayout cardPrep;

  @NonNull
  public final LinearLayout cardProgress;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final LinearLayout cardUpToDate;

  @NonNull
  public final LinearLayout cardUpgrade;

  @NonNull
  public final TextView doneDetail;

  @NonNull
  public final TextView doneTitle;

  @NonNull
  public final TextView errorDetail;

  /**
   * A second ScrollView inside the tree under the root ScrollView, held as its own field so a
   * caller can scroll it without going through the root.
   */
  @NonNull
  public final ScrollView logBox;

  @NonNull
  public final TextView logText;

  @NonNull
  public final TextView noFwText;

  @NonNull
  public final TextView percentText;

  @NonNull
  public final TextView phaseText;

  @NonNull
  public final TextView prepCheck;

  @NonNull
  public final TextView prepConnect;

  @NonNull
  public final TextView prepDownload;

  /**
   * The only ProgressBar here; percentText and phaseText are separate TextViews, so text beside
   * the bar has to be set apart from the bar's progress.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView upToDateText;

  /**
   * Private, so instances come only from bind; it stores each argument without checks because bind
   * has already rejected every null.
   */
  private ActivityFwUpgradeBinding(@NonNull ScrollView rootView, @NonNull TextView btnAdvancedToggle,
      @NonNull TextView btnBack, @NonNull TextView btnCancel, @NonNull TextView btnDone,
      @NonNull TextView btnLocalBin, @NonNull TextView btnOneClick, @NonNull TextView btnRecheck,
      @NonNull TextView btnRecheckNoFw, @NonNull TextView btnRetry, @NonNull TextView btnToggleLog,
      @NonNull LinearLayout cardAdvanced, @NonNull TextView cardChangelog,
      @NonNull LinearLayout cardDone, @NonNull LinearLayout cardError, @NonNull TextView cardFwMeta,
      @NonNull LinearLayout cardLog, @NonNull LinearLayout cardNoFw, @NonNull LinearLayout cardPrep,
      @NonNull LinearLayout cardProgress, @NonNull TextView cardTitle,
      @NonNull LinearLayout cardUpToDate, @NonNull LinearLayout cardUpgrade,
      @NonNull TextView doneDetail, @NonNull TextView doneTitle, @NonNull TextView errorDetail,
      @NonNull ScrollView logBox, @NonNull TextView logText, @NonNull TextView noFwText,
      @NonNull TextView percentText, @NonNull TextView phaseText, @NonNull TextView prepCheck,
      @NonNull TextView prepConnect, @NonNull TextView prepDownload,
      @NonNull ProgressBar progressBar, @NonNull TextView upToDateText) {
    this.rootView = rootView;
    this.btnAdvancedToggle = btnAdvancedToggle;
    this.btnBack = btnBack;
    this.btnCancel = btnCancel;
    this.btnDone = btnDone;
    this.btnLocalBin = btnLocalBin;
    this.btnOneClick = btnOneClick;
    this.btnRecheck = btnRecheck;
    this.btnRecheckNoFw = btnRecheckNoFw;
    this.btnRetry = btnRetry;
    this.btnToggleLog = btnToggleLog;
    this.cardAdvanced = cardAdvanced;
    this.cardChangelog = cardChangelog;
    this.cardDone = cardDone;
    this.cardError = cardError;
    this.cardFwMeta = cardFwMeta;
    this.cardLog = cardLog;
    this.cardNoFw = cardNoFw;
    this.cardPrep = cardPrep;
    this.cardProgress = cardProgress;
    this.cardTitle = cardTitle;
    this.cardUpToDate = cardUpToDate;
    this.cardUpgrade = cardUpgrade;
    this.doneDetail = doneDetail;
    this.doneTitle = doneTitle;
    this.errorDetail = errorDetail;
    this.logBox = logBox;
    this.logText = logText;
    this.noFwText = noFwText;
    this.percentText = percentText;
    this.phaseText = phaseText;
    this.prepCheck = prepCheck;
    this.prepConnect = prepConnect;
    this.prepDownload = prepDownload;
    this.progressBar = progressBar;
    this.upToDateText = upToDateText;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView, matching the cast that bind applies to the
   * root.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so nothing is attached and no container supplies layout params; the
   * caller must place getRoot into a view tree itself, for example with setContentView.
   */
  @NonNull
  public static ActivityFwUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFwUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from parent
    // while still returning the inflated root rather than parent, which is the view bind must
    // receive.
    View root = inflater.inflate(R.layout.activity_fw_upgrade, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose subtree carries these ids, not only one inflated above; the root itself
   * must be a ScrollView, or the cast at the return throws ClassCastException.
   */
  @NonNull
  public static ActivityFwUpgradeBinding bind(@NonNull View rootView) {
    // On a missing view, id holds its resource id for the exception below.
    int id;
    // Each lookup breaks out of this labeled block on its first null, so the return inside the
    // block runs only when all thirty-five views were found. The code after the block runs only
    // when one is missing.
    missingId: {
      id = R.id.btnAdvancedToggle;
      // ViewBindings.findChildViewById searches the root's descendants but never the root itself.
      // The result is cast to the declared local type on assignment, so a view of another class
      // under this id fails with ClassCastException.
      TextView btnAdvancedToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnAdvancedToggle == null) {
        break missingId;
      }

      // Lookups run in field order and stop at the first miss, so if several views are absent, the
      // message names only the earliest, for example btnBack before btnCancel.
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnDone;
      TextView btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btnLocalBin;
      TextView btnLocalBin = ViewBindings.findChildViewById(rootView, id);
      if (btnLocalBin == null) {
        break missingId;
      }

      id = R.id.btnOneClick;
      TextView btnOneClick = ViewBindings.findChildViewById(rootView, id);
      if (btnOneClick == null) {
        break missingId;
      }

      id = R.id.btnRecheck;
      TextView btnRecheck = ViewBindings.findChildViewById(rootView, id);
      if (btnRecheck == null) {
        break missingId;
      }

      id = R.id.btnRecheckNoFw;
      TextView btnRecheckNoFw = ViewBindings.findChildViewById(rootView, id);
      if (btnRecheckNoFw == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      TextView btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btnToggleLog;
      TextView btnToggleLog = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleLog == null) {
        break missingId;
      }

      id = R.id.cardAdvanced;
      LinearLayout cardAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (cardAdvanced == null) {
        break missingId;
      }

      id = R.id.cardChangelog;
      TextView cardChangelog = ViewBindings.findChildViewById(rootView, id);
      if (cardChangelog == null) {
        break missingId;
      }

      id = R.id.cardDone;
      LinearLayout cardDone = ViewBindings.findChildViewById(rootView, id);
      if (cardDone == null) {
        break missingId;
      }

      id = R.id.cardError;
      LinearLayout cardError = ViewBindings.findChildViewById(rootView, id);
      if (cardError == null) {
        break missingId;
      }

      id = R.id.cardFwMeta;
      TextView cardFwMeta = ViewBindings.findChildViewById(rootView, id);
      if (cardFwMeta == null) {
        break missingId;
      }

      id = R.id.cardLog;
      LinearLayout cardLog = ViewBindings.findChildViewById(rootView, id);
      if (cardLog == null) {
        break missingId;
      }

      id = R.id.cardNoFw;
      LinearLayout cardNoFw = ViewBindings.findChildViewById(rootView, id);
      if (cardNoFw == null) {
        break missingId;
      }

      id = R.id.cardPrep;
      LinearLayout cardPrep = ViewBindings.findChildViewById(rootView, id);
      if (cardPrep == null) {
        break missingId;
      }

      id = R.id.cardProgress;
      LinearLayout cardProgress = ViewBindings.findChildViewById(rootView, id);
      if (cardProgress == null) {
        break missingId;
      }

      id = R.id.cardTitle;
      TextView cardTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardTitle == null) {
        break missingId;
      }

      id = R.id.cardUpToDate;
      LinearLayout cardUpToDate = ViewBindings.findChildViewById(rootView, id);
      if (cardUpToDate == null) {
        break missingId;
      }

      id = R.id.cardUpgrade;
      LinearLayout cardUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (cardUpgrade == null) {
        break missingId;
      }

      id = R.id.doneDetail;
      TextView doneDetail = ViewBindings.findChildViewById(rootView, id);
      if (doneDetail == null) {
        break missingId;
      }

      id = R.id.doneTitle;
      TextView doneTitle = ViewBindings.findChildViewById(rootView, id);
      if (doneTitle == null) {
        break missingId;
      }

      id = R.id.errorDetail;
      TextView errorDetail = ViewBindings.findChildViewById(rootView, id);
      if (errorDetail == null) {
        break missingId;
      }

      id = R.id.logBox;
      ScrollView logBox = ViewBindings.findChildViewById(rootView, id);
      if (logBox == null) {
        break missingId;
      }

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.noFwText;
      TextView noFwText = ViewBindings.findChildViewById(rootView, id);
      if (noFwText == null) {
        break missingId;
      }

      id = R.id.percentText;
      TextView percentText = ViewBindings.findChildViewById(rootView, id);
      if (percentText == null) {
        break missingId;
      }

      id = R.id.phaseText;
      TextView phaseText = ViewBindings.findChildViewById(rootView, id);
      if (phaseText == null) {
        break missingId;
      }

      id = R.id.prepCheck;
      TextView prepCheck = ViewBindings.findChildViewById(rootView, id);
      if (prepCheck == null) {
        break missingId;
      }

      id = R.id.prepConnect;
      TextView prepConnect = ViewBindings.findChildViewById(rootView, id);
      if (prepConnect == null) {
        break missingId;
      }

      id = R.id.prepDownload;
      TextView prepDownload = ViewBindings.findChildViewById(rootView, id);
      if (prepDownload == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.upToDateText;
      TextView upToDateText = ViewBindings.findChildViewById(rootView, id);
      if (upToDateText == null) {
        break missingId;
      }

      // Reached only after all thirty-five lookups succeeded; the argument order must match the
      // constructor's parameter order, because several neighbouring parameters share the TextView
      // type.
      return new ActivityFwUpgradeBinding((ScrollView) rootView, btnAdvancedToggle, btnBack,
          btnCancel, btnDone, btnLocalBin, btnOneClick, btnRecheck, btnRecheckNoFw, btnRetry,
          btnToggleLog, cardAdvanced, cardChangelog, cardDone, cardError, cardFwMeta, cardLog,
          cardNoFw, cardPrep, cardProgress, cardTitle, cardUpToDate, cardUpgrade, doneDetail,
          doneTitle, errorDetail, logBox, logText, noFwText, percentText, phaseText, prepCheck,
          prepConnect, prepDownload, progressBar, upToDateText);
    }
    // getResourceName returns the package:type/entry form, so a missing btnBack gives a message
    // ending in id/btnBack rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of building a binding with null fields keeps the @NonNull annotation
    // on every field true.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
