/*
 * Wraps the tour_running layout, a LinearLayout root, and exposes 27 of its descendant views as
 * public final fields. These include buttons such as ask, end, pause, photo, skip, type and
 * waitingCopy; cards such as playingCard, statusCard and waitingCard; a RecyclerView named
 * history; and a TourMaxHeightScrollView named topScroll. Both inflate overloads inflate the
 * layout and pass it to bind. bind resolves every view by id in one pass and throws at the first
 * absent one. The constructor is private and called only from bind, so every instance has all 27
 * fields non-null.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;
import cc.sylatro.app.ui.common.AgentAvatarView;
import cc.sylatro.app.ui.tour.TourMaxHeightScrollView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class TourRunningBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns this same LinearLayout each time.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accuracy;

  @NonNull
  public final ImageView arrow;

  @NonNull
  public final MaterialButton ask;

  @NonNull
  public final AgentAvatarView avatar;

  @NonNull
  public final TextView caption;

  @NonNull
  public final LinearLayout controls;

  @NonNull
  public final MaterialButton end;

  @NonNull
  public final TextView heading;

  @NonNull
  public final LinearLayout headingRow;

  /**
   * Only the RecyclerView is held here; nothing in this class sets an adapter or layout manager on
   * it.
   */
  @NonNull
  public final RecyclerView history;

  @NonNull
  public final TextView historyEmpty;

  @NonNull
  public final TextView kindsText;

  @NonNull
  public final TextView partial;

  @NonNull
  public final MaterialButton pause;

  @NonNull
  public final TextView paused;

  @NonNull
  public final MaterialButton photo;

  @NonNull
  public final MaterialCardView playingCard;

  @NonNull
  public final TextView playingLabel;

  @NonNull
  public final MaterialButton skip;

  @NonNull
  public final TextView stats;

  @NonNull
  public final MaterialCardView statusCard;

  /**
   * Typed as the custom TourMaxHeightScrollView, so the lookup for top_scroll must find that class
   * or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TourMaxHeightScrollView topScroll;

  @NonNull
  public final MaterialButton type;

  @NonNull
  public final MaterialCardView waitingCard;

  @NonNull
  public final MaterialButton waitingCopy;

  @NonNull
  public final TextView waitingText;

  @NonNull
  public final TextView with;

  /**
   * Takes the 27 children in the same order bind finds them, matching the field order. Adding a
   * view means updating the fields, this parameter list and the argument list in bind together.
   */
  private TourRunningBinding(@NonNull LinearLayout rootView, @NonNull TextView accuracy,
      @NonNull ImageView arrow, @NonNull MaterialButton ask, @NonNull AgentAvatarView avatar,
      @NonNull TextView caption, @NonNull LinearLayout controls, @NonNull MaterialButton end,
      @NonNull TextView heading, @NonNull LinearLayout headingRow, @NonNull RecyclerView history,
      @NonNull TextView historyEmpty, @NonNull TextView kindsText, @NonNull TextView partial,
      @NonNull MaterialButton pause, @NonNull TextView paused, @NonNull MaterialButton photo,
      @NonNull MaterialCardView playingCard, @NonNull TextView playingLabel,
      @NonNull MaterialButton skip, @NonNull TextView stats, @NonNull MaterialCardView statusCard,
      @NonNull TourMaxHeightScrollView topScroll, @NonNull MaterialButton type,
      @NonNull MaterialCardView waitingCard, @NonNull MaterialButton waitingCopy,
      @NonNull TextView waitingText, @NonNull TextView with) {
    this.rootView = rootView;
    this.accuracy = accuracy;
    this.arrow = arrow;
    this.ask = ask;
    this.avatar = avatar;
    this.caption = caption;
    this.controls = controls;
    this.end = end;
    this.heading = heading;
    this.headingRow = headingRow;
    this.history = history;
    this.historyEmpty = historyEmpty;
    this.kindsText = kindsText;
    this.partial = partial;
    this.pause = pause;
    this.paused = paused;
    this.photo = photo;
    this.playingCard = playingCard;
    this.playingLabel = playingLabel;
    this.skip = skip;
    this.stats = stats;
    this.statusCard = statusCard;
    this.topScroll = topScroll;
    this.type = type;
    this.waitingCard = waitingCard;
    this.waitingCopy = waitingCopy;
    this.waitingText = waitingText;
    this.with = with;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TourRunningBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TourRunningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root takes layout params from parent but is attached only by the addView below when
    // attachToParent is true. That case needs a non-null parent, and a null parent drops the
    // root's layout_ attributes.
    View root = inflater.inflate(R.layout.tour_running, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TourRunningBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each of the 27 lookups, so a break leaves it naming the view that
    // failed. Lookups run in alphabetical order of id. If both heading_row and stats were absent,
    // the break happens at heading_row, the ninth lookup, and stats is never reached. Fixing one
    // missing id can therefore reveal the next one on the following run.
    missingId: {
      id = R.id.accuracy;
      // Each lookup searches below the root, not the root itself. Because the result type is
      // inferred, a view with the right id but the wrong class throws ClassCastException instead
      // of returning null.
      TextView accuracy = ViewBindings.findChildViewById(rootView, id);
      if (accuracy == null) {
        break missingId;
      }

      id = R.id.arrow;
      ImageView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.ask;
      MaterialButton ask = ViewBindings.findChildViewById(rootView, id);
      if (ask == null) {
        break missingId;
      }

      id = R.id.avatar;
      AgentAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.caption;
      TextView caption = ViewBindings.findChildViewById(rootView, id);
      if (caption == null) {
        break missingId;
      }

      id = R.id.controls;
      // controls and heading_row are containers typed as LinearLayout, so the layout must declare
      // them as LinearLayout or a subclass for these assignments to succeed.
      LinearLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.end;
      MaterialButton end = ViewBindings.findChildViewById(rootView, id);
      if (end == null) {
        break missingId;
      }

      id = R.id.heading;
      TextView heading = ViewBindings.findChildViewById(rootView, id);
      if (heading == null) {
        break missingId;
      }

      id = R.id.heading_row;
      LinearLayout headingRow = ViewBindings.findChildViewById(rootView, id);
      if (headingRow == null) {
        break missingId;
      }

      id = R.id.history;
      RecyclerView history = ViewBindings.findChildViewById(rootView, id);
      if (history == null) {
        break missingId;
      }

      id = R.id.history_empty;
      TextView historyEmpty = ViewBindings.findChildViewById(rootView, id);
      if (historyEmpty == null) {
        break missingId;
      }

      id = R.id.kinds_text;
      TextView kindsText = ViewBindings.findChildViewById(rootView, id);
      if (kindsText == null) {
        break missingId;
      }

      id = R.id.partial;
      TextView partial = ViewBindings.findChildViewById(rootView, id);
      if (partial == null) {
        break missingId;
      }

      id = R.id.pause;
      MaterialButton pause = ViewBindings.findChildViewById(rootView, id);
      if (pause == null) {
        break missingId;
      }

      id = R.id.paused;
      TextView paused = ViewBindings.findChildViewById(rootView, id);
      if (paused == null) {
        break missingId;
      }

      id = R.id.photo;
      MaterialButton photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.playing_card;
      MaterialCardView playingCard = ViewBindings.findChildViewById(rootView, id);
      if (playingCard == null) {
        break missingId;
      }

      id = R.id.playing_label;
      TextView playingLabel = ViewBindings.findChildViewById(rootView, id);
      if (playingLabel == null) {
        break missingId;
      }

      id = R.id.skip;
      MaterialButton skip = ViewBindings.findChildViewById(rootView, id);
      if (skip == null) {
        break missingId;
      }

      id = R.id.stats;
      TextView stats = ViewBindings.findChildViewById(rootView, id);
      if (stats == null) {
        break missingId;
      }

      id = R.id.status_card;
      MaterialCardView statusCard = ViewBindings.findChildViewById(rootView, id);
      if (statusCard == null) {
        break missingId;
      }

      id = R.id.top_scroll;
      TourMaxHeightScrollView topScroll = ViewBindings.findChildViewById(rootView, id);
      if (topScroll == null) {
        break missingId;
      }

      id = R.id.type;
      MaterialButton type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      id = R.id.waiting_card;
      MaterialCardView waitingCard = ViewBindings.findChildViewById(rootView, id);
      if (waitingCard == null) {
        break missingId;
      }

      id = R.id.waiting_copy;
      MaterialButton waitingCopy = ViewBindings.findChildViewById(rootView, id);
      if (waitingCopy == null) {
        break missingId;
      }

      id = R.id.waiting_text;
      TextView waitingText = ViewBindings.findChildViewById(rootView, id);
      if (waitingText == null) {
        break missingId;
      }

      id = R.id.with;
      TextView with = ViewBindings.findChildViewById(rootView, id);
      if (with == null) {
        break missingId;
      }

      // Reached only after all 27 lookups returned non-null. The root must be a LinearLayout, or
      // this cast throws ClassCastException.
      return new TourRunningBinding((LinearLayout) rootView, accuracy, arrow, ask, avatar, caption,
          controls, end, heading, headingRow, history, historyEmpty, kindsText, partial, pause,
          paused, photo, playingCard, playingLabel, skip, stats, statusCard, topScroll, type,
          waitingCard, waitingCopy, waitingText, with);
    }
    // getResourceName turns the id left by the break into its full package:id/name form, so the
    // exception names the exact missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
