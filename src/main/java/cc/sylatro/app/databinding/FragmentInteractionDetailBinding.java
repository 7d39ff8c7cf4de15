/*
 * Collects typed references to the thirty-one named views of the fragment_interaction_detail
 * layout, together with its LinearLayout root. Either inflate overload builds the tree and passes
 * it to bind. bind searches for every ID in a fixed order and stops at the first one that is
 * absent, throwing with that ID's resource name. Only a fully resolved set of views reaches the
 * private constructor, so every public field of a returned binding is non-null. The binding holds
 * no state beyond these final references.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;
import cc.sylatro.app.ui.common.AgentAvatarView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

public final class FragmentInteractionDetailBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns the narrower LinearLayout type
   * rather than plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView answer;

  @NonNull
  public final AgentAvatarView avatar;

  @NonNull
  public final MaterialButton backToQuestions;

  @NonNull
  public final TextView banner;

  @NonNull
  public final LinearLayout cardActions;

  @NonNull
  public final MaterialButton cardBackToQuestions;

  @NonNull
  public final LinearLayout cardBar;

  @NonNull
  public final LinearLayout cardBox;

  @NonNull
  public final MaterialButton cardDismiss;

  @NonNull
  public final FrameLayout cardFrame;

  @NonNull
  public final TextView cardNote;

  @NonNull
  public final TextView cardStatus;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final LinearLayout controls;

  @NonNull
  public final TextView from;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final ImageView image;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final LinearLayout stackBar;

  @NonNull
  public final LinearLayout stackDots;

  @NonNull
  public final ImageButton stackNext;

  @NonNull
  public final TextView stackPosition;

  @NonNull
  public final ImageButton stackPrev;

  @NonNull
  public final TextView status;

  @NonNull
  public final LinearLayout swipeHints;

  @NonNull
  public final TextView swipeLeft;

  @NonNull
  public final TextView swipeRight;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView title;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Only bind calls this, after every lookup has succeeded, and the references are stored without
   * further checks. Argument order must match the intended fields exactly: many parameters share
   * the TextView or LinearLayout type, so a swapped pair would still compile and silently bind the
   * wrong view.
   */
  private FragmentInteractionDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView answer,
      @NonNull AgentAvatarView avatar, @NonNull MaterialButton backToQuestions,
      @NonNull TextView banner, @NonNull LinearLayout cardActions,
      @NonNull MaterialButton cardBackToQuestions, @NonNull LinearLayout cardBar,
      @NonNull LinearLayout cardBox, @NonNull MaterialButton cardDismiss,
      @NonNull FrameLayout cardFrame, @NonNull TextView cardNote, @NonNull TextView cardStatus,
      @NonNull LinearLayout content, @NonNull LinearLayout controls, @NonNull TextView from,
      @NonNull LinearLayout header, @NonNull ImageView image, @NonNull NestedScrollView scroll,
      @NonNull LinearLayout stackBar, @NonNull LinearLayout stackDots,
      @NonNull ImageButton stackNext, @NonNull TextView stackPosition,
      @NonNull ImageButton stackPrev, @NonNull TextView status, @NonNull LinearLayout swipeHints,
      @NonNull TextView swipeLeft, @NonNull TextView swipeRight, @NonNull TextView text,
      @NonNull TextView time, @NonNull TextView title, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.answer = answer;
    this.avatar = avatar;
    this.backToQuestions = backToQuestions;
    this.banner = banner;
    this.cardActions = cardActions;
    this.cardBackToQuestions = cardBackToQuestions;
    this.cardBar = cardBar;
    this.cardBox = cardBox;
    this.cardDismiss = cardDismiss;
    this.cardFrame = cardFrame;
    this.cardNote = cardNote;
    this.cardStatus = cardStatus;
    this.content = content;
    this.controls = controls;
    this.from = from;
    this.header = header;
    this.image = image;
    this.scroll = scroll;
    this.stackBar = stackBar;
    this.stackDots = stackDots;
    this.stackNext = stackNext;
    this.stackPosition = stackPosition;
    this.stackPrev = stackPrev;
    this.status = status;
    this.swipeHints = swipeHints;
    this.swipeLeft = swipeLeft;
    this.swipeRight = swipeRight;
    this.text = text;
    this.time = time;
    this.title = title;
    this.toolbar = toolbar;
  }

  /**
   * Satisfies ViewBinding by returning the root that was passed to bind, the same object on every
   * call.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInteractionDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Form with no parent: the root is inflated without parent layout parameters and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInteractionDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, because inflating with true would return the parent
    // instead of this layout's root, and bind would then search and cast the wrong view. A
    // non-null parent still contributes layout parameters from the XML.
    View root = inflater.inflate(R.layout.fragment_interaction_detail, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView fails with a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInteractionDetailBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error path with a single
    // break. Because id always holds the ID currently being searched, the message names the first
    // missing view even if later ones are also absent.
    missingId: {
      id = R.id.answer;
      TextView answer = ViewBindings.findChildViewById(rootView, id);
      if (answer == null) {
        break missingId;
      }

      // The lookup result is assigned to the declared type. A view with this ID that is not an
      // AgentAvatarView therefore fails with a ClassCastException rather than the missing-view
      // error; the same holds for every typed lookup below.
      id = R.id.avatar;
      AgentAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.back_to_questions;
      MaterialButton backToQuestions = ViewBindings.findChildViewById(rootView, id);
      if (backToQuestions == null) {
        break missingId;
      }

      id = R.id.banner;
      TextView banner = ViewBindings.findChildViewById(rootView, id);
      if (banner == null) {
        break missingId;
      }

      id = R.id.card_actions;
      LinearLayout cardActions = ViewBindings.findChildViewById(rootView, id);
      if (cardActions == null) {
        break missingId;
      }

      id = R.id.card_back_to_questions;
      MaterialButton cardBackToQuestions = ViewBindings.findChildViewById(rootView, id);
      if (cardBackToQuestions == null) {
        break missingId;
      }

      id = R.id.card_bar;
      LinearLayout cardBar = ViewBindings.findChildViewById(rootView, id);
      if (cardBar == null) {
        break missingId;
      }

      id = R.id.card_box;
      LinearLayout cardBox = ViewBindings.findChildViewById(rootView, id);
      if (cardBox == null) {
        break missingId;
      }

      id = R.id.card_dismiss;
      MaterialButton cardDismiss = ViewBindings.findChildViewById(rootView, id);
      if (cardDismiss == null) {
        break missingId;
      }

      id = R.id.card_frame;
      FrameLayout cardFrame = ViewBindings.findChildViewById(rootView, id);
      if (cardFrame == null) {
        break missingId;
      }

      id = R.id.card_note;
      TextView cardNote = ViewBindings.findChildViewById(rootView, id);
      if (cardNote == null) {
        break missingId;
      }

      id = R.id.card_status;
      TextView cardStatus = ViewBindings.findChildViewById(rootView, id);
      if (cardStatus == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.controls;
      LinearLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.from;
      TextView from = ViewBindings.findChildViewById(rootView, id);
      if (from == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      // The search covers the whole subtree under rootView, so views nested inside this scroll
      // container are still found by their own lookups regardless of where the container sits.
      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.stack_bar;
      LinearLayout stackBar = ViewBindings.findChildViewById(rootView, id);
      if (stackBar == null) {
        break missingId;
      }

      id = R.id.stack_dots;
      LinearLayout stackDots = ViewBindings.findChildViewById(rootView, id);
      if (stackDots == null) {
        break missingId;
      }

      id = R.id.stack_next;
      ImageButton stackNext = ViewBindings.findChildViewById(rootView, id);
      if (stackNext == null) {
        break missingId;
      }

      id = R.id.stack_position;
      TextView stackPosition = ViewBindings.findChildViewById(rootView, id);
      if (stackPosition == null) {
        break missingId;
      }

      id = R.id.stack_prev;
      ImageButton stackPrev = ViewBindings.findChildViewById(rootView, id);
      if (stackPrev == null) {
        break missingId;
      }

      // status and card_status are separate IDs, so both TextViews must exist independently for
      // bind to succeed.
      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.swipe_hints;
      LinearLayout swipeHints = ViewBindings.findChildViewById(rootView, id);
      if (swipeHints == null) {
        break missingId;
      }

      id = R.id.swipe_left;
      TextView swipeLeft = ViewBindings.findChildViewById(rootView, id);
      if (swipeLeft == null) {
        break missingId;
      }

      id = R.id.swipe_right;
      TextView swipeRight = ViewBindings.findChildViewById(rootView, id);
      if (swipeRight == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // R.id.toolbar is also used by other layouts. The search is confined to rootView's
      // descendants, so only this tree's toolbar is bound.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all thirty-one lookups succeed. The cast requires the root passed in to
      // be a LinearLayout; any other root type raises a ClassCastException here.
      return new FragmentInteractionDetailBinding((LinearLayout) rootView, answer, avatar,
          backToQuestions, banner, cardActions, cardBackToQuestions, cardBar, cardBox, cardDismiss,
          cardFrame, cardNote, cardStatus, content, controls, from, header, image, scroll, stackBar,
          stackDots, stackNext, stackPosition, stackPrev, status, swipeHints, swipeLeft,
          swipeRight, text, time, title, toolbar);
    }
    // Converts the numeric ID into its full resource name so the failure can be traced to the
    // layout. For example, the name ends in id/card_note if that view was the first one missing.
    String missingId = rootView.getResources().getResourceName(id);
    // An absent required view is reported as a NullPointerException, and callers never receive a
    // partially filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
