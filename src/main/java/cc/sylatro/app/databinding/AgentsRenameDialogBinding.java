/*
 * Binds the agents_rename_dialog layout, a FrameLayout that holds a TextInputEditText and a
 * TextInputLayout. inflate builds the view tree and hands it to bind, which finds both views by
 * ID. bind checks input before layout and throws a NullPointerException naming the first one it
 * cannot find.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * A view binding class for the layout agents_rename_dialog.xml.
 */
public final class AgentsRenameDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextInputEditText input;

  /**
   * Holds the view found under R.id.layout; the field name differs from that ID while the
   * constructor parameter keeps the name layout.
   */
  @NonNull
  public final TextInputLayout layout_2;

  private AgentsRenameDialogBinding(@NonNull FrameLayout rootView,
      @NonNull TextInputEditText input, @NonNull TextInputLayout layout) {
    this.rootView = rootView;
    this.input = input;
    this.layout_2 = layout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AgentsRenameDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AgentsRenameDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; the root is attached below only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.agents_rename_dialog, parent, false);
    if (attachToParent) {
      // Reached only with attachToParent true, which then needs a non-null parent or throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AgentsRenameDialogBinding bind(@NonNull View rootView) {
    int id;
    // Because id is assigned before each lookup, a break out of this block leaves id as the first
    // missing view's ID.
    missingId: {
      id = R.id.input;
      TextInputEditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.layout;
      TextInputLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, which throws ClassCastException if the layout's root is
      // some other view type.
      return new AgentsRenameDialogBinding((FrameLayout) rootView, input, layout);
    }
    // getResourceName turns the integer ID into a readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
