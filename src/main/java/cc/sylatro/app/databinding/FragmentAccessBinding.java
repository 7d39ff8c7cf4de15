/*
 * Gives typed access to the fragment_access layout: a LinearLayout root holding a MaterialToolbar,
 * a NestedScrollView, two MaterialButtons and five LinearLayout containers. Inflation passes the
 * root to bind, which looks up the nine required children and returns the binding only when all
 * exist. A missing child ends the lookups at once and surfaces as a NullPointerException naming
 * its resource. The binding holds references only and sets up no toolbar, scroll or button
 * behavior.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

/**
 * ViewBinding for R.layout.fragment_access
 */
@SuppressWarnings("unused")
public final class FragmentAccessBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout accessContent;

  @NonNull
  public final MaterialButton appInfo;

  /**
   * needs and needsHeader, like ok and okHeader, are separate lookups. bind does not check where a
   * header sits relative to its list.
   */
  @NonNull
  public final LinearLayout needs;

  @NonNull
  public final LinearLayout needsHeader;

  @NonNull
  public final LinearLayout ok;

  @NonNull
  public final LinearLayout okHeader;

  /**
   * This is a NestedScrollView, not a framework ScrollView. The layout must use that class for the
   * id scroll, or bind fails with ClassCastException.
   */
  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final MaterialButton showHow;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Parameter order follows the fields. Five parameters are LinearLayouts, so swapping two of them
   * compiles but wires the wrong containers.
   */
  private FragmentAccessBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout accessContent, @NonNull MaterialButton appInfo,
      @NonNull LinearLayout needs, @NonNull LinearLayout needsHeader, @NonNull LinearLayout ok,
      @NonNull LinearLayout okHeader, @NonNull NestedScrollView scroll,
      @NonNull MaterialButton showHow, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.accessContent = accessContent;
    this.appInfo = appInfo;
    this.needs = needs;
    this.needsHeader = needsHeader;
    this.ok = ok;
    this.okHeader = okHeader;
    this.scroll = scroll;
    this.showHow = showHow;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater sees the parent only for layout params. Attachment is done separately below so
    // that this call returns the new root, not the parent.
    View root = inflater.inflate(R.layout.fragment_access, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAccessBinding bind(@NonNull View rootView) {
    int id;
    // These ids are snake_case while the fields are camelCase. A failure names the resource, e.g.
    // "cc.sylatro.app:id/needs_header" for the field needsHeader.
    missingId: {
      // Checks follow alphabetical id order starting here, so if both needs and show_how are
      // missing, the error names needs.
      id = R.id.access_content;
      LinearLayout accessContent = ViewBindings.findChildViewById(rootView, id);
      if (accessContent == null) {
        break missingId;
      }

      id = R.id.app_info;
      MaterialButton appInfo = ViewBindings.findChildViewById(rootView, id);
      if (appInfo == null) {
        break missingId;
      }

      id = R.id.needs;
      LinearLayout needs = ViewBindings.findChildViewById(rootView, id);
      if (needs == null) {
        break missingId;
      }

      id = R.id.needs_header;
      LinearLayout needsHeader = ViewBindings.findChildViewById(rootView, id);
      if (needsHeader == null) {
        break missingId;
      }

      id = R.id.ok;
      LinearLayout ok = ViewBindings.findChildViewById(rootView, id);
      if (ok == null) {
        break missingId;
      }

      id = R.id.ok_header;
      LinearLayout okHeader = ViewBindings.findChildViewById(rootView, id);
      if (okHeader == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.show_how;
      MaterialButton showHow = ViewBindings.findChildViewById(rootView, id);
      if (showHow == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all nine children were found. The cast throws ClassCastException if the
      // root is not a LinearLayout.
      return new FragmentAccessBinding((LinearLayout) rootView, accessContent, appInfo, needs,
          needsHeader, ok, okHeader, scroll, showHow, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
