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

import cc.sylatro.app.ui.common.AgentAvatarView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Holds interactions_row: one interaction as a card, with its header, the body that expands and
 * the answer and close controls.
 */
public final class InteractionsRowBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView answer;

  @NonNull
  public final AgentAvatarView avatar;

  @NonNull
  public final LinearLayout body;

  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final ImageView chevron;

  @NonNull
  public final MaterialButton close;

  @NonNull
  public final ImageView closeIcon;

  @NonNull
  public final LinearLayout controls;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TextView headline;

  @NonNull
  public final ImageView image;

  @NonNull
  public final MaterialButton open;

  @NonNull
  public final View stripe;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView time;

  private InteractionsRowBinding(@NonNull MaterialCardView rootView, @NonNull TextView answer,
      @NonNull AgentAvatarView avatar, @NonNull LinearLayout body, @NonNull MaterialCardView card,
      @NonNull ImageView chevron, @NonNull MaterialButton close, @NonNull ImageView closeIcon,
      @NonNull LinearLayout controls, @NonNull LinearLayout header, @NonNull TextView headline,
      @NonNull ImageView image, @NonNull MaterialButton open, @NonNull View stripe,
      @NonNull TextView summary, @NonNull TextView text, @NonNull TextView time) {
    this.rootView = rootView;
    this.answer = answer;
    this.avatar = avatar;
    this.body = body;
    this.card = card;
    this.chevron = chevron;
    this.close = close;
    this.closeIcon = closeIcon;
    this.controls = controls;
    this.header = header;
    this.headline = headline;
    this.image = image;
    this.open = open;
    this.stripe = stripe;
    this.summary = summary;
    this.text = text;
    this.time = time;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static InteractionsRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InteractionsRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.interactions_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InteractionsRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.answer;
      TextView answer = ViewBindings.findChildViewById(rootView, id);
      if (answer == null) {
        break missingId;
      }

      id = R.id.avatar;
      AgentAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.body;
      LinearLayout body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      MaterialCardView card = (MaterialCardView) rootView;

      id = R.id.chevron;
      ImageView chevron = ViewBindings.findChildViewById(rootView, id);
      if (chevron == null) {
        break missingId;
      }

      id = R.id.close;
      MaterialButton close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.close_icon;
      ImageView closeIcon = ViewBindings.findChildViewById(rootView, id);
      if (closeIcon == null) {
        break missingId;
      }

      id = R.id.controls;
      LinearLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.headline;
      TextView headline = ViewBindings.findChildViewById(rootView, id);
      if (headline == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.open;
      MaterialButton open = ViewBindings.findChildViewById(rootView, id);
      if (open == null) {
        break missingId;
      }

      id = R.id.stripe;
      View stripe = ViewBindings.findChildViewById(rootView, id);
      if (stripe == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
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

      return new InteractionsRowBinding((MaterialCardView) rootView, answer, avatar, body, card,
          chevron, close, closeIcon, controls, header, headline, image, open, stripe, summary,
          text, time);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
