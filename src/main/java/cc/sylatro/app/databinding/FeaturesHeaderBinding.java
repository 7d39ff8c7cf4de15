/*
 * Binds the features_header layout, whose whole content is a single TextView at the root, so there
 * are no child views to look up. inflate builds the view and calls bind, which only checks for
 * null and casts.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cc.sylatro.app.R;

/**
 * A view binding class for the layout features_header.xml.
 */
public final class FeaturesHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private FeaturesHeaderBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static FeaturesHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeaturesHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached with layout params from parent and is added below only on
    // request.
    View root = inflater.inflate(R.layout.features_header, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeaturesHeaderBinding bind(@NonNull View rootView) {
    // With no child lookups, a null root is the only failure bind checks for, and it is reported
    // under the name rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the view passed in is not a TextView.
    return new FeaturesHeaderBinding((TextView) rootView);
  }
}
