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

/**
 * Holds item_agent_app: one agent app (a watch) with its title, today's line, its details and a
 * stop button.
 */
public final class ItemAgentAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView agentAppMeta;

  @NonNull
  public final MaterialButton agentAppStop;

  @NonNull
  public final TextView agentAppTitle;

  @NonNull
  public final TextView agentAppToday;

  private ItemAgentAppBinding(@NonNull LinearLayout rootView, @NonNull TextView agentAppMeta,
      @NonNull MaterialButton agentAppStop, @NonNull TextView agentAppTitle,
      @NonNull TextView agentAppToday) {
    this.rootView = rootView;
    this.agentAppMeta = agentAppMeta;
    this.agentAppStop = agentAppStop;
    this.agentAppTitle = agentAppTitle;
    this.agentAppToday = agentAppToday;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAgentAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAgentAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_agent_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAgentAppBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.agent_app_meta;
      TextView agentAppMeta = ViewBindings.findChildViewById(rootView, id);
      if (agentAppMeta == null) {
        break missingId;
      }

      id = R.id.agent_app_stop;
      MaterialButton agentAppStop = ViewBindings.findChildViewById(rootView, id);
      if (agentAppStop == null) {
        break missingId;
      }

      id = R.id.agent_app_title;
      TextView agentAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (agentAppTitle == null) {
        break missingId;
      }

      id = R.id.agent_app_today;
      TextView agentAppToday = ViewBindings.findChildViewById(rootView, id);
      if (agentAppToday == null) {
        break missingId;
      }

      return new ItemAgentAppBinding((LinearLayout) rootView, agentAppMeta, agentAppStop,
          agentAppTitle, agentAppToday);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
