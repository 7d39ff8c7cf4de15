/*
 * Gives typed access to the views of the activity_sheet_entry layout, whose root is a
 * NestedScrollView. inflate() creates the root unattached and passes it to bind(), and bind() can
 * also wrap a view that was inflated elsewhere. bind() requires five child ids and throws on the
 * first one it cannot find, so any binding it returns has no null field.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.button.MaterialButton;

public final class ActivitySheetEntryBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton agent;

  @NonNull
  public final MaterialButton copy;

  @NonNull
  public final LinearLayout fields;

  @NonNull
  public final MaterialButton report;

  @NonNull
  public final TextView title;

  private ActivitySheetEntryBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton agent, @NonNull MaterialButton copy,
      @NonNull LinearLayout fields, @NonNull MaterialButton report, @NonNull TextView title) {
    this.rootView = rootView;
    this.agent = agent;
    this.copy = copy;
    this.fields = fields;
    this.report = report;
    this.title = title;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySheetEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to the inflater only so it can supply layout parameters, and attaching is done
   * by hand afterwards. Passing attachToParent true with a null parent fails at addView with a
   * NullPointerException.
   */
  @NonNull
  public static ActivitySheetEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_sheet_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySheetEntryBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, and the first absent id breaks out with id still set to it; if
    // copy and title were both missing, the message would name copy.
    missingId: {
      id = R.id.agent;
      MaterialButton agent = ViewBindings.findChildViewById(rootView, id);
      if (agent == null) {
        break missingId;
      }

      id = R.id.copy;
      MaterialButton copy = ViewBindings.findChildViewById(rootView, id);
      if (copy == null) {
        break missingId;
      }

      id = R.id.fields;
      LinearLayout fields = ViewBindings.findChildViewById(rootView, id);
      if (fields == null) {
        break missingId;
      }

      id = R.id.report;
      MaterialButton report = ViewBindings.findChildViewById(rootView, id);
      if (report == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast only after all five lookups pass, so a root of another type throws
      // ClassCastException instead of the missing-view message.
      return new ActivitySheetEntryBinding((NestedScrollView) rootView, agent, copy, fields,
          report, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
