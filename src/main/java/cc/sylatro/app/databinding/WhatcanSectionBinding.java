/*
 * Holds typed references to the views of the whatcan_section layout, rooted at a LinearLayout. The
 * inflate overloads inflate R.layout.whatcan_section and delegate to bind. bind requires the
 * children intro and title and throws a NullPointerException naming whichever one it fails to find
 * first.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

public final class WhatcanSectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView intro;

  @NonNull
  public final TextView title;

  private WhatcanSectionBinding(@NonNull LinearLayout rootView, @NonNull TextView intro,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.intro = intro;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WhatcanSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WhatcanSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false inflate returns the section root. A true attachToParent then
    // requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.whatcan_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WhatcanSectionBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so a missing view can be named in the exception.
    int id;
    // A failed lookup breaks out of this block, leaving id set to the id that was not found.
    missingId: {
      id = R.id.intro;
      TextView intro = ViewBindings.findChildViewById(rootView, id);
      if (intro == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root cast throws ClassCastException for a root that is not a LinearLayout, after both
      // children were found.
      return new WhatcanSectionBinding((LinearLayout) rootView, intro, title);
    }
    // For example, if only title is missing, the intro check passes and the message ends with
    // id/title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
