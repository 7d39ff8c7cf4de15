/*
 * Gives typed access to the children of the feedback_report_row layout: a LinearLayout root
 * holding three text views and one image view. Both inflate overloads create the layout and pass
 * its root to bind. bind finds each required child by id and returns a binding only when all four
 * exist; otherwise it throws. The binding keeps no other state, so one instance belongs to one
 * inflated row.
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
 * ViewBinding for R.layout.feedback_report_row
 */
@SuppressWarnings("unused")
public final class FeedbackReportRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView firstLine;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView status;

  private FeedbackReportRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView firstLine, @NonNull ImageView icon, @NonNull TextView meta,
      @NonNull TextView status) {
    this.rootView = rootView;
    this.firstLine = firstLine;
    this.icon = icon;
    this.meta = meta;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedbackReportRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedbackReportRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params, and attaching is always deferred to the
    // check below. So attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.feedback_report_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedbackReportRowBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before looking the view up, so a break leaves id on the first missing view
    // in check order. For example, with icon and meta both absent, the message names icon.
    missingId: {
      id = R.id.first_line;
      TextView firstLine = ViewBindings.findChildViewById(rootView, id);
      if (firstLine == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new FeedbackReportRowBinding((LinearLayout) rootView, firstLine, icon, meta, status);
    }
    // This is the resource name, not the field name, e.g. "Missing required view with ID:
    // cc.sylatro.app:id/first_line".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
