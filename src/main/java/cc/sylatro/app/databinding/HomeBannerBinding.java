/*
 * Binds a card layout whose root is a MaterialCardView holding an action button, an image button
 * named dismiss, an icon and a text view. Callers inflate it, optionally attaching to a parent, or
 * bind an existing tree. bind looks up the four children by id in order and returns a binding only
 * once all of them are found. A missing child ends the lookup early and surfaces as a
 * NullPointerException carrying that child's resource name.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class HomeBannerBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton action;

  @NonNull
  public final AppCompatImageButton dismiss;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView text;

  private HomeBannerBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton action,
      @NonNull AppCompatImageButton dismiss, @NonNull ImageView icon, @NonNull TextView text) {
    this.rootView = rootView;
    this.action = action;
    this.dismiss = dismiss;
    this.icon = icon;
    this.text = text;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching while still using parent for layout
    // parameters, so the single addView below is the only attach.
    View root = inflater.inflate(R.layout.home_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeBannerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.action;
      MaterialButton action = ViewBindings.findChildViewById(rootView, id);
      if (action == null) {
        break missingId;
      }

      id = R.id.dismiss;
      AppCompatImageButton dismiss = ViewBindings.findChildViewById(rootView, id);
      if (dismiss == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      // All four lookups succeeded; getRoot will return this same card, typed as MaterialCardView.
      return new HomeBannerBinding((MaterialCardView) rootView, action, dismiss, icon, text);
    }
    // id still holds the failed lookup, for example R.id.icon if action and dismiss were found but
    // icon was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
