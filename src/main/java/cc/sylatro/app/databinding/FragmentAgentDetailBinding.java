/*
 * Gives typed access to the views of the fragment_agent_detail layout, whose root must be a
 * LinearLayout. Both inflate overloads inflate that layout, may add it to a parent, and pass the
 * root to bind. bind looks up each required child by id and builds the binding only when every
 * lookup succeeds; otherwise it throws a NullPointerException naming the first id it could not
 * find. All fields are final and set once in the private constructor, so a binding stays tied to
 * the view tree it was bound from, and a new tree needs a new bind call.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;
import cc.sylatro.app.ui.common.AgentAvatarView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class FragmentAgentDetailBinding implements ViewBinding {
  /**
   * Returned through getRoot; the public root field below refers to this same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView activityEmpty;

  @NonNull
  public final RecyclerView activityList;

  @NonNull
  public final TextView added;

  @NonNull
  public final AgentAvatarView avatar;

  @NonNull
  public final MaterialButton callbackRemove;

  @NonNull
  public final MaterialButton callbackSet;

  @NonNull
  public final TextView callbackValue;

  @NonNull
  public final MaterialCardView capabilityPermissions;

  @NonNull
  public final TextView connection;

  @NonNull
  public final MaterialSwitch fixerMode;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TextView keyPrefix;

  @NonNull
  public final TextView lastIp;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextInputEditText notes;

  @NonNull
  public final TextInputLayout notesLayout;

  @NonNull
  public final MaterialCardView powersCard;

  @NonNull
  public final TextView powersValue;

  @NonNull
  public final MaterialButton remove;

  @NonNull
  public final MaterialButton revokeSuper;

  /**
   * Same object as rootView: bind passes the cast root view in both constructor slots. It exposes
   * the top LinearLayout under its id-derived name, next to the child views.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final MaterialButton rotate;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final MaterialButton seeAll;

  @NonNull
  public final TextView statErrors;

  @NonNull
  public final TextView statRequests;

  @NonNull
  public final TextView statSent;

  @NonNull
  public final MaterialSwitch superPowers;

  @NonNull
  public final MaterialCardView tileErrors;

  @NonNull
  public final MaterialCardView tileRequests;

  @NonNull
  public final MaterialCardView tileSent;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so instances come only from bind, which has already null-checked every child before
   * this runs. It only stores references and does no lookups, so argument order is its sole
   * contract.
   */
  private FragmentAgentDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView activityEmpty,
      @NonNull RecyclerView activityList, @NonNull TextView added, @NonNull AgentAvatarView avatar,
      @NonNull MaterialButton callbackRemove, @NonNull MaterialButton callbackSet,
      @NonNull TextView callbackValue, @NonNull MaterialCardView capabilityPermissions,
      @NonNull TextView connection, @NonNull MaterialSwitch fixerMode, @NonNull LinearLayout header,
      @NonNull TextView keyPrefix, @NonNull TextView lastIp, @NonNull TextView name,
      @NonNull TextInputEditText notes, @NonNull TextInputLayout notesLayout,
      @NonNull MaterialCardView powersCard, @NonNull TextView powersValue,
      @NonNull MaterialButton remove, @NonNull MaterialButton revokeSuper,
      @NonNull LinearLayout root, @NonNull MaterialButton rotate, @NonNull NestedScrollView scroll,
      @NonNull MaterialButton seeAll, @NonNull TextView statErrors, @NonNull TextView statRequests,
      @NonNull TextView statSent, @NonNull MaterialSwitch superPowers,
      @NonNull MaterialCardView tileErrors, @NonNull MaterialCardView tileRequests,
      @NonNull MaterialCardView tileSent, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.activityEmpty = activityEmpty;
    this.activityList = activityList;
    this.added = added;
    this.avatar = avatar;
    this.callbackRemove = callbackRemove;
    this.callbackSet = callbackSet;
    this.callbackValue = callbackValue;
    this.capabilityPermissions = capabilityPermissions;
    this.connection = connection;
    this.fixerMode = fixerMode;
    this.header = header;
    this.keyPrefix = keyPrefix;
    this.lastIp = lastIp;
    this.name = name;
    this.notes = notes;
    this.notesLayout = notesLayout;
    this.powersCard = powersCard;
    this.powersValue = powersValue;
    this.remove = remove;
    this.revokeSuper = revokeSuper;
    this.root = root;
    this.rotate = rotate;
    this.scroll = scroll;
    this.seeAll = seeAll;
    this.statErrors = statErrors;
    this.statRequests = statRequests;
    this.statSent = statSent;
    this.superPowers = superPowers;
    this.tileErrors = tileErrors;
    this.tileRequests = tileRequests;
    this.tileSent = tileSent;
    this.toolbar = toolbar;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, so callers can use layout-specific
   * methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAgentDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root's own layout_ attributes have nothing to be resolved
    // against; use the three-argument overload when the container is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAgentDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's root rather than the
    // parent, which is what bind expects. A given parent still supplies layout params for the
    // root.
    View root = inflater.inflate(R.layout.fragment_agent_detail, parent, false);
    // Precondition: when attachToParent is true, parent must be non-null, because addView is
    // called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is cast to LinearLayout, so a view of another type fails with a ClassCastException
   * instead of the missing-view error. Every child is found by id anywhere below rootView, not
   * just among its direct children.
   */
  @NonNull
  public static FragmentAgentDetailBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported below.
    int id;
    // The labelled block works as a forward jump: a failed lookup breaks out with id still holding
    // the failed resource id, and skips the constructor call. Leaving the block by any route other
    // than the return is therefore the failure path.
    missingId: {
      id = R.id.activity_empty;
      // findChildViewById searches below rootView but never matches rootView itself, which is why
      // root is later taken by a cast rather than a lookup.
      TextView activityEmpty = ViewBindings.findChildViewById(rootView, id);
      if (activityEmpty == null) {
        break missingId;
      }

      id = R.id.activity_list;
      RecyclerView activityList = ViewBindings.findChildViewById(rootView, id);
      if (activityList == null) {
        break missingId;
      }

      id = R.id.added;
      TextView added = ViewBindings.findChildViewById(rootView, id);
      if (added == null) {
        break missingId;
      }

      id = R.id.avatar;
      // The result is assigned to an AgentAvatarView, so the layout must declare that class for
      // this id; a view of another class fails with a ClassCastException at this assignment.
      AgentAvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.callback_remove;
      MaterialButton callbackRemove = ViewBindings.findChildViewById(rootView, id);
      if (callbackRemove == null) {
        break missingId;
      }

      id = R.id.callback_set;
      MaterialButton callbackSet = ViewBindings.findChildViewById(rootView, id);
      if (callbackSet == null) {
        break missingId;
      }

      id = R.id.callback_value;
      TextView callbackValue = ViewBindings.findChildViewById(rootView, id);
      if (callbackValue == null) {
        break missingId;
      }

      id = R.id.capability_permissions;
      MaterialCardView capabilityPermissions = ViewBindings.findChildViewById(rootView, id);
      if (capabilityPermissions == null) {
        break missingId;
      }

      id = R.id.connection;
      TextView connection = ViewBindings.findChildViewById(rootView, id);
      if (connection == null) {
        break missingId;
      }

      id = R.id.fixerMode;
      MaterialSwitch fixerMode = ViewBindings.findChildViewById(rootView, id);
      if (fixerMode == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.key_prefix;
      TextView keyPrefix = ViewBindings.findChildViewById(rootView, id);
      if (keyPrefix == null) {
        break missingId;
      }

      id = R.id.last_ip;
      TextView lastIp = ViewBindings.findChildViewById(rootView, id);
      if (lastIp == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.notes;
      // notes and notesLayout are looked up separately from the root. Any nesting between them in
      // the layout does not affect the lookups, since the search covers all descendants.
      TextInputEditText notes = ViewBindings.findChildViewById(rootView, id);
      if (notes == null) {
        break missingId;
      }

      id = R.id.notes_layout;
      TextInputLayout notesLayout = ViewBindings.findChildViewById(rootView, id);
      if (notesLayout == null) {
        break missingId;
      }

      id = R.id.powers_card;
      MaterialCardView powersCard = ViewBindings.findChildViewById(rootView, id);
      if (powersCard == null) {
        break missingId;
      }

      id = R.id.powers_value;
      TextView powersValue = ViewBindings.findChildViewById(rootView, id);
      if (powersValue == null) {
        break missingId;
      }

      id = R.id.remove;
      MaterialButton remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.revokeSuper;
      MaterialButton revokeSuper = ViewBindings.findChildViewById(rootView, id);
      if (revokeSuper == null) {
        break missingId;
      }

      // Not a lookup: id is not updated and nothing is null-checked, so this step can never reach
      // the missing-view branch.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.rotate;
      MaterialButton rotate = ViewBindings.findChildViewById(rootView, id);
      if (rotate == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.see_all;
      MaterialButton seeAll = ViewBindings.findChildViewById(rootView, id);
      if (seeAll == null) {
        break missingId;
      }

      id = R.id.stat_errors;
      TextView statErrors = ViewBindings.findChildViewById(rootView, id);
      if (statErrors == null) {
        break missingId;
      }

      id = R.id.stat_requests;
      TextView statRequests = ViewBindings.findChildViewById(rootView, id);
      if (statRequests == null) {
        break missingId;
      }

      id = R.id.stat_sent;
      TextView statSent = ViewBindings.findChildViewById(rootView, id);
      if (statSent == null) {
        break missingId;
      }

      id = R.id.superPowers;
      MaterialSwitch superPowers = ViewBindings.findChildViewById(rootView, id);
      if (superPowers == null) {
        break missingId;
      }

      id = R.id.tile_errors;
      MaterialCardView tileErrors = ViewBindings.findChildViewById(rootView, id);
      if (tileErrors == null) {
        break missingId;
      }

      id = R.id.tile_requests;
      MaterialCardView tileRequests = ViewBindings.findChildViewById(rootView, id);
      if (tileRequests == null) {
        break missingId;
      }

      id = R.id.tile_sent;
      MaterialCardView tileSent = ViewBindings.findChildViewById(rootView, id);
      if (tileSent == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all 31 lookups return non-null. Arguments are positional and many share
      // a type, for example eight TextViews, so swapping two of them would compile but wire each
      // field to the other view.
      return new FragmentAgentDetailBinding((LinearLayout) rootView, activityEmpty, activityList,
          added, avatar, callbackRemove, callbackSet, callbackValue, capabilityPermissions,
          connection, fixerMode, header, keyPrefix, lastIp, name, notes, notesLayout, powersCard,
          powersValue, remove, revokeSuper, root, rotate, scroll, seeAll, statErrors, statRequests,
          statSent, superPowers, tileErrors, tileRequests, tileSent, toolbar);
    }
    // id still holds the id whose lookup failed. getResourceName turns it into a readable name of
    // the form package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning a partial binding, since every public field is declared
    // @NonNull.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
