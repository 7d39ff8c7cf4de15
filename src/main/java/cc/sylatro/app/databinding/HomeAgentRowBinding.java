/*
 * Holds typed references into one row layout: an AgentAvatarView, a plain View named dot, and two
 * text views, endpoint and name, under a LinearLayout root. The short inflate overload inflates
 * with no parent; the longer one lets a parent supply layout parameters and can also attach the
 * view. Both pass the tree to bind, which resolves the four children in a fixed order and throws
 * on the first that is absent, so an instance never has a null field.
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

public final class HomeAgentRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AgentAvatarView avatar;

  /**
   * Typed only as View, so callers get no widget-specific methods through this field.
   */
  @NonNull
  public final View dot;

  @NonNull
  public final TextView endpoint;

  @NonNull
  public final TextView name;

  private HomeAgentRowBinding(@NonNull LinearLayout rootView, @NonNull AgentAvatarView avatar,
      @NonNull View dot, @NonNull TextView endpoint, @NonNull TextView name) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.dot = dot;
    this.endpoint = endpoint;
    this.name = name;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeAgentRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeAgentRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.home_agent_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeAgentRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Order matters only for the error. With dot and name both missing, the exception names dot,
    // since the block is left at the first null.
    missingId: {
      id = R.id.avatar;
      AgentAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.dot;
      View dot = ViewBindings.findChildViewById(rootView, id);
      if (dot == null) {
        break missingId;
      }

      id = R.id.endpoint;
      TextView endpoint = ViewBindings.findChildViewById(rootView, id);
      if (endpoint == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      return new HomeAgentRowBinding((LinearLayout) rootView, avatar, dot, endpoint, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
