/*
 * Binds the views of the fragment_activity layout to typed, non-null fields, so callers reach the
 * toolbar, search field, filter chips, list, loading bar and empty-state texts without repeated
 * lookups. Control runs from either inflate overload into bind, and then into the private
 * constructor. bind looks up every required view under the given root and builds the object only
 * when all of them are found. Otherwise it throws a NullPointerException that names the first id
 * it could not find. The root must be a LinearLayout, because bind casts it to one. An instance
 * only holds references to the views, and no state is shared between instances.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class FragmentActivityBinding implements ViewBinding {
  /**
   * Root of the inflated layout, handed out by getRoot; bind only accepts roots that can be cast
   * to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Chip chipAgent;

  @NonNull
  public final Chip chipErrors;

  @NonNull
  public final Chip chipLevel;

  @NonNull
  public final Chip chipLive;

  @NonNull
  public final Chip chipType;

  @NonNull
  public final ChipGroup chips;

  @NonNull
  public final MaterialButton clearFilters;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final TextView emptyBody;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final LinearProgressIndicator loading;

  @NonNull
  public final MaterialButton newPill;

  @NonNull
  public final TextInputEditText search;

  @NonNull
  public final TextInputLayout searchLayout;

  @NonNull
  public final TextView today;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private so that instances come only from bind, which has already confirmed that every argument
   * is non-null.
   */
  private FragmentActivityBinding(@NonNull LinearLayout rootView, @NonNull Chip chipAgent,
      @NonNull Chip chipErrors, @NonNull Chip chipLevel, @NonNull Chip chipLive,
      @NonNull Chip chipType, @NonNull ChipGroup chips, @NonNull MaterialButton clearFilters,
      @NonNull LinearLayout empty, @NonNull TextView emptyBody, @NonNull TextView emptyTitle,
      @NonNull RecyclerView list, @NonNull LinearProgressIndicator loading,
      @NonNull MaterialButton newPill, @NonNull TextInputEditText search,
      @NonNull TextInputLayout searchLayout, @NonNull TextView today,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.chipAgent = chipAgent;
    this.chipErrors = chipErrors;
    this.chipLevel = chipLevel;
    this.chipLive = chipLive;
    this.chipType = chipType;
    this.chips = chips;
    this.clearFilters = clearFilters;
    this.empty = empty;
    this.emptyBody = emptyBody;
    this.emptyTitle = emptyTitle;
    this.list = list;
    this.loading = loading;
    this.newPill = newPill;
    this.search = search;
    this.searchLayout = searchLayout;
    this.today = today;
    this.toolbar = toolbar;
  }

  /**
   * Fulfils the ViewBinding contract by returning the stored root itself, the same view that bind
   * received.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the caller must place getRoot() into a view
   * hierarchy.
   */
  @NonNull
  public static FragmentActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attach even when attachToParent is true, so inflate returns the layout root
    // rather than the parent, while the parent still supplies layout params.
    View root = inflater.inflate(R.layout.fragment_activity, parent, false);
    // Adds the root only on request; parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentActivityBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so a missing view can be named in the error below.
    int id;
    // Each lookup breaks out of this labeled block at its first null, which skips the constructor
    // and reaches the throw with id still holding that view's id.
    missingId:
    {
      // Lookups run in a fixed order, so if both chip_agent and toolbar were absent, the error
      // would name only chip_agent.
      id = R.id.chip_agent;
      Chip chipAgent = ViewBindings.findChildViewById(rootView, id);
      if (chipAgent == null) {
        break missingId;
      }

      id = R.id.chip_errors;
      Chip chipErrors = ViewBindings.findChildViewById(rootView, id);
      if (chipErrors == null) {
        break missingId;
      }

      id = R.id.chip_level;
      Chip chipLevel = ViewBindings.findChildViewById(rootView, id);
      if (chipLevel == null) {
        break missingId;
      }

      id = R.id.chip_live;
      Chip chipLive = ViewBindings.findChildViewById(rootView, id);
      if (chipLive == null) {
        break missingId;
      }

      id = R.id.chip_type;
      Chip chipType = ViewBindings.findChildViewById(rootView, id);
      if (chipType == null) {
        break missingId;
      }

      // The ChipGroup is resolved as its own view; bind does not check whether the five chips are
      // its children.
      id = R.id.chips;
      ChipGroup chips = ViewBindings.findChildViewById(rootView, id);
      if (chips == null) {
        break missingId;
      }

      id = R.id.clear_filters;
      MaterialButton clearFilters = ViewBindings.findChildViewById(rootView, id);
      if (clearFilters == null) {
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

      id = R.id.empty_title;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loading;
      LinearProgressIndicator loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.new_pill;
      MaterialButton newPill = ViewBindings.findChildViewById(rootView, id);
      if (newPill == null) {
        break missingId;
      }

      id = R.id.search;
      TextInputEditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.search_layout;
      TextInputLayout searchLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchLayout == null) {
        break missingId;
      }

      id = R.id.today;
      TextView today = ViewBindings.findChildViewById(rootView, id);
      if (today == null) {
        break missingId;
      }

      // The toolbar id may also appear in other layouts, which is harmless because the search
      // covers only this root's subtree.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded; the cast throws ClassCastException if
      // the root is not a LinearLayout.
      return new FragmentActivityBinding((LinearLayout) rootView, chipAgent, chipErrors, chipLevel,
          chipLive, chipType, chips, clearFilters, empty, emptyBody, emptyTitle, list, loading,
          newPill, search, searchLayout, today, toolbar);
    }
    // getResourceName turns the numeric id into its qualified resource name, such as one ending in
    // id/search, so the message is readable.
    String name = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: " + name);
  }
}
