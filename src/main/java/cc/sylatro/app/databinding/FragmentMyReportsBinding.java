/*
 * Binds the views of the fragment_my_reports layout into typed fields: a text view, four chips, a
 * chip group, a RecyclerView and a toolbar. inflate builds the tree and passes its root to bind,
 * which finds each view by id in a fixed order. bind throws a NullPointerException naming the
 * first id it cannot find, so a returned binding always has every field set. The root field and
 * getRoot give the same LinearLayout.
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
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

public final class FragmentMyReportsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final Chip filterAll;

  @NonNull
  public final Chip filterBugs;

  @NonNull
  public final Chip filterFeatures;

  @NonNull
  public final Chip filterOpen;

  @NonNull
  public final ChipGroup filters;

  @NonNull
  public final RecyclerView list;

  /**
   * The same object as rootView, because bind fills both from one cast of its argument.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final MaterialToolbar toolbar;

  private FragmentMyReportsBinding(@NonNull LinearLayout rootView, @NonNull TextView empty,
      @NonNull Chip filterAll, @NonNull Chip filterBugs, @NonNull Chip filterFeatures,
      @NonNull Chip filterOpen, @NonNull ChipGroup filters, @NonNull RecyclerView list,
      @NonNull LinearLayout root, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.empty = empty;
    this.filterAll = filterAll;
    this.filterBugs = filterBugs;
    this.filterFeatures = filterFeatures;
    this.filterOpen = filterOpen;
    this.filters = filters;
    this.list = list;
    this.root = root;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMyReportsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it.
   * Inflating detached and adding afterwards means bind always sees the layout root rather than
   * the parent.
   */
  @NonNull
  public static FragmentMyReportsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_my_reports, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMyReportsBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.empty;
      // The generic lookup is cast to each declared type, so a view of a different class under one
      // of these ids fails with ClassCastException rather than the missing-id message.
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.filter_all;
      Chip filterAll = ViewBindings.findChildViewById(rootView, id);
      if (filterAll == null) {
        break missingId;
      }

      id = R.id.filter_bugs;
      Chip filterBugs = ViewBindings.findChildViewById(rootView, id);
      if (filterBugs == null) {
        break missingId;
      }

      id = R.id.filter_features;
      Chip filterFeatures = ViewBindings.findChildViewById(rootView, id);
      if (filterFeatures == null) {
        break missingId;
      }

      id = R.id.filter_open;
      Chip filterOpen = ViewBindings.findChildViewById(rootView, id);
      if (filterOpen == null) {
        break missingId;
      }

      id = R.id.filters;
      ChipGroup filters = ViewBindings.findChildViewById(rootView, id);
      if (filters == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // root comes from rootView itself, not from a lookup, so it needs no id check and leaves id
      // unchanged. A root that is not a LinearLayout throws ClassCastException here.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed.
      return new FragmentMyReportsBinding((LinearLayout) rootView, empty, filterAll, filterBugs,
          filterFeatures, filterOpen, filters, list, root, toolbar);
    }
    // id still names the failed lookup. For example, a missing list is reported as
    // "cc.sylatro.app:id/list".
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view in lookup order is named. For example, with both filters and
    // toolbar absent, only filters is reported, because its check breaks first.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
