/*
 * Wraps the tour_row_said layout, a FrameLayout root holding a bubble MaterialCardView and two
 * TextViews named text and who. Both inflate overloads produce the view tree and pass it to bind.
 * bind looks up the three children in a fixed order and throws on the first one missing, so each
 * field of a returned binding is non-null.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.card.MaterialCardView;

public final class TourRowSaidBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialCardView bubble;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView who;

  private TourRowSaidBinding(@NonNull FrameLayout rootView, @NonNull MaterialCardView bubble,
      @NonNull TextView text, @NonNull TextView who) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.text = text;
    this.who = who;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TourRowSaidBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TourRowSaidBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated with parent's layout params but not attached; addView runs only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.tour_row_said, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TourRowSaidBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run bubble, text, who, each preceded by setting id. If text and who are both absent,
    // the break happens at text, and the message names text.
    missingId: {
      id = R.id.bubble;
      MaterialCardView bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.text;
      // findChildViewById searches each child's whole subtree, so text and who are found even if
      // they sit inside bubble rather than directly under the root.
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.who;
      TextView who = ViewBindings.findChildViewById(rootView, id);
      if (who == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new TourRowSaidBinding((FrameLayout) rootView, bubble, text, who);
    }
    // The message names the first id that was not found, in package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
