/*
 * Binds the agents_row layout, a MaterialCardView that holds an AgentAvatarView, several
 * TextViews, a plain View with ID dot, a LinearLayout and a pause button. inflate builds the view
 * tree and calls bind. bind looks up the children in a fixed order, from avatar through to pause,
 * and stops at the first one it cannot find. It then throws a NullPointerException naming that ID,
 * so when several views are missing only the earliest in this order is reported.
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
import cc.sylatro.app.ui.common.AgentAvatarView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * A view binding class for the layout agents_row.xml.
 */
public final class AgentsRowBinding implements ViewBinding {
  /**
   * The card at the root of the layout, returned by getRoot and cast from the bound view.
   */
  private final MaterialCardView rootView;

  /**
   * Found by ID as an AgentAvatarView, so the layout must declare that custom view under
   * R.id.avatar or the assignment fails at runtime.
   */
  public final AgentAvatarView avatar;

  public final TextView connection;

  public final TextView developer;

  /**
   * Held as a plain View, so no particular widget type is required for R.id.dot.
   */
  public final View dot;

  public final LinearLayout info;

  public final TextView line2;

  public final TextView name;

  public final MaterialButton pause;

  private AgentsRowBinding(@NonNull MaterialCardView rootView, @NonNull AgentAvatarView avatar,
      @NonNull TextView connection, @NonNull TextView developer, @NonNull View dot,
      @NonNull LinearLayout info, @NonNull TextView line2, @NonNull TextView name,
      @NonNull MaterialButton pause) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.connection = connection;
    this.developer = developer;
    this.dot = dot;
    this.info = info;
    this.line2 = line2;
    this.name = name;
    this.pause = pause;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static AgentsRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AgentsRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false gives the root layout params from parent without adding
    // it yet; the addView below attaches it on request.
    View root = inflater.inflate(R.layout.agents_row, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AgentsRowBinding bind(@NonNull View rootView) {
    int id;
    // Each step writes its ID to id before searching, so a break leaves id pointing at the view
    // that could not be found.
    missingId: {
      id = R.id.avatar;
      AgentAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.connection;
      TextView connection = ViewBindings.findChildViewById(rootView, id);
      if (connection == null) {
        break missingId;
      }

      id = R.id.developer;
      TextView developer = ViewBindings.findChildViewById(rootView, id);
      if (developer == null) {
        break missingId;
      }

      id = R.id.dot;
      View dot = ViewBindings.findChildViewById(rootView, id);
      if (dot == null) {
        break missingId;
      }

      id = R.id.info;
      LinearLayout info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.line2;
      TextView line2 = ViewBindings.findChildViewById(rootView, id);
      if (line2 == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.pause;
      MaterialButton pause = ViewBindings.findChildViewById(rootView, id);
      if (pause == null) {
        break missingId;
      }

      // Casting the root to MaterialCardView throws ClassCastException if the layout's root is of
      // another type.
      return new AgentsRowBinding((MaterialCardView) rootView, avatar, connection, developer, dot,
          info, line2, name, pause);
    }
    // The resource name of the failed ID becomes the exception message; for example, a missing
    // pause view is reported by the name of R.id.pause.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
