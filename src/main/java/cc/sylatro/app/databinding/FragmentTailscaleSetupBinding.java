/*
 * Wraps an inflated layout in an object that holds direct, typed references to its root
 * LinearLayout and ten named child views: a toolbar, a scroll view, a steps container, three text
 * views and four buttons. Callers either inflate the layout through one of the two inflate
 * overloads, which both end in bind, or pass an existing view tree straight to bind. bind resolves
 * each child by resource id once. It either returns a complete binding or throws, so code holding
 * an instance can use every field without null checks.
 */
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

public final class FragmentTailscaleSetupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView computerText;

  @NonNull
  public final MaterialButton copyPrompt;

  @NonNull
  public final TextView intro;

  @NonNull
  public final MaterialButton openRelay;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final MaterialButton shareLink;

  @NonNull
  public final MaterialButton sharePrompt;

  @NonNull
  public final TextView state;

  @NonNull
  public final LinearLayout steps;

  @NonNull
  public final MaterialToolbar toolbar;

  private FragmentTailscaleSetupBinding(@NonNull LinearLayout rootView,
      @NonNull TextView computerText, @NonNull MaterialButton copyPrompt,
      @NonNull TextView intro, @NonNull MaterialButton openRelay,
      @NonNull NestedScrollView scroll, @NonNull MaterialButton shareLink,
      @NonNull MaterialButton sharePrompt, @NonNull TextView state,
      @NonNull LinearLayout steps, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.computerText = computerText;
    this.copyPrompt = copyPrompt;
    this.intro = intro;
    this.openRelay = openRelay;
    this.scroll = scroll;
    this.shareLink = shareLink;
    this.sharePrompt = sharePrompt;
    this.state = state;
    this.steps = steps;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTailscaleSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTailscaleSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater take layout parameters from it, while false keeps the
    // inflater from attaching the view. Attaching, if asked for, happens on the next line and
    // before bind walks the tree.
    View root = inflater.inflate(R.layout.fragment_tailscale_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTailscaleSetupBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Each lookup breaks out of this labeled block at its first null, which leaves id set to the
    // missing view. Views are checked in the fixed order below, so if intro and toolbar were both
    // absent the message would name intro.
    missingId: {
      id = R.id.computer_text;
      TextView computerText = ViewBindings.findChildViewById(rootView, id);
      if (computerText == null) {
        break missingId;
      }

      id = R.id.copy_prompt;
      MaterialButton copyPrompt = ViewBindings.findChildViewById(rootView, id);
      if (copyPrompt == null) {
        break missingId;
      }

      id = R.id.intro;
      TextView intro = ViewBindings.findChildViewById(rootView, id);
      if (intro == null) {
        break missingId;
      }

      id = R.id.open_relay;
      MaterialButton openRelay = ViewBindings.findChildViewById(rootView, id);
      if (openRelay == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.share_link;
      MaterialButton shareLink = ViewBindings.findChildViewById(rootView, id);
      if (shareLink == null) {
        break missingId;
      }

      id = R.id.share_prompt;
      MaterialButton sharePrompt = ViewBindings.findChildViewById(rootView, id);
      if (sharePrompt == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      id = R.id.steps;
      LinearLayout steps = ViewBindings.findChildViewById(rootView, id);
      if (steps == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded. The cast throws ClassCastException if the
      // given root is not a LinearLayout.
      return new FragmentTailscaleSetupBinding((LinearLayout) rootView, computerText, copyPrompt,
          intro, openRelay, scroll, shareLink, sharePrompt, state, steps, toolbar);
    }
    // Turns the recorded id into its resource name for the message; this runs only after a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
