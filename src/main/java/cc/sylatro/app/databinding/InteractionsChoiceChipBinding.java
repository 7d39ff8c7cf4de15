/*
 * Wraps a layout that is a single Chip with no child views, so the binding holds only the root.
 * Inflation passes through bind, but bind does no id lookups.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cc.sylatro.app.R;

import com.google.android.material.chip.Chip;

public final class InteractionsChoiceChipBinding implements ViewBinding {
  @NonNull
  private final Chip rootView;

  private InteractionsChoiceChipBinding(@NonNull Chip rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Chip getRoot() {
    return rootView;
  }

  @NonNull
  public static InteractionsChoiceChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InteractionsChoiceChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.interactions_choice_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InteractionsChoiceChipBinding bind(@NonNull View rootView) {
    // With no children to look up there is no missing-id branch. A null root is rejected here with
    // its own message, and a root that is not a Chip fails at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new InteractionsChoiceChipBinding((Chip) rootView);
  }
}
