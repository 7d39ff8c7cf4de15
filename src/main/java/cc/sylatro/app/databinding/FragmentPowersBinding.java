/*
 * Binds the views of the fragment_powers layout into typed fields: two layouts, four text views,
 * two buttons, a scroll view, a card and a toolbar. inflate builds the tree from that layout and
 * hands the root to bind. bind performs eleven lookups in a fixed order and stops at the first id
 * it cannot find, throwing a NullPointerException that names it. A returned binding therefore has
 * all eleven views set, and getRoot returns the LinearLayout that bind was given. Unlike layouts
 * that expose the root twice, no separate root field is kept.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class FragmentPowersBinding implements ViewBinding {
  /**
   * The root passed to bind, cast to LinearLayout; it is not one of the looked-up views.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field holds the view found under the matching id, and bind guarantees it is
   * non-null before construction.
   */
  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final TextView features;

  @NonNull
  public final TextView featuresHeader;

  @NonNull
  public final TextView intro;

  @NonNull
  public final MaterialButton next;

  @NonNull
  public final MaterialButton openFeatures;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final LinearLayout steps;

  @NonNull
  public final TextView summary;

  @NonNull
  public final MaterialCardView summaryCard;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so only bind constructs instances, and only once every argument has been found.
   */
  private FragmentPowersBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull TextView features, @NonNull TextView featuresHeader, @NonNull TextView intro,
      @NonNull MaterialButton next, @NonNull MaterialButton openFeatures,
      @NonNull NestedScrollView scroll, @NonNull LinearLayout steps, @NonNull TextView summary,
      @NonNull MaterialCardView summaryCard, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.features = features;
    this.featuresHeader = featuresHeader;
    this.intro = intro;
    this.next = next;
    this.openFeatures = openFeatures;
    this.scroll = scroll;
    this.steps = steps;
    this.summary = summary;
    this.summaryCard = summaryCard;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPowersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it.
   */
  @NonNull
  public static FragmentPowersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to build the root's layout params. The explicit addView below
    // attaches it, so the value handed to bind is always the layout root.
    View root = inflater.inflate(R.layout.fragment_powers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout from fragment_powers; a root of another class passes all
   * lookups and then fails the cast at construction with ClassCastException.
   */
  @NonNull
  public static FragmentPowersBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.bottom_bar;
      // The generic lookup is cast to the declared type, so a view of the wrong class under an id
      // throws ClassCastException instead of reaching the missing-id path.
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.features;
      TextView features = ViewBindings.findChildViewById(rootView, id);
      if (features == null) {
        break missingId;
      }

      id = R.id.features_header;
      TextView featuresHeader = ViewBindings.findChildViewById(rootView, id);
      if (featuresHeader == null) {
        break missingId;
      }

      id = R.id.intro;
      TextView intro = ViewBindings.findChildViewById(rootView, id);
      if (intro == null) {
        break missingId;
      }

      id = R.id.next;
      MaterialButton next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.open_features;
      MaterialButton openFeatures = ViewBindings.findChildViewById(rootView, id);
      if (openFeatures == null) {
        break missingId;
      }

      id = R.id.scroll;
      // scroll is matched as a NestedScrollView, so the view under this id must be that class or a
      // subclass of it.
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.steps;
      LinearLayout steps = ViewBindings.findChildViewById(rootView, id);
      if (steps == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.summary_card;
      MaterialCardView summaryCard = ViewBindings.findChildViewById(rootView, id);
      if (summaryCard == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeed.
      return new FragmentPowersBinding((LinearLayout) rootView, bottomBar, features, featuresHeader,
          intro, next, openFeatures, scroll, steps, summary, summaryCard, toolbar);
    }
    // Reached only by break, with id naming the failed lookup, for example
    // "cc.sylatro.app:id/steps".
    String missingId = rootView.getResources().getResourceName(id);
    // When several views are absent, only the first in lookup order is reported. With both intro
    // and summary missing, the message names intro.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
