/*
 * Wraps the tour_home_card layout, a MaterialCardView root containing a tour_open button and a
 * tour_text TextView. Both inflate overloads inflate the layout and pass the result to bind. bind
 * resolves the two children by id and throws if either is absent, so callers can use tourOpen and
 * tourText without null checks.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class TourHomeCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton tourOpen;

  @NonNull
  public final TextView tourText;

  private TourHomeCardBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton tourOpen, @NonNull TextView tourText) {
    this.rootView = rootView;
    this.tourOpen = tourOpen;
    this.tourText = tourText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static TourHomeCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TourHomeCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate never attaches during inflation. The root is added with addView only when
    // attachToParent is true, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.tour_home_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TourHomeCardBinding bind(@NonNull View rootView) {
    int id;
    // id is set just before each lookup, so on break it names the view that was not found.
    // tour_open is checked first; if both are absent, the message names tour_open.
    missingId: {
      id = R.id.tour_open;
      // findChildViewById searches beneath the root, not the root itself, and the generic result
      // throws ClassCastException if the found view is not a MaterialButton.
      MaterialButton tourOpen = ViewBindings.findChildViewById(rootView, id);
      if (tourOpen == null) {
        break missingId;
      }

      id = R.id.tour_text;
      TextView tourText = ViewBindings.findChildViewById(rootView, id);
      if (tourText == null) {
        break missingId;
      }

      // The root is cast to MaterialCardView and fails with ClassCastException if the layout's
      // root is another type.
      return new TourHomeCardBinding((MaterialCardView) rootView, tourOpen, tourText);
    }
    // getResourceName yields the readable package:id/name form of the missing id for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
