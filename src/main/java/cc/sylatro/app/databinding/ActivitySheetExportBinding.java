/*
 * Binds the activity_sheet_export layout, a LinearLayout root holding a count label, csv, jsonl
 * and export buttons and a format toggle group. inflate() creates the root and hands it to bind().
 * bind() resolves each required id and throws if any is absent, so callers get either a complete
 * binding or an exception.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

public final class ActivitySheetExportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView count;

  @NonNull
  public final MaterialButton csv;

  @NonNull
  public final MaterialButton export;

  /**
   * Bound as its own field alongside csv and jsonl; bind() does not check how these views are
   * nested.
   */
  @NonNull
  public final MaterialButtonToggleGroup format;

  @NonNull
  public final MaterialButton jsonl;

  private ActivitySheetExportBinding(@NonNull LinearLayout rootView, @NonNull TextView count,
      @NonNull MaterialButton csv, @NonNull MaterialButton export,
      @NonNull MaterialButtonToggleGroup format, @NonNull MaterialButton jsonl) {
    this.rootView = rootView;
    this.count = count;
    this.csv = csv;
    this.export = export;
    this.format = format;
    this.jsonl = jsonl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySheetExportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so the inflater returns the layout's own root rather than the
   * parent, which bind() needs; the root is added to the parent only when asked.
   */
  @NonNull
  public static ActivitySheetExportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_sheet_export, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySheetExportBinding bind(@NonNull View rootView) {
    int id;
    // Assigning to a typed local casts what findChildViewById returns, so a view found under the
    // id but of another class throws ClassCastException instead of breaking out.
    missingId: {
      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.csv;
      MaterialButton csv = ViewBindings.findChildViewById(rootView, id);
      if (csv == null) {
        break missingId;
      }

      id = R.id.export;
      MaterialButton export = ViewBindings.findChildViewById(rootView, id);
      if (export == null) {
        break missingId;
      }

      id = R.id.format;
      MaterialButtonToggleGroup format = ViewBindings.findChildViewById(rootView, id);
      if (format == null) {
        break missingId;
      }

      id = R.id.jsonl;
      MaterialButton jsonl = ViewBindings.findChildViewById(rootView, id);
      if (jsonl == null) {
        break missingId;
      }

      return new ActivitySheetExportBinding((LinearLayout) rootView, count, csv, export, format,
          jsonl);
    }
    // Reached only through a break. id still holds the failed lookup, and getResourceName turns it
    // into the full package:type/entry name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
