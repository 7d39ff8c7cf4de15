/*
 * Binds the dialog_applet_portal layout, a ScrollView that holds a device TextView, a
 * MaterialButton with ID deviceOnly and an AppCompatButton with ID webPortal. inflate builds the
 * view tree and hands it to bind, which checks the three IDs in that order. bind throws a
 * NullPointerException naming the first ID that has no matching view.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.button.MaterialButton;

/**
 * A view binding class for the layout dialog_applet_portal.xml.
 */
public final class DialogAppletPortalBinding implements ViewBinding {
  private final ScrollView rootView;

  public final TextView device;

  /**
   * Looked up as a MaterialButton, unlike webPortal, so the two buttons must be declared with
   * their matching widget types in the layout.
   */
  public final MaterialButton deviceOnly;

  public final AppCompatButton webPortal;

  private DialogAppletPortalBinding(@NonNull ScrollView rootView, @NonNull TextView device,
      @NonNull MaterialButton deviceOnly, @NonNull AppCompatButton webPortal) {
    this.rootView = rootView;
    this.device = device;
    this.deviceOnly = deviceOnly;
    this.webPortal = webPortal;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAppletPortalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAppletPortalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params, but the root is attached only through the explicit
    // addView below.
    View root = inflater.inflate(R.layout.dialog_applet_portal, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAppletPortalBinding bind(@NonNull View rootView) {
    int id;
    // Setting id before each lookup means a break leaves the failing ID in id for the error
    // message.
    missingId: {
      id = R.id.device;
      TextView device = ViewBindings.findChildViewById(rootView, id);
      if (device == null) {
        break missingId;
      }

      id = R.id.deviceOnly;
      MaterialButton deviceOnly = ViewBindings.findChildViewById(rootView, id);
      if (deviceOnly == null) {
        break missingId;
      }

      id = R.id.webPortal;
      AppCompatButton webPortal = ViewBindings.findChildViewById(rootView, id);
      if (webPortal == null) {
        break missingId;
      }

      // The root is cast to ScrollView, which throws ClassCastException if the layout's root is
      // another view type.
      return new DialogAppletPortalBinding((ScrollView) rootView, device, deviceOnly, webPortal);
    }
    // getResourceName turns the missing ID into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
