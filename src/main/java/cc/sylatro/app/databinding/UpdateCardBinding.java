/*
 * Holds typed references to the views of the update_card layout, whose root is a LinearLayout. The
 * inflate overloads inflate R.layout.update_card, optionally add the root to a parent, and
 * delegate to bind. bind resolves each required child by id in a fixed order and returns a holder
 * only when all are present. Otherwise it throws a NullPointerException naming the first missing
 * id. Once built, the holder exposes the same views for its whole lifetime.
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
import cc.sylatro.app.ui.common.FitWidthTextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class UpdateCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView updateBadge;

  /**
   * The layout root itself, the same object getRoot returns, not a separate child found by id.
   */
  @NonNull
  public final LinearLayout updateCard;

  @NonNull
  public final LinearProgressIndicator updateCountdown;

  @NonNull
  public final TextView updateHeading;

  @NonNull
  public final TextView updateHint;

  @NonNull
  public final ImageView updateLogo;

  @NonNull
  public final LinearProgressIndicator updateProgress;

  /**
   * FitWidthTextView is an app class; bind requires the view with id update_tagline to be of this
   * type.
   */
  @NonNull
  public final FitWidthTextView updateTagline;

  @NonNull
  public final TextView updateText;

  @NonNull
  public final TextView updateVersion;

  private UpdateCardBinding(@NonNull LinearLayout rootView, @NonNull ImageView updateBadge,
      @NonNull LinearLayout updateCard, @NonNull LinearProgressIndicator updateCountdown,
      @NonNull TextView updateHeading, @NonNull TextView updateHint, @NonNull ImageView updateLogo,
      @NonNull LinearProgressIndicator updateProgress, @NonNull FitWidthTextView updateTagline,
      @NonNull TextView updateText, @NonNull TextView updateVersion) {
    this.rootView = rootView;
    this.updateBadge = updateBadge;
    this.updateCard = updateCard;
    this.updateCountdown = updateCountdown;
    this.updateHeading = updateHeading;
    this.updateHint = updateHint;
    this.updateLogo = updateLogo;
    this.updateProgress = updateProgress;
    this.updateTagline = updateTagline;
    this.updateText = updateText;
    this.updateVersion = updateVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UpdateCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UpdateCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so inflate returns the layout root and not the parent. Any
    // attaching is done below by addView.
    View root = inflater.inflate(R.layout.update_card, parent, false);
    // A true attachToParent with a null parent fails with NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UpdateCardBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so a missing view can be named in the exception.
    int id;
    // Each failed lookup breaks out of this labeled block. The id variable then still names the
    // view whose lookup returned null.
    missingId: {
      id = R.id.update_badge;
      // Returns null when no view below rootView has this id, and a null result ends binding.
      ImageView updateBadge = ViewBindings.findChildViewById(rootView, id);
      if (updateBadge == null) {
        break missingId;
      }

      // Casting here throws ClassCastException when the root is not a LinearLayout, after
      // update_badge was already found.
      LinearLayout updateCard = (LinearLayout) rootView;

      id = R.id.update_countdown;
      LinearProgressIndicator updateCountdown = ViewBindings.findChildViewById(rootView, id);
      if (updateCountdown == null) {
        break missingId;
      }

      id = R.id.update_heading;
      TextView updateHeading = ViewBindings.findChildViewById(rootView, id);
      if (updateHeading == null) {
        break missingId;
      }

      id = R.id.update_hint;
      TextView updateHint = ViewBindings.findChildViewById(rootView, id);
      if (updateHint == null) {
        break missingId;
      }

      id = R.id.update_logo;
      ImageView updateLogo = ViewBindings.findChildViewById(rootView, id);
      if (updateLogo == null) {
        break missingId;
      }

      id = R.id.update_progress;
      LinearProgressIndicator updateProgress = ViewBindings.findChildViewById(rootView, id);
      if (updateProgress == null) {
        break missingId;
      }

      id = R.id.update_tagline;
      FitWidthTextView updateTagline = ViewBindings.findChildViewById(rootView, id);
      if (updateTagline == null) {
        break missingId;
      }

      id = R.id.update_text;
      TextView updateText = ViewBindings.findChildViewById(rootView, id);
      if (updateText == null) {
        break missingId;
      }

      id = R.id.update_version;
      TextView updateVersion = ViewBindings.findChildViewById(rootView, id);
      if (updateVersion == null) {
        break missingId;
      }

      return new UpdateCardBinding((LinearLayout) rootView, updateBadge, updateCard,
          updateCountdown, updateHeading, updateHint, updateLogo, updateProgress, updateTagline,
          updateText, updateVersion);
    }
    // For example, if update_hint is absent, the checks for update_badge, update_countdown and
    // update_heading pass. id then holds R.id.update_hint, and the message ends with
    // id/update_hint.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
