/*
 * Holds typed references to the views of the tour_setup layout, whose root is a NestedScrollView.
 * Both inflate overloads inflate R.layout.tour_setup without attaching it, add the root to the
 * parent only on request, and pass the root to bind. bind looks up each required child by id and
 * builds the holder only when every lookup succeeds. The first child missing in lookup order stops
 * binding with a NullPointerException that names its id. After construction the fields are final
 * and keep pointing at the same views.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;

public final class TourSetupBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as the public scroll field, because bind passes the
   * cast root for both.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton addAgent;

  @NonNull
  public final LinearLayout agents;

  @NonNull
  public final ChipGroup intervals;

  @NonNull
  public final TextView intro;

  @NonNull
  public final ChipGroup kinds;

  @NonNull
  public final LinearLayout needed;

  @NonNull
  public final TextView noAgents;

  @NonNull
  public final LinearLayout optional;

  @NonNull
  public final TextView optionalHeader;

  @NonNull
  public final TextView ready;

  /**
   * Not found by id: this is the layout root itself, so it never refers to a scroll view nested
   * inside the layout.
   */
  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final MaterialButton start;

  @NonNull
  public final TextView startHint;

  private TourSetupBinding(@NonNull NestedScrollView rootView, @NonNull MaterialButton addAgent,
      @NonNull LinearLayout agents, @NonNull ChipGroup intervals, @NonNull TextView intro,
      @NonNull ChipGroup kinds, @NonNull LinearLayout needed, @NonNull TextView noAgents,
      @NonNull LinearLayout optional, @NonNull TextView optionalHeader, @NonNull TextView ready,
      @NonNull NestedScrollView scroll, @NonNull MaterialButton start,
      @NonNull TextView startHint) {
    this.rootView = rootView;
    this.addAgent = addAgent;
    this.agents = agents;
    this.intervals = intervals;
    this.intro = intro;
    this.kinds = kinds;
    this.needed = needed;
    this.noAgents = noAgents;
    this.optional = optional;
    this.optionalHeader = optionalHeader;
    this.ready = ready;
    this.scroll = scroll;
    this.start = start;
    this.startHint = startHint;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TourSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and the caller must add
    // it to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TourSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. A given parent only supplies layout params. Attaching is
    // done by the explicit addView below, so bind always receives the layout root rather than the
    // parent that inflate would return when attaching.
    View root = inflater.inflate(R.layout.tour_setup, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TourSetupBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so a missing view can be named in the exception.
    int id;
    // A break from any check skips the return and lands after the block. At that point id still
    // holds the id of the view that was not found.
    missingId: {
      id = R.id.add_agent;
      // findChildViewById searches below rootView and returns null when no view carries the id,
      // which triggers the break.
      MaterialButton addAgent = ViewBindings.findChildViewById(rootView, id);
      if (addAgent == null) {
        break missingId;
      }

      id = R.id.agents;
      LinearLayout agents = ViewBindings.findChildViewById(rootView, id);
      if (agents == null) {
        break missingId;
      }

      id = R.id.intervals;
      ChipGroup intervals = ViewBindings.findChildViewById(rootView, id);
      if (intervals == null) {
        break missingId;
      }

      id = R.id.intro;
      TextView intro = ViewBindings.findChildViewById(rootView, id);
      if (intro == null) {
        break missingId;
      }

      id = R.id.kinds;
      ChipGroup kinds = ViewBindings.findChildViewById(rootView, id);
      if (kinds == null) {
        break missingId;
      }

      id = R.id.needed;
      LinearLayout needed = ViewBindings.findChildViewById(rootView, id);
      if (needed == null) {
        break missingId;
      }

      id = R.id.no_agents;
      TextView noAgents = ViewBindings.findChildViewById(rootView, id);
      if (noAgents == null) {
        break missingId;
      }

      id = R.id.optional;
      LinearLayout optional = ViewBindings.findChildViewById(rootView, id);
      if (optional == null) {
        break missingId;
      }

      id = R.id.optional_header;
      TextView optionalHeader = ViewBindings.findChildViewById(rootView, id);
      if (optionalHeader == null) {
        break missingId;
      }

      id = R.id.ready;
      TextView ready = ViewBindings.findChildViewById(rootView, id);
      if (ready == null) {
        break missingId;
      }

      // A layout whose root is not a NestedScrollView fails here with ClassCastException, but only
      // after the ten lookups above have succeeded.
      NestedScrollView scroll = (NestedScrollView) rootView;

      id = R.id.start;
      MaterialButton start = ViewBindings.findChildViewById(rootView, id);
      if (start == null) {
        break missingId;
      }

      id = R.id.start_hint;
      TextView startHint = ViewBindings.findChildViewById(rootView, id);
      if (startHint == null) {
        break missingId;
      }

      return new TourSetupBinding((NestedScrollView) rootView, addAgent, agents, intervals, intro,
          kinds, needed, noAgents, optional, optionalHeader, ready, scroll, start, startHint);
    }
    // getResourceName turns the int id into a readable resource name. For example, a layout
    // lacking no_agents fails with a message ending in id/no_agents, because the six checks before
    // it passed and id was set just before its lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
