/*
 * Wraps the view tree inflated from fragment_report_detail, giving one final field for each
 * required view so callers can reach views without searching by id. Both inflate methods end in
 * bind, and a caller that already holds a tree can call bind directly. bind resolves nineteen ids
 * in a fixed order. At the first id with no matching view it throws a NullPointerException naming
 * that id, so a finished binding never holds a null view. The object keeps only these references,
 * and getRoot hands back the outer LinearLayout.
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

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

/** ViewBinding for fragment_report_detail.xml. */
public final class FragmentReportDetailBinding implements ViewBinding {
  /**
   * Outer view of the tree. bind casts the view it is given to LinearLayout, so the layout's top
   * element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton confirm;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final LinearLayout context;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView filed;

  @NonNull
  public final LinearLayout history;

  @NonNull
  public final LinearLayout images;

  @NonNull
  public final LinearLayout imagesSection;

  @NonNull
  public final RecyclerView logList;

  @NonNull
  public final TextView logNone;

  @NonNull
  public final MaterialButton logToggle;

  @NonNull
  public final TextView missing;

  @NonNull
  public final TextView noAutofix;

  /**
   * Same object as rootView. bind fills it by casting rootView, not by an id lookup.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final TextView status;

  @NonNull
  public final MaterialButton stillBroken;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearLayout verifyBar;

  @NonNull
  public final TextView verifyHint;

  /**
   * Private, so the only way shown to build an instance is bind, which has already null-checked
   * every view it passes in.
   */
  private FragmentReportDetailBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton confirm, @NonNull LinearLayout content,
      @NonNull LinearLayout context, @NonNull TextView description, @NonNull TextView filed,
      @NonNull LinearLayout history, @NonNull LinearLayout images,
      @NonNull LinearLayout imagesSection, @NonNull RecyclerView logList,
      @NonNull TextView logNone, @NonNull MaterialButton logToggle, @NonNull TextView missing,
      @NonNull TextView noAutofix, @NonNull LinearLayout root, @NonNull NestedScrollView scroll,
      @NonNull TextView status, @NonNull MaterialButton stillBroken, @NonNull MaterialToolbar toolbar,
      @NonNull LinearLayout verifyBar, @NonNull TextView verifyHint) {
    this.rootView = rootView;
    this.confirm = confirm;
    this.content = content;
    this.context = context;
    this.description = description;
    this.filed = filed;
    this.history = history;
    this.images = images;
    this.imagesSection = imagesSection;
    this.logList = logList;
    this.logNone = logNone;
    this.logToggle = logToggle;
    this.missing = missing;
    this.noAutofix = noAutofix;
    this.root = root;
    this.scroll = scroll;
    this.status = status;
    this.stillBroken = stillBroken;
    this.toolbar = toolbar;
    this.verifyBar = verifyBar;
    this.verifyHint = verifyHint;
  }

  /**
   * Returns the LinearLayout stored at construction, without any new search.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReportDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReportDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so the inflater returns the layout's own root instead of the parent. The
    // parent only supplies layout params. Attaching is done by hand below, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_report_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReportDetailBinding bind(@NonNull View rootView) {
    // Looks up every child view; the first missing one is reported by its resource name.
    int id;
    // Each step stores its id before searching, so a break leaves id holding the one that failed.
    // If every lookup succeeds, the return at the end of the block runs and the throw is skipped.
    missingId: {
      id = R.id.confirm;
      // findChildViewById searches the views below rootView and returns null when none has this
      // id. R.id values are shared across layouts, so only views inside this tree count.
      MaterialButton confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.context;
      LinearLayout context = ViewBindings.findChildViewById(rootView, id);
      if (context == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.filed;
      TextView filed = ViewBindings.findChildViewById(rootView, id);
      if (filed == null) {
        break missingId;
      }

      id = R.id.history;
      LinearLayout history = ViewBindings.findChildViewById(rootView, id);
      if (history == null) {
        break missingId;
      }

      id = R.id.images;
      LinearLayout images = ViewBindings.findChildViewById(rootView, id);
      if (images == null) {
        break missingId;
      }

      id = R.id.images_section;
      LinearLayout imagesSection = ViewBindings.findChildViewById(rootView, id);
      if (imagesSection == null) {
        break missingId;
      }

      id = R.id.log_list;
      RecyclerView logList = ViewBindings.findChildViewById(rootView, id);
      if (logList == null) {
        break missingId;
      }

      id = R.id.log_none;
      TextView logNone = ViewBindings.findChildViewById(rootView, id);
      if (logNone == null) {
        break missingId;
      }

      id = R.id.log_toggle;
      MaterialButton logToggle = ViewBindings.findChildViewById(rootView, id);
      if (logToggle == null) {
        break missingId;
      }

      id = R.id.missing;
      TextView missing = ViewBindings.findChildViewById(rootView, id);
      if (missing == null) {
        break missingId;
      }

      id = R.id.no_autofix;
      TextView noAutofix = ViewBindings.findChildViewById(rootView, id);
      if (noAutofix == null) {
        break missingId;
      }

      // Not a lookup. If rootView is not a LinearLayout, this cast throws ClassCastException here,
      // after the thirteen lookups above have passed and before the remaining six run.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.still_broken;
      MaterialButton stillBroken = ViewBindings.findChildViewById(rootView, id);
      if (stillBroken == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.verify_bar;
      LinearLayout verifyBar = ViewBindings.findChildViewById(rootView, id);
      if (verifyBar == null) {
        break missingId;
      }

      id = R.id.verify_hint;
      TextView verifyHint = ViewBindings.findChildViewById(rootView, id);
      if (verifyHint == null) {
        break missingId;
      }

      // Every lookup has passed. rootView goes in twice: once as the private rootView and once as
      // the public root field.
      return new FragmentReportDetailBinding((LinearLayout) rootView, confirm, content, context,
          description, filed, history, images, imagesSection, logList, logNone, logToggle, missing,
          noAutofix, root, scroll, status, stillBroken, toolbar, verifyBar, verifyHint);
    }
    // Reached only through a break. getResourceName gives the failed id as package:type/entry, so
    // a missing filed view yields a message ending in id/filed. The local variable may share the
    // label's name because Java keeps labels and variables apart.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
