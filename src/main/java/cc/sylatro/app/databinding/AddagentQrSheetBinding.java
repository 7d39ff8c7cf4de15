/*
 * Binds the addagent_qr_sheet layout, whose LinearLayout root holds a single ImageView with ID qr.
 * inflate builds the tree and hands it to bind, which throws a NullPointerException naming the qr
 * ID if that view is absent.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

/**
 * A view binding class for the layout addagent_qr_sheet.xml.
 */
public final class AddagentQrSheetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView qr;

  private AddagentQrSheetBinding(@NonNull LinearLayout rootView, @NonNull ImageView qr) {
    this.rootView = rootView;
    this.qr = qr;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddagentQrSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddagentQrSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached so that it takes layout params from parent, and it is added
    // only when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.addagent_qr_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddagentQrSheetBinding bind(@NonNull View rootView) {
    int id;
    // On a failed lookup, the break leaves id set to R.id.qr so the code below can name it.
    missingId: {
      id = R.id.qr;
      ImageView qr = ViewBindings.findChildViewById(rootView, id);
      if (qr == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new AddagentQrSheetBinding((LinearLayout) rootView, qr);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
