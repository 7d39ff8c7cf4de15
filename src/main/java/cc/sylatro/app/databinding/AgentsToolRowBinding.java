/*
 * Binds the agents_tool_row layout, a LinearLayout that holds detail, name and state TextViews, a
 * logo ImageView and a plain View with ID dot. inflate builds the view tree and passes it to bind.
 * bind resolves the children in the order detail, dot, logo, name, state, and throws a
 * NullPointerException naming the first ID it fails to find. The root must be a LinearLayout for
 * the final cast to succeed.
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
 * A view binding class for the layout agents_tool_row.xml.
 */
public final class AgentsToolRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView detail;

  /**
   * A plain View, so any widget type declared under R.id.dot satisfies the lookup.
   */
  @NonNull
  public final View dot;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView state;

  private AgentsToolRowBinding(@NonNull LinearLayout rootView, @NonNull TextView detail,
      @NonNull View dot, @NonNull ImageView logo, @NonNull TextView name,
      @NonNull TextView state) {
    this.rootView = rootView;
    this.detail = detail;
    this.dot = dot;
    this.logo = logo;
    this.name = name;
    this.state = state;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AgentsToolRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AgentsToolRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so parent only supplies its layout params; attaching happens
    // below if requested.
    View root = inflater.inflate(R.layout.agents_tool_row, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, and then a null parent throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AgentsToolRowBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup so that after a break it still holds the missing view's ID;
    // for example, if both logo and state are absent, logo is reported because it is checked
    // first.
    missingId: {
      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.dot;
      View dot = ViewBindings.findChildViewById(rootView, id);
      if (dot == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException if the layout's root has another type.
      return new AgentsToolRowBinding((LinearLayout) rootView, detail, dot, logo, name, state);
    }
    // The numeric ID is resolved to its resource name so the exception says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
