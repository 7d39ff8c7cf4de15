/*
 * Holds typed references to the views of the wake_word_row layout, rooted at a MaterialCardView.
 * The inflate overloads inflate R.layout.wake_word_row and call bind, which looks up four required
 * children by id and throws a NullPointerException naming the first missing one.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class WakeWordRowBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView agent;

  @NonNull
  public final TextView audio;

  @NonNull
  public final TextView phrase;

  @NonNull
  public final MaterialButton remove;

  private WakeWordRowBinding(@NonNull MaterialCardView rootView, @NonNull TextView agent,
      @NonNull TextView audio, @NonNull TextView phrase, @NonNull MaterialButton remove) {
    this.rootView = rootView;
    this.agent = agent;
    this.audio = audio;
    this.phrase = phrase;
    this.remove = remove;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static WakeWordRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WakeWordRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the card itself. A true attachToParent
    // then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.wake_word_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WakeWordRowBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so a missing view can be named in the exception.
    int id;
    // A break from any null check leaves id set to the missing view's id and falls through to the
    // error lines below.
    missingId: {
      id = R.id.agent;
      TextView agent = ViewBindings.findChildViewById(rootView, id);
      if (agent == null) {
        break missingId;
      }

      id = R.id.audio;
      TextView audio = ViewBindings.findChildViewById(rootView, id);
      if (audio == null) {
        break missingId;
      }

      id = R.id.phrase;
      TextView phrase = ViewBindings.findChildViewById(rootView, id);
      if (phrase == null) {
        break missingId;
      }

      id = R.id.remove;
      MaterialButton remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a MaterialCardView. This
      // check comes only after all four children were found.
      return new WakeWordRowBinding((MaterialCardView) rootView, agent, audio, phrase, remove);
    }
    // For example, a row lacking phrase passes the agent and audio checks, so the message ends
    // with id/phrase.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
