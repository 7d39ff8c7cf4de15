/*
 * Binds the addagent_text_sheet layout, a NestedScrollView whose body and title TextViews are
 * found by ID. inflate builds the tree and calls bind. bind checks body first and then title, so
 * when both are missing the exception names body.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

/**
 * A view binding class for the layout addagent_text_sheet.xml.
 */
public final class AddagentTextSheetBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView body;

  @NonNull
  public final TextView title;

  private AddagentTextSheetBinding(@NonNull NestedScrollView rootView, @NonNull TextView body,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.body = body;
    this.title = title;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AddagentTextSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddagentTextSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the root detached while the parent still provides its layout params; the
    // explicit addView below then attaches it only when the caller asks.
    View root = inflater.inflate(R.layout.addagent_text_sheet, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddagentTextSheetBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves id holding the ID that failed, which is then
    // reported.
    missingId: {
      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a NestedScrollView, or this cast throws ClassCastException.
      return new AddagentTextSheetBinding((NestedScrollView) rootView, body, title);
    }
    // The numeric ID is turned into its resource name so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
