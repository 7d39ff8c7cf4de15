/*
 * Binds the addagent_check_row layout, whose root LinearLayout is also exposed as the row field.
 * The root holds label and reason text, an icon, a spinner, a fix button and a texts container.
 * inflate() is the entry point when building rows under a parent, and bind() can wrap a row view
 * that already exists. Every id is required, and a missing one stops bind() with an exception that
 * names it.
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
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class AddagentCheckRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton fix;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView reason;

  /**
   * The same object as rootView; both come from the cast in bind().
   */
  @NonNull
  public final LinearLayout row;

  @NonNull
  public final CircularProgressIndicator spinner;

  @NonNull
  public final LinearLayout texts;

  private AddagentCheckRowBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton fix,
      @NonNull ImageView icon, @NonNull TextView label, @NonNull TextView reason,
      @NonNull LinearLayout row, @NonNull CircularProgressIndicator spinner,
      @NonNull LinearLayout texts) {
    this.rootView = rootView;
    this.fix = fix;
    this.icon = icon;
    this.label = label;
    this.reason = reason;
    this.row = row;
    this.spinner = spinner;
    this.texts = texts;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddagentCheckRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When rows go into a container, passing it as parent lets its layout parameters apply, and
   * attachToParent true adds the row straight away. The binding still wraps the row, not the
   * container.
   */
  @NonNull
  public static AddagentCheckRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.addagent_check_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddagentCheckRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fix;
      MaterialButton fix = ViewBindings.findChildViewById(rootView, id);
      if (fix == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.reason;
      TextView reason = ViewBindings.findChildViewById(rootView, id);
      if (reason == null) {
        break missingId;
      }

      // Cast after reason and before spinner, so a non-LinearLayout root fails only once fix,
      // icon, label and reason are found.
      LinearLayout row = (LinearLayout) rootView;

      id = R.id.spinner;
      CircularProgressIndicator spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.texts;
      LinearLayout texts = ViewBindings.findChildViewById(rootView, id);
      if (texts == null) {
        break missingId;
      }

      // row is passed twice, as rootView and as the row field.
      return new AddagentCheckRowBinding(row, fix, icon, label, reason, row, spinner, texts);
    }
    // For example, a row without a spinner breaks out with id equal to R.id.spinner, and the
    // message gives that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
