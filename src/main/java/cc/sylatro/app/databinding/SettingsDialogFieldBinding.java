package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * A view binding class for the layout settings_dialog_field.xml: one or two text fields.
 */
public final class SettingsDialogFieldBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputLayout field1;

  @NonNull
  public final TextInputLayout field2;

  @NonNull
  public final TextInputEditText input1;

  @NonNull
  public final TextInputEditText input2;

  private SettingsDialogFieldBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputLayout field1, @NonNull TextInputLayout field2,
      @NonNull TextInputEditText input1, @NonNull TextInputEditText input2) {
    this.rootView = rootView;
    this.field1 = field1;
    this.field2 = field2;
    this.input1 = input1;
    this.input2 = input2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsDialogFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsDialogFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_dialog_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsDialogFieldBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.field1;
      TextInputLayout field1 = ViewBindings.findChildViewById(rootView, id);
      if (field1 == null) {
        break missingId;
      }

      id = R.id.field2;
      TextInputLayout field2 = ViewBindings.findChildViewById(rootView, id);
      if (field2 == null) {
        break missingId;
      }

      id = R.id.input1;
      TextInputEditText input1 = ViewBindings.findChildViewById(rootView, id);
      if (input1 == null) {
        break missingId;
      }

      id = R.id.input2;
      TextInputEditText input2 = ViewBindings.findChildViewById(rootView, id);
      if (input2 == null) {
        break missingId;
      }

      return new SettingsDialogFieldBinding((LinearLayout) rootView, field1, field2, input1, input2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
