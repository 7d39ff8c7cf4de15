/*
 * Gives typed access to the feedback_thumb layout: a FrameLayout root with an image and a remove
 * button. Inflating hands the root to bind, which requires both children, image first. The
 * returned binding only stores the three views; nothing here reacts to the button.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

/**
 * ViewBinding for R.layout.feedback_thumb
 */
@SuppressWarnings("unused")
public final class FeedbackThumbBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView image;

  @NonNull
  public final ImageButton remove;

  private FeedbackThumbBinding(@NonNull FrameLayout rootView, @NonNull ImageView image,
      @NonNull ImageButton remove) {
    this.rootView = rootView;
    this.image = image;
    this.remove = remove;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedbackThumbBinding inflate(@NonNull LayoutInflater inflater) {
    // The thumb is inflated detached with no parent layout params. A later addView on a container
    // therefore falls back to that container's default layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedbackThumbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.feedback_thumb, parent, false);
    // Attaching after inflation, instead of letting the inflater do it, keeps the inflate result
    // as the thumb root rather than the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedbackThumbBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.remove;
      ImageButton remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root is a FrameLayout; getRoot returns this same
      // view.
      return new FeedbackThumbBinding((FrameLayout) rootView, image, remove);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
