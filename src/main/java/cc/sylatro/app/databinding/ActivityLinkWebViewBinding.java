package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Binds activity_link_web_view. Sixteen children are looked up and all must exist. The root field
 * is the LinearLayout root itself, the same object getRoot() returns.
 */
public final class ActivityLinkWebViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView code;

  @NonNull
  public final TextView codeNote;

  @NonNull
  public final MaterialCardView codePanel;

  @NonNull
  public final MaterialButton copy;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final MaterialButton manualSetup;

  @NonNull
  public final MaterialButton newCode;

  @NonNull
  public final MaterialButton openPortal;

  @NonNull
  public final TextView privacyDetails;

  @NonNull
  public final MaterialButton privacyToggle;

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final MaterialButton share;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView steps;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialButton turnOff;

  private ActivityLinkWebViewBinding(@NonNull LinearLayout rootView, @NonNull TextView code,
      @NonNull TextView codeNote, @NonNull MaterialCardView codePanel,
      @NonNull MaterialButton copy, @NonNull TextView deviceName,
      @NonNull MaterialButton manualSetup, @NonNull MaterialButton newCode,
      @NonNull MaterialButton openPortal, @NonNull TextView privacyDetails,
      @NonNull MaterialButton privacyToggle, @NonNull LinearLayout root,
      @NonNull NestedScrollView scroll, @NonNull MaterialButton share, @NonNull TextView status,
      @NonNull TextView steps, @NonNull MaterialToolbar toolbar,
      @NonNull MaterialButton turnOff) {
    this.rootView = rootView;
    this.code = code;
    this.codeNote = codeNote;
    this.codePanel = codePanel;
    this.copy = copy;
    this.deviceName = deviceName;
    this.manualSetup = manualSetup;
    this.newCode = newCode;
    this.openPortal = openPortal;
    this.privacyDetails = privacyDetails;
    this.privacyToggle = privacyToggle;
    this.root = root;
    this.scroll = scroll;
    this.share = share;
    this.status = status;
    this.steps = steps;
    this.toolbar = toolbar;
    this.turnOff = turnOff;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLinkWebViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLinkWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters to the inflater; attaching is done by addView,
    // which throws if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.activity_link_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLinkWebViewBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and stop at the first miss. id then holds that view's id for the
    // error message, so a layout missing several views reports only the first of them.
    missingId: {
      id = R.id.code;
      TextView code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.codeNote;
      TextView codeNote = ViewBindings.findChildViewById(rootView, id);
      if (codeNote == null) {
        break missingId;
      }

      id = R.id.codePanel;
      MaterialCardView codePanel = ViewBindings.findChildViewById(rootView, id);
      if (codePanel == null) {
        break missingId;
      }

      id = R.id.copy;
      MaterialButton copy = ViewBindings.findChildViewById(rootView, id);
      if (copy == null) {
        break missingId;
      }

      id = R.id.deviceName;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.manualSetup;
      MaterialButton manualSetup = ViewBindings.findChildViewById(rootView, id);
      if (manualSetup == null) {
        break missingId;
      }

      id = R.id.newCode;
      MaterialButton newCode = ViewBindings.findChildViewById(rootView, id);
      if (newCode == null) {
        break missingId;
      }

      id = R.id.openPortal;
      MaterialButton openPortal = ViewBindings.findChildViewById(rootView, id);
      if (openPortal == null) {
        break missingId;
      }

      id = R.id.privacyDetails;
      TextView privacyDetails = ViewBindings.findChildViewById(rootView, id);
      if (privacyDetails == null) {
        break missingId;
      }

      id = R.id.privacyToggle;
      MaterialButton privacyToggle = ViewBindings.findChildViewById(rootView, id);
      if (privacyToggle == null) {
        break missingId;
      }

      // root names the root view itself, so it is cast rather than searched for among the
      // children. A root of another type fails here with ClassCastException before any later
      // lookup runs.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.share;
      MaterialButton share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.steps;
      TextView steps = ViewBindings.findChildViewById(rootView, id);
      if (steps == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.turnOff;
      MaterialButton turnOff = ViewBindings.findChildViewById(rootView, id);
      if (turnOff == null) {
        break missingId;
      }

      // rootView is passed twice: once as the private root returned by getRoot() and once as the
      // public root field.
      return new ActivityLinkWebViewBinding((LinearLayout) rootView, code, codeNote, codePanel,
          copy, deviceName, manualSetup, newCode, openPortal, privacyDetails, privacyToggle, root,
          scroll, share, status, steps, toolbar, turnOff);
    }
    // getResourceName gives the id's full package:type/name form for the message, which is easier
    // to trace than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
