/*
 * Holds direct references to the views of the fragment_home layout so callers can reach them
 * without repeated lookups. Either inflate overload builds the view tree and hands it to bind.
 * bind finds each required child by ID and either returns a fully populated binding or throws,
 * naming the first ID it could not find. getRoot returns the CoordinatorLayout at the top of that
 * tree.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.appbar.MaterialToolbar;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout banners;

  @NonNull
  public final LinearLayout brand;

  @NonNull
  public final ImageView brandIcon;

  @NonNull
  public final ImageView brandWordmark;

  @NonNull
  public final FrameLayout sceneFrame;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearLayout top;

  private FragmentHomeBinding(@NonNull CoordinatorLayout rootView, @NonNull LinearLayout banners,
      @NonNull LinearLayout brand, @NonNull ImageView brandIcon,
      @NonNull ImageView brandWordmark, @NonNull FrameLayout sceneFrame,
      @NonNull MaterialToolbar toolbar, @NonNull LinearLayout top) {
    this.rootView = rootView;
    this.banners = banners;
    this.brand = brand;
    this.brandIcon = brandIcon;
    this.brandWordmark = brandWordmark;
    this.sceneFrame = sceneFrame;
    this.toolbar = toolbar;
    this.top = top;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false still lets a non-null parent supply layout parameters.
    // bind then always receives this layout's own root, not the parent. Attaching is left to the
    // explicit addView, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes its ID into id before searching, so a break leaves id naming exactly the
    // first missing view. For example, if banners and brand are found but brand_icon is not, the
    // search stops there and later IDs are never checked.
    missingId: {
      id = R.id.banners;
      LinearLayout banners = ViewBindings.findChildViewById(rootView, id);
      if (banners == null) {
        break missingId;
      }

      id = R.id.brand;
      LinearLayout brand = ViewBindings.findChildViewById(rootView, id);
      if (brand == null) {
        break missingId;
      }

      id = R.id.brand_icon;
      ImageView brandIcon = ViewBindings.findChildViewById(rootView, id);
      if (brandIcon == null) {
        break missingId;
      }

      id = R.id.brand_wordmark;
      ImageView brandWordmark = ViewBindings.findChildViewById(rootView, id);
      if (brandWordmark == null) {
        break missingId;
      }

      id = R.id.sceneFrame;
      FrameLayout sceneFrame = ViewBindings.findChildViewById(rootView, id);
      if (sceneFrame == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.top;
      LinearLayout top = ViewBindings.findChildViewById(rootView, id);
      if (top == null) {
        break missingId;
      }

      // Reached only when all seven views were found. The cast requires the inflated root itself
      // to be a CoordinatorLayout; otherwise a ClassCastException is raised instead of the
      // missing-view error.
      return new FragmentHomeBinding((CoordinatorLayout) rootView, banners, brand, brandIcon,
          brandWordmark, sceneFrame, toolbar, top);
    }
    // Turns the numeric ID into its full resource name, such as one ending in id/brand_icon, so
    // the exception text points to the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
