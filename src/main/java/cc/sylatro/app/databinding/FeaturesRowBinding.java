/*
 * Binds the features_row layout, a LinearLayout root that holds title and description TextViews, a
 * nested row LinearLayout, a MaterialSwitch named toggle and a readiness LinearLayout with its own
 * text and action button. inflate builds the view tree and calls bind. bind resolves the seven
 * children in a fixed order, from description through readiness, readinessAction, readinessText,
 * row and title to toggle. When a view is missing, it throws a NullPointerException naming the
 * first ID that has no match.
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
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * A view binding class for the layout features_row.xml.
 */
public final class FeaturesRowBinding implements ViewBinding {
  /**
   * The LinearLayout at the root of the layout; it is a separate view from the row field, which is
   * found by ID beneath it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView description;

  /**
   * A LinearLayout that holds readinessText and readinessAction.
   */
  @NonNull
  public final LinearLayout readiness;

  @NonNull
  public final MaterialButton readinessAction;

  @NonNull
  public final TextView readinessText;

  @NonNull
  public final LinearLayout row;

  @NonNull
  public final TextView title;

  /**
   * Looked up as a MaterialSwitch, so the layout must declare that widget under R.id.toggle for
   * the assignment to succeed.
   */
  @NonNull
  public final MaterialSwitch toggle;

  private FeaturesRowBinding(@NonNull LinearLayout rootView, @NonNull TextView description,
      @NonNull LinearLayout readiness, @NonNull MaterialButton readinessAction,
      @NonNull TextView readinessText, @NonNull LinearLayout row, @NonNull TextView title,
      @NonNull MaterialSwitch toggle) {
    this.rootView = rootView;
    this.description = description;
    this.readiness = readiness;
    this.readinessAction = readinessAction;
    this.readinessText = readinessText;
    this.row = row;
    this.title = title;
    this.toggle = toggle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeaturesRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeaturesRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached lets parent provide layout params while leaving the decision to attach
    // to the addView call below.
    View root = inflater.inflate(R.layout.features_row, parent, false);
    if (attachToParent) {
      // Executed only when attachToParent is true, which then requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeaturesRowBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so a break leaves the failing ID there; for example,
    // with both readinessText and toggle absent, readinessText is reported because it comes
    // earlier.
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.readiness;
      LinearLayout readiness = ViewBindings.findChildViewById(rootView, id);
      if (readiness == null) {
        break missingId;
      }

      id = R.id.readinessAction;
      MaterialButton readinessAction = ViewBindings.findChildViewById(rootView, id);
      if (readinessAction == null) {
        break missingId;
      }

      id = R.id.readinessText;
      TextView readinessText = ViewBindings.findChildViewById(rootView, id);
      if (readinessText == null) {
        break missingId;
      }

      id = R.id.row;
      // findChildViewById searches only below the root, so this nested row is a separate view from
      // rootView.
      LinearLayout row = ViewBindings.findChildViewById(rootView, id);
      if (row == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toggle;
      MaterialSwitch toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, which throws ClassCastException if the layout's root is
      // of another type.
      return new FeaturesRowBinding((LinearLayout) rootView, description, readiness,
          readinessAction, readinessText, row, title, toggle);
    }
    // getResourceName gives the readable name of the missing ID for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
