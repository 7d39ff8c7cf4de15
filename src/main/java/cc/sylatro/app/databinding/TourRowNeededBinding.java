/*
 * Wraps the tour_row_needed layout, a LinearLayout root holding a fix MaterialButton, an icon
 * ImageView and a text TextView. inflate builds the tree and passes it to bind. bind finds the
 * three children by id, in a fixed order, and throws at the first absent one, so callers get a
 * binding only when all three views exist.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.button.MaterialButton;

public final class TourRowNeededBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton fix;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView text;

  private TourRowNeededBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton fix,
      @NonNull ImageView icon, @NonNull TextView text) {
    this.rootView = rootView;
    this.fix = fix;
    this.icon = icon;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TourRowNeededBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TourRowNeededBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true means addView is called on parent, so parent must then be non-null. With
    // a null parent, the root's layout_ attributes are not applied.
    View root = inflater.inflate(R.layout.tour_row_needed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TourRowNeededBinding bind(@NonNull View rootView) {
    int id;
    // Order is fix, icon, text, and id is reassigned before each lookup. If icon and text are both
    // missing, the break happens at icon, so the message names only icon.
    missingId: {
      id = R.id.fix;
      // Each lookup searches below the root, and a view with the right id but another class throws
      // ClassCastException on assignment.
      MaterialButton fix = ViewBindings.findChildViewById(rootView, id);
      if (fix == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // All three children were found. The cast to LinearLayout throws ClassCastException if the
      // layout's root is another type.
      return new TourRowNeededBinding((LinearLayout) rootView, fix, icon, text);
    }
    // getResourceName converts the id left by the break into its full package:id/name form for the
    // error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
