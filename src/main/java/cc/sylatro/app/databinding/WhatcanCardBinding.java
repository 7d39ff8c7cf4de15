/*
 * Holds typed references to the views of the whatcan_card layout, rooted at a MaterialCardView.
 * The inflate overloads inflate R.layout.whatcan_card without attaching it, add it to the parent
 * on request, and pass the root to bind. bind fetches nine required children by id, in a fixed
 * order, before building the holder. If any child is missing, bind throws a NullPointerException
 * naming the first one it failed to find.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

public final class WhatcanCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView options;

  @NonNull
  public final LinearLayout optionsPanel;

  @NonNull
  public final ShapeableImageView picture;

  @NonNull
  public final TextView ref;

  @NonNull
  public final ImageButton share;

  @NonNull
  public final TextView stage;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView useCase;

  @NonNull
  public final TextView what;

  private WhatcanCardBinding(@NonNull MaterialCardView rootView, @NonNull TextView options,
      @NonNull LinearLayout optionsPanel, @NonNull ShapeableImageView picture, @NonNull TextView ref,
      @NonNull ImageButton share, @NonNull TextView stage, @NonNull TextView title,
      @NonNull TextView useCase, @NonNull TextView what) {
    this.rootView = rootView;
    this.options = options;
    this.optionsPanel = optionsPanel;
    this.picture = picture;
    this.ref = ref;
    this.share = share;
    this.stage = stage;
    this.title = title;
    this.useCase = useCase;
    this.what = what;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static WhatcanCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WhatcanCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the card rather than the parent. When
    // attachToParent is true the parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.whatcan_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WhatcanCardBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so a missing view can be named in the exception.
    int id;
    // Every failed lookup breaks out of this block. The code after it reads id, which still holds
    // the id of the view just sought.
    missingId: {
      id = R.id.options;
      // Returns null when no view below rootView has this id. Because every view is required, a
      // null result stops binding.
      TextView options = ViewBindings.findChildViewById(rootView, id);
      if (options == null) {
        break missingId;
      }

      id = R.id.options_panel;
      LinearLayout optionsPanel = ViewBindings.findChildViewById(rootView, id);
      if (optionsPanel == null) {
        break missingId;
      }

      id = R.id.picture;
      ShapeableImageView picture = ViewBindings.findChildViewById(rootView, id);
      if (picture == null) {
        break missingId;
      }

      id = R.id.ref;
      TextView ref = ViewBindings.findChildViewById(rootView, id);
      if (ref == null) {
        break missingId;
      }

      id = R.id.share;
      ImageButton share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.stage;
      TextView stage = ViewBindings.findChildViewById(rootView, id);
      if (stage == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.use_case;
      TextView useCase = ViewBindings.findChildViewById(rootView, id);
      if (useCase == null) {
        break missingId;
      }

      id = R.id.what;
      TextView what = ViewBindings.findChildViewById(rootView, id);
      if (what == null) {
        break missingId;
      }

      // The root cast throws ClassCastException for a root that is not a MaterialCardView, after
      // all nine lookups have passed.
      return new WhatcanCardBinding((MaterialCardView) rootView, options, optionsPanel, picture,
          ref, share, stage, title, useCase, what);
    }
    // For example, a card without share passes the options, options_panel, picture and ref checks.
    // id then holds R.id.share and the message ends with id/share.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
