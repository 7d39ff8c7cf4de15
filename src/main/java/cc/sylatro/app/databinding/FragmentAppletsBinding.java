/*
 * Gives typed access to seven child views of the fragment_applets layout, whose root must be a
 * LinearLayout. inflate inflates the layout, may add it to a parent, and passes the root to bind.
 * bind looks up each id in order and either builds the binding or throws a NullPointerException
 * naming the first missing id.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class FragmentAppletsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout agentAppsList;

  @NonNull
  public final LinearLayout agentAppsPanel;

  @NonNull
  public final MaterialCardView buildApplet;

  @NonNull
  public final MaterialButton buildAppletOpen;

  @NonNull
  public final MaterialButton buildAppletShare;

  @NonNull
  public final MaterialCardView dogMonitor;

  @NonNull
  public final TextView dogMonitorRunning;

  /**
   * Private, so instances come only from bind after every child has been found non-null.
   */
  private FragmentAppletsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout agentAppsList, @NonNull LinearLayout agentAppsPanel,
      @NonNull MaterialCardView buildApplet, @NonNull MaterialButton buildAppletOpen,
      @NonNull MaterialButton buildAppletShare, @NonNull MaterialCardView dogMonitor,
      @NonNull TextView dogMonitorRunning) {
    this.rootView = rootView;
    this.agentAppsList = agentAppsList;
    this.agentAppsPanel = agentAppsPanel;
    this.buildApplet = buildApplet;
    this.buildAppletOpen = buildAppletOpen;
    this.buildAppletShare = buildAppletShare;
    this.dogMonitor = dogMonitor;
    this.dogMonitorRunning = dogMonitorRunning;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAppletsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout_ attributes are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAppletsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so the layout's root, not the parent, is returned and passed
    // to bind.
    View root = inflater.inflate(R.layout.fragment_applets, parent, false);
    // Precondition: attachToParent true requires a non-null parent, because addView is called on
    // it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout because of the cast at construction. Child ids are searched
   * among its descendants, never matching rootView itself.
   */
  @NonNull
  public static FragmentAppletsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported below.
    int id;
    // A failed lookup breaks out of this labelled block with id holding the failed id, which skips
    // the return.
    missingId: {
      id = R.id.agent_apps_list;
      LinearLayout agentAppsList = ViewBindings.findChildViewById(rootView, id);
      if (agentAppsList == null) {
        break missingId;
      }

      id = R.id.agent_apps_panel;
      LinearLayout agentAppsPanel = ViewBindings.findChildViewById(rootView, id);
      if (agentAppsPanel == null) {
        break missingId;
      }

      id = R.id.build_applet;
      MaterialCardView buildApplet = ViewBindings.findChildViewById(rootView, id);
      if (buildApplet == null) {
        break missingId;
      }

      id = R.id.build_applet_open;
      MaterialButton buildAppletOpen = ViewBindings.findChildViewById(rootView, id);
      if (buildAppletOpen == null) {
        break missingId;
      }

      id = R.id.build_applet_share;
      MaterialButton buildAppletShare = ViewBindings.findChildViewById(rootView, id);
      if (buildAppletShare == null) {
        break missingId;
      }

      id = R.id.dog_monitor;
      MaterialCardView dogMonitor = ViewBindings.findChildViewById(rootView, id);
      if (dogMonitor == null) {
        break missingId;
      }

      id = R.id.dog_monitor_running;
      TextView dogMonitorRunning = ViewBindings.findChildViewById(rootView, id);
      if (dogMonitorRunning == null) {
        break missingId;
      }

      // Arguments are positional: the two LinearLayouts and the two MaterialButtons share types,
      // so reordering either pair would compile but mix up the fields.
      return new FragmentAppletsBinding((LinearLayout) rootView, agentAppsList, agentAppsPanel,
          buildApplet, buildAppletOpen, buildAppletShare, dogMonitor, dogMonitorRunning);
    }
    // id is the last one attempted, which is the one that failed; getResourceName gives its
    // package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
