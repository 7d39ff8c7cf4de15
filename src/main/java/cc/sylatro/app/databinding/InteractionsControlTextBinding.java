/*
 * Binds a text-entry control: a LinearLayout root holding a TextInputLayout, a TextInputEditText
 * and a send button. The inflate overloads inflate without attaching, add the view to the parent
 * when asked, and then call bind, which looks up field, fieldLayout and send in that order. bind
 * returns a binding only when all three exist. Otherwise it throws a NullPointerException naming
 * the first absent id, so holders of an instance may use every field without null checks.
 */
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class InteractionsControlTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText field;

  /**
   * Found by its own id, field_layout, separately from field; the binding does not derive one from
   * the other.
   */
  @NonNull
  public final TextInputLayout fieldLayout;

  @NonNull
  public final MaterialButton send;

  private InteractionsControlTextBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText field, @NonNull TextInputLayout fieldLayout,
      @NonNull MaterialButton send) {
    this.rootView = rootView;
    this.field = field;
    this.fieldLayout = fieldLayout;
    this.send = send;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InteractionsControlTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InteractionsControlTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.interactions_control_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InteractionsControlTextBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups run field, fieldLayout, send in that order. If field_layout and send were both
    // missing, the message would name field_layout.
    missingId: {
      id = R.id.field;
      TextInputEditText field = ViewBindings.findChildViewById(rootView, id);
      if (field == null) {
        break missingId;
      }

      id = R.id.field_layout;
      TextInputLayout fieldLayout = ViewBindings.findChildViewById(rootView, id);
      if (fieldLayout == null) {
        break missingId;
      }

      id = R.id.send;
      MaterialButton send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      return new InteractionsControlTextBinding((LinearLayout) rootView, field, fieldLayout, send);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
