/*
 * Binds the feedback_history_row layout, a LinearLayout holding two plain Views with IDs dot and
 * line and three TextViews with IDs note, status and who. inflate builds the view tree and passes
 * it to bind. bind resolves the children in the order dot, line, note, status, who, and throws a
 * NullPointerException naming the first ID it cannot find.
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

/**
 * A view binding class for the layout feedback_history_row.xml.
 */
public final class FeedbackHistoryRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * dot and line are plain Views, so any widget type declared under those IDs satisfies the
   * lookup.
   */
  @NonNull
  public final View dot;

  @NonNull
  public final View line;

  @NonNull
  public final TextView note;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView who;

  private FeedbackHistoryRowBinding(@NonNull LinearLayout rootView, @NonNull View dot,
      @NonNull View line, @NonNull TextView note, @NonNull TextView status, @NonNull TextView who) {
    this.rootView = rootView;
    this.dot = dot;
    this.line = line;
    this.note = note;
    this.status = status;
    this.who = who;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedbackHistoryRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedbackHistoryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so it gets layout params from parent; attaching is done
    // below only when attachToParent is true.
    View root = inflater.inflate(R.layout.feedback_history_row, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, or this call throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedbackHistoryRowBinding bind(@NonNull View rootView) {
    int id;
    // Because id is set before each lookup, a break leaves id holding the missing view's ID; if
    // who alone is absent, the message names R.id.who.
    missingId: {
      id = R.id.dot;
      View dot = ViewBindings.findChildViewById(rootView, id);
      if (dot == null) {
        break missingId;
      }

      id = R.id.line;
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      id = R.id.note;
      TextView note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.who;
      TextView who = ViewBindings.findChildViewById(rootView, id);
      if (who == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException if the layout's root is another
      // type.
      return new FeedbackHistoryRowBinding((LinearLayout) rootView, dot, line, note, status, who);
    }
    // The failed numeric ID is resolved to its resource name so the exception message identifies
    // the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
