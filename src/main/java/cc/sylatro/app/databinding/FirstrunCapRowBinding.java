/*
 * Gives typed access to the firstrun_cap_row layout: a LinearLayout root with an icon and two text
 * views. Inflation passes the root to bind, which checks capBody, capTitle and icon in that order.
 * It returns a binding only when all three exist; otherwise it throws a NullPointerException that
 * names the first id not found.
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

/**
 * ViewBinding for R.layout.firstrun_cap_row
 */
@SuppressWarnings("unused")
public final class FirstrunCapRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView capBody;

  @NonNull
  public final TextView capTitle;

  @NonNull
  public final ImageView icon;

  private FirstrunCapRowBinding(@NonNull LinearLayout rootView, @NonNull TextView capBody,
      @NonNull TextView capTitle, @NonNull ImageView icon) {
    this.rootView = rootView;
    this.capBody = capBody;
    this.capTitle = capTitle;
    this.icon = icon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FirstrunCapRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FirstrunCapRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the call returns the row itself. The parent only
    // supplies layout params, and attaching happens in the check below.
    View root = inflater.inflate(R.layout.firstrun_cap_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FirstrunCapRowBinding bind(@NonNull View rootView) {
    int id;
    // These ids are camelCase, so the reported resource name matches the field, e.g.
    // "cc.sylatro.app:id/capBody".
    missingId: {
      id = R.id.capBody;
      TextView capBody = ViewBindings.findChildViewById(rootView, id);
      if (capBody == null) {
        break missingId;
      }

      id = R.id.capTitle;
      TextView capTitle = ViewBindings.findChildViewById(rootView, id);
      if (capTitle == null) {
        break missingId;
      }

      // The id icon is also used by feedback_report_row. The lookup is scoped to this rootView, so
      // the other layout's view is never matched.
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      return new FirstrunCapRowBinding((LinearLayout) rootView, capBody, capTitle, icon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
