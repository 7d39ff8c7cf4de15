/*
 * Binds the views of the fragment_pair_code layout into typed fields: a button, an inner layout,
 * four text views, a progress indicator and a toolbar. inflate builds the tree from that layout
 * and passes its root to bind, which looks up each id in a fixed order. The first missing view
 * ends the lookups with a NullPointerException naming it, so a returned binding has every field
 * set. root and getRoot refer to the same LinearLayout.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class FragmentPairCodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton action;

  @NonNull
  public final LinearLayout active;

  @NonNull
  public final TextView code;

  @NonNull
  public final LinearProgressIndicator countdown;

  @NonNull
  public final TextView expires;

  /**
   * Set from the same cast of bind's argument as rootView, so it is the object getRoot returns.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView state;

  @NonNull
  public final TextView stateDetail;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so instances come only from bind, after every lookup has passed.
   */
  private FragmentPairCodeBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton action,
      @NonNull LinearLayout active, @NonNull TextView code,
      @NonNull LinearProgressIndicator countdown, @NonNull TextView expires,
      @NonNull LinearLayout root, @NonNull TextView state, @NonNull TextView stateDetail,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.action = action;
    this.active = active;
    this.code = code;
    this.countdown = countdown;
    this.expires = expires;
    this.root = root;
    this.state = state;
    this.stateDetail = stateDetail;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPairCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, because addView is called on it.
   */
  @NonNull
  public static FragmentPairCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params here. Attaching happens in the explicit
    // addView below, so bind always receives the layout root.
    View root = inflater.inflate(R.layout.fragment_pair_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPairCodeBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.action;
      MaterialButton action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.active;
      LinearLayout active = ViewBindings.findChildViewById(rootView, id);
      if (active == null) {
        break missingId;
      }

      id = R.id.code;
      TextView code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.countdown;
      LinearProgressIndicator countdown = ViewBindings.findChildViewById(rootView, id);
      if (countdown == null) {
        break missingId;
      }

      id = R.id.expires;
      TextView expires = ViewBindings.findChildViewById(rootView, id);
      if (expires == null) {
        break missingId;
      }

      // root is taken from rootView, not looked up, so it needs no check and leaves id unchanged;
      // a root of another class throws ClassCastException at this cast.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.state_detail;
      TextView stateDetail = ViewBindings.findChildViewById(rootView, id);
      if (stateDetail == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // All eight lookups have passed here.
      return new FragmentPairCodeBinding((LinearLayout) rootView, action, active, code, countdown,
          expires, root, state, stateDetail, toolbar);
    }
    // Only a break leads here, so id holds the failed lookup. A missing countdown, for example, is
    // reported as "cc.sylatro.app:id/countdown".
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by the resource name, thrown as a
    // NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
