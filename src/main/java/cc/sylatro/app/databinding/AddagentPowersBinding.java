/*
 * Turns the addagent_powers layout into one object that holds typed references to its two buttons,
 * two text views, icon and card. Callers either call inflate, which builds the view tree and then
 * passes it to bind, or call bind directly on a view tree that already exists. bind looks up every
 * child by ID and fails with a NullPointerException naming the first ID it cannot find. The root
 * view of the layout must be a MaterialCardView, because bind casts it to that type.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * A view binding class for the layout addagent_powers.xml.
 */
public final class AddagentPowersBinding implements ViewBinding {
  /**
   * Root of the layout and the value getRoot returns; it is the same object as powersCard.
   */
  private final MaterialCardView rootView;

  public final MaterialButton keepLimited;

  public final MaterialButton maxPower;

  public final TextView powersBody;

  /**
   * The root card itself, taken by casting the root view rather than by an ID lookup, so
   * powersCard and getRoot() refer to the same view.
   */
  public final MaterialCardView powersCard;

  public final TextView powersHeading;

  public final ImageView powersIcon;

  private AddagentPowersBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton keepLimited,
      @NonNull MaterialButton maxPower, @NonNull TextView powersBody,
      @NonNull MaterialCardView powersCard, @NonNull TextView powersHeading,
      @NonNull ImageView powersIcon) {
    this.rootView = rootView;
    this.keepLimited = keepLimited;
    this.maxPower = maxPower;
    this.powersBody = powersBody;
    this.powersCard = powersCard;
    this.powersHeading = powersHeading;
    this.powersIcon = powersIcon;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static AddagentPowersBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the layout is inflated with no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddagentPowersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here lets the parent supply layout params for the root without attaching it,
    // so attaching stays under the caller's control through attachToParent.
    View root = inflater.inflate(R.layout.addagent_powers, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, or this call throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddagentPowersBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so a break out of this block leaves id
    // holding the first missing view, which the code after the block reports.
    missingId: {
      id = R.id.keep_limited;
      MaterialButton keepLimited = ViewBindings.findChildViewById(rootView, id);
      if (keepLimited == null) {
        break missingId;
      }

      id = R.id.max_power;
      MaterialButton maxPower = ViewBindings.findChildViewById(rootView, id);
      if (maxPower == null) {
        break missingId;
      }

      id = R.id.powers_body;
      TextView powersBody = ViewBindings.findChildViewById(rootView, id);
      if (powersBody == null) {
        break missingId;
      }

      // findChildViewById searches only below the root, so the card that is the root is obtained
      // by a cast, and that cast throws ClassCastException if the root is another view type.
      MaterialCardView powersCard = (MaterialCardView) rootView;

      id = R.id.powers_heading;
      TextView powersHeading = ViewBindings.findChildViewById(rootView, id);
      if (powersHeading == null) {
        break missingId;
      }

      id = R.id.powers_icon;
      ImageView powersIcon = ViewBindings.findChildViewById(rootView, id);
      if (powersIcon == null) {
        break missingId;
      }

      return new AddagentPowersBinding((MaterialCardView) rootView, keepLimited, maxPower,
          powersBody, powersCard, powersHeading, powersIcon);
    }
    // getResourceName turns the numeric ID into its full resource name, which makes the exception
    // message say which view the layout is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
