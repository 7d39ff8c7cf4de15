/*
 * Binds the fourteen named views of the fragment_interactions layout to final fields under a
 * LinearLayout root. They include a toolbar, tabs, a chip filter row, a list, an empty-state block
 * and a fragment container. Either inflate overload creates the tree and delegates to bind, which
 * resolves each ID in turn. bind throws with the name of the first unresolved ID instead of
 * returning a partial result. Callers then reach the views through the fields and the tree through
 * getRoot.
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
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;

public final class FragmentInteractionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FragmentContainerView applets;

  @NonNull
  public final Chip chipAll;

  @NonNull
  public final Chip chipNotices;

  @NonNull
  public final Chip chipOpen;

  @NonNull
  public final Chip chipQuestions;

  @NonNull
  public final ChipGroup chips;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final TextView emptyBody;

  @NonNull
  public final ImageView emptyIcon;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final LinearLayout inbox;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final MaterialToolbar toolbar;

  private FragmentInteractionsBinding(@NonNull LinearLayout rootView,
      @NonNull FragmentContainerView applets, @NonNull Chip chipAll, @NonNull Chip chipNotices,
      @NonNull Chip chipOpen, @NonNull Chip chipQuestions, @NonNull ChipGroup chips,
      @NonNull LinearLayout empty, @NonNull TextView emptyBody, @NonNull ImageView emptyIcon,
      @NonNull TextView emptyTitle, @NonNull LinearLayout inbox, @NonNull RecyclerView list,
      @NonNull TabLayout tabs, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.applets = applets;
    this.chipAll = chipAll;
    this.chipNotices = chipNotices;
    this.chipOpen = chipOpen;
    this.chipQuestions = chipQuestions;
    this.chips = chips;
    this.empty = empty;
    this.emptyBody = emptyBody;
    this.emptyIcon = emptyIcon;
    this.emptyTitle = emptyTitle;
    this.inbox = inbox;
    this.list = list;
    this.tabs = tabs;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInteractionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInteractionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly, so bind always receives this layout's root, while a
    // non-null parent still contributes layout parameters. Attachment, if requested, happens
    // through addView below, and that step requires parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_interactions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInteractionsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The FragmentContainerView is only referenced here; bind neither adds nor looks up any
      // fragment inside it.
      id = R.id.applets;
      FragmentContainerView applets = ViewBindings.findChildViewById(rootView, id);
      if (applets == null) {
        break missingId;
      }

      id = R.id.chip_all;
      Chip chipAll = ViewBindings.findChildViewById(rootView, id);
      if (chipAll == null) {
        break missingId;
      }

      id = R.id.chip_notices;
      Chip chipNotices = ViewBindings.findChildViewById(rootView, id);
      if (chipNotices == null) {
        break missingId;
      }

      id = R.id.chip_open;
      Chip chipOpen = ViewBindings.findChildViewById(rootView, id);
      if (chipOpen == null) {
        break missingId;
      }

      id = R.id.chip_questions;
      Chip chipQuestions = ViewBindings.findChildViewById(rootView, id);
      if (chipQuestions == null) {
        break missingId;
      }

      // The ChipGroup is looked up after the four chips. Each lookup searches the whole subtree on
      // its own, so finding a chip does not depend on finding the group first.
      id = R.id.chips;
      ChipGroup chips = ViewBindings.findChildViewById(rootView, id);
      if (chips == null) {
        break missingId;
      }

      id = R.id.empty;
      LinearLayout empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.empty_body;
      TextView emptyBody = ViewBindings.findChildViewById(rootView, id);
      if (emptyBody == null) {
        break missingId;
      }

      id = R.id.empty_icon;
      ImageView emptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyIcon == null) {
        break missingId;
      }

      id = R.id.empty_title;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.inbox;
      LinearLayout inbox = ViewBindings.findChildViewById(rootView, id);
      if (inbox == null) {
        break missingId;
      }

      // Bound as a plain RecyclerView; no adapter or layout manager is set here.
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only once all fourteen views resolve. Argument order mirrors the constructor's
      // parameter order, and the cast needs a LinearLayout root or a ClassCastException follows.
      return new FragmentInteractionsBinding((LinearLayout) rootView, applets, chipAll, chipNotices,
          chipOpen, chipQuestions, chips, empty, emptyBody, emptyIcon, emptyTitle, inbox, list,
          tabs, toolbar);
    }
    // id still holds the ID of the lookup that broke out, so the message names that entry. For
    // example, it is R.id.empty_body if every view up to empty was found.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails with a NullPointerException rather than returning a binding with unset fields, so
    // every field of a returned binding can be used without null checks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
