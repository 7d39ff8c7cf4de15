/*
 * Wraps the tour_row_agent layout, a MaterialCardView root holding an AgentAvatarView, two
 * TextViews named connection and name, and a MaterialRadioButton. Both inflate overloads inflate
 * the layout and pass it to bind. bind finds the four children in a fixed order and throws on the
 * first one missing, so a returned binding has every field set.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;
import cc.sylatro.app.ui.common.AgentAvatarView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.radiobutton.MaterialRadioButton;

public final class TourRowAgentBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final AgentAvatarView avatar;

  @NonNull
  public final TextView connection;

  @NonNull
  public final TextView name;

  @NonNull
  public final MaterialRadioButton radio;

  private TourRowAgentBinding(@NonNull MaterialCardView rootView, @NonNull AgentAvatarView avatar,
      @NonNull TextView connection, @NonNull TextView name, @NonNull MaterialRadioButton radio) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.connection = connection;
    this.name = name;
    this.radio = radio;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static TourRowAgentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TourRowAgentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout params here; the view is added to it by addView when
    // attachToParent is true, and that path requires a non-null parent.
    View root = inflater.inflate(R.layout.tour_row_agent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TourRowAgentBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run avatar, connection, name, radio, with id updated before each. If connection and
    // radio were both absent, the break happens at connection, so the message names only that one.
    missingId: {
      id = R.id.avatar;
      // The lookup is generic, so a view with id avatar that is not an AgentAvatarView throws
      // ClassCastException here instead of yielding null.
      AgentAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.connection;
      TextView connection = ViewBindings.findChildViewById(rootView, id);
      if (connection == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.radio;
      MaterialRadioButton radio = ViewBindings.findChildViewById(rootView, id);
      if (radio == null) {
        break missingId;
      }

      // Reached only when all four lookups are non-null. The root cast throws ClassCastException
      // if the root is not a MaterialCardView.
      return new TourRowAgentBinding((MaterialCardView) rootView, avatar, connection, name, radio);
    }
    // id still holds the value from the failed lookup, and getResourceName turns it into its
    // package:id/name string for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
