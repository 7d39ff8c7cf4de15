/*
 * Wraps the settings_switch_row layout, a LinearLayout root holding a title, a MaterialSwitch
 * toggle and a value TextView. inflate builds the tree and passes it to bind. bind finds each
 * child by id in a fixed order and stops at the first one absent, so every field of a returned
 * binding is non-null.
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

import com.google.android.material.materialswitch.MaterialSwitch;

public final class SettingsSwitchRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView title;

  @NonNull
  public final MaterialSwitch toggle;

  @NonNull
  public final TextView value;

  private SettingsSwitchRowBinding(@NonNull LinearLayout rootView, @NonNull TextView title,
      @NonNull MaterialSwitch toggle, @NonNull TextView value) {
    this.rootView = rootView;
    this.title = title;
    this.toggle = toggle;
    this.value = value;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsSwitchRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsSwitchRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root gets layout params from parent but is attached only afterwards, by addView, when
    // attachToParent is true. That path needs a non-null parent.
    View root = inflater.inflate(R.layout.settings_switch_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsSwitchRowBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run as title, toggle, value, and id tracks the current one. If both toggle and value
    // were absent, the break happens at toggle, and only toggle is named in the error.
    missingId: {
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toggle;
      // The lookup is generic, so a view with this id that is not a MaterialSwitch throws
      // ClassCastException on assignment rather than yielding null.
      MaterialSwitch toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      return new SettingsSwitchRowBinding((LinearLayout) rootView, title, toggle, value);
    }
    // The message carries the resource name of whichever id caused the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
