/*
 * Binds a link control: a LinearLayout root holding a MaterialButton named button and a TextView
 * named shownAs. Both inflate overloads inflate the same layout and finish in bind. bind looks up
 * button and then shownAs, returning a binding only when both are found.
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

import com.google.android.material.button.MaterialButton;

public final class InteractionsControlLinkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton button;

  /**
   * The field name is camel case while its resource id is shown_as, as the lookup in bind shows.
   */
  @NonNull
  public final TextView shownAs;

  private InteractionsControlLinkBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton button, @NonNull TextView shownAs) {
    this.rootView = rootView;
    this.button = button;
    this.shownAs = shownAs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InteractionsControlLinkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InteractionsControlLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.interactions_control_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InteractionsControlLinkBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The first null lookup breaks out with id left on that view; the throw after the block is
    // reached only this way.
    missingId: {
      id = R.id.button;
      MaterialButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.shown_as;
      TextView shownAs = ViewBindings.findChildViewById(rootView, id);
      if (shownAs == null) {
        break missingId;
      }

      // The root is cast without a check, so a different root type throws ClassCastException
      // instead of the missing-view error.
      return new InteractionsControlLinkBinding((LinearLayout) rootView, button, shownAs);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
