/*
 * Gives typed access to the views of the fragment_agents layout, whose root must be a
 * CoordinatorLayout. inflate inflates the layout, may add it to a parent, and then calls bind.
 * bind resolves each id in turn. The rows under pauseAgents and pauseExternal are wrapped in
 * SettingsSwitchRowBinding objects rather than kept as plain views. The first id that cannot be
 * found stops the process with a NullPointerException that names its resource.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

public final class FragmentAgentsBinding implements ViewBinding {
  /**
   * Returned through getRoot as a CoordinatorLayout; callers reach it only through that method.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout agentsPanel;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final MaterialButton emptyAdd;

  @NonNull
  public final ExtendedFloatingActionButton fab;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final MaterialCardView maxBanner;

  @NonNull
  public final TextView maxBannerBody;

  @NonNull
  public final MaterialButton maxBannerEnable;

  @NonNull
  public final TextView maxBannerHeading;

  /**
   * A nested binding, not a view: its getRoot is the view found under the pauseAgents id, and the
   * row's own children are reached through this object.
   */
  @NonNull
  public final SettingsSwitchRowBinding pauseAgents;

  @NonNull
  public final SettingsSwitchRowBinding pauseExternal;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearLayout tools;

  @NonNull
  public final LinearLayout toolsPanel;

  /**
   * Private, so instances come only from bind after each child and nested binding has been
   * resolved.
   */
  private FragmentAgentsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout agentsPanel, @NonNull LinearLayout empty,
      @NonNull MaterialButton emptyAdd, @NonNull ExtendedFloatingActionButton fab,
      @NonNull RecyclerView list, @NonNull MaterialCardView maxBanner,
      @NonNull TextView maxBannerBody, @NonNull MaterialButton maxBannerEnable,
      @NonNull TextView maxBannerHeading, @NonNull SettingsSwitchRowBinding pauseAgents,
      @NonNull SettingsSwitchRowBinding pauseExternal, @NonNull NestedScrollView scroll,
      @NonNull MaterialToolbar toolbar, @NonNull LinearLayout tools,
      @NonNull LinearLayout toolsPanel) {
    this.rootView = rootView;
    this.agentsPanel = agentsPanel;
    this.empty = empty;
    this.emptyAdd = emptyAdd;
    this.fab = fab;
    this.list = list;
    this.maxBanner = maxBanner;
    this.maxBannerBody = maxBannerBody;
    this.maxBannerEnable = maxBannerEnable;
    this.maxBannerHeading = maxBannerHeading;
    this.pauseAgents = pauseAgents;
    this.pauseExternal = pauseExternal;
    this.scroll = scroll;
    this.toolbar = toolbar;
    this.tools = tools;
    this.toolsPanel = toolsPanel;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAgentsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout_ attributes are not resolved against a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAgentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so the returned view is the inflated root; attaching happens
    // below, only on request.
    View root = inflater.inflate(R.layout.fragment_agents, parent, false);
    // Precondition: attachToParent true requires a non-null parent, because addView is called on
    // it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a CoordinatorLayout because of the cast at construction. A different root
   * type fails with a ClassCastException, not with the missing-view error.
   */
  @NonNull
  public static FragmentAgentsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported below.
    int id;
    // A failed lookup breaks out of the labelled block with id holding that lookup's id. The throw
    // after the block is reached only this way.
    missingId: {
      id = R.id.agentsPanel;
      LinearLayout agentsPanel = ViewBindings.findChildViewById(rootView, id);
      if (agentsPanel == null) {
        break missingId;
      }

      id = R.id.empty;
      LinearLayout empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.empty_add;
      MaterialButton emptyAdd = ViewBindings.findChildViewById(rootView, id);
      if (emptyAdd == null) {
        break missingId;
      }

      id = R.id.fab;
      ExtendedFloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.max_banner;
      MaterialCardView maxBanner = ViewBindings.findChildViewById(rootView, id);
      if (maxBanner == null) {
        break missingId;
      }

      id = R.id.max_banner_body;
      TextView maxBannerBody = ViewBindings.findChildViewById(rootView, id);
      if (maxBannerBody == null) {
        break missingId;
      }

      id = R.id.max_banner_enable;
      MaterialButton maxBannerEnable = ViewBindings.findChildViewById(rootView, id);
      if (maxBannerEnable == null) {
        break missingId;
      }

      id = R.id.max_banner_heading;
      TextView maxBannerHeading = ViewBindings.findChildViewById(rootView, id);
      if (maxBannerHeading == null) {
        break missingId;
      }

      id = R.id.pauseAgents;
      // Looked up as a plain View because the id names the included row's root. Its inner lookups
      // run in SettingsSwitchRowBinding.bind, and any exception from there propagates out of this
      // method directly.
      View pauseAgents = ViewBindings.findChildViewById(rootView, id);
      if (pauseAgents == null) {
        break missingId;
      }
      // Bound only after the null check, so the nested binding is never built from a missing row.
      SettingsSwitchRowBinding binding_pauseAgents = SettingsSwitchRowBinding.bind(pauseAgents);

      id = R.id.pauseExternal;
      View pauseExternal = ViewBindings.findChildViewById(rootView, id);
      if (pauseExternal == null) {
        break missingId;
      }
      SettingsSwitchRowBinding binding_pauseExternal = SettingsSwitchRowBinding.bind(pauseExternal);

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tools;
      LinearLayout tools = ViewBindings.findChildViewById(rootView, id);
      if (tools == null) {
        break missingId;
      }

      id = R.id.toolsPanel;
      LinearLayout toolsPanel = ViewBindings.findChildViewById(rootView, id);
      if (toolsPanel == null) {
        break missingId;
      }

      // Reached only when all 15 ids resolved. pauseAgents and pauseExternal share a type, so
      // swapping their positions would compile but bind each field to the other row.
      return new FragmentAgentsBinding((CoordinatorLayout) rootView, agentsPanel, empty, emptyAdd,
          fab, list, maxBanner, maxBannerBody, maxBannerEnable, maxBannerHeading,
          binding_pauseAgents, binding_pauseExternal, scroll, toolbar, tools, toolsPanel);
    }
    // Turns the failed id into its package:id/entry resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
