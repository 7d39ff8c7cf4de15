/*
 * Binds the views of the fragment_more layout into typed fields. inflate builds the view tree from
 * that layout and hands its root to bind. bind looks up 18 child ids in a fixed order and wraps 17
 * of them in MoreRowBinding objects, keeping the toolbar as a plain MaterialToolbar. The
 * constructor is private, so an instance exists only after every lookup has succeeded; the first
 * id that cannot be found ends the lookups with a NullPointerException naming that id, and getRoot
 * returns the same LinearLayout that bind was given.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.appbar.MaterialToolbar;

public final class FragmentMoreBinding implements ViewBinding {
  /**
   * Holds the LinearLayout that bind cast from its argument, and is the object getRoot returns.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each MoreRowBinding field wraps the row view found under the matching id. None is null,
   * because bind throws before construction if any row is missing.
   */
  @NonNull
  public final MoreRowBinding about;

  @NonNull
  public final MoreRowBinding access;

  @NonNull
  public final MoreRowBinding adbSetup;

  @NonNull
  public final MoreRowBinding checkUpdates;

  @NonNull
  public final MoreRowBinding controlCenter;

  @NonNull
  public final MoreRowBinding features;

  @NonNull
  public final MoreRowBinding linkWebView;

  @NonNull
  public final MoreRowBinding myReports;

  @NonNull
  public final MoreRowBinding networkDevices;

  @NonNull
  public final MoreRowBinding openActivity;

  @NonNull
  public final MoreRowBinding relay;

  @NonNull
  public final MoreRowBinding reportBug;

  @NonNull
  public final MoreRowBinding requestFeature;

  @NonNull
  public final MoreRowBinding settings;

  @NonNull
  public final MoreRowBinding softwareAccess;

  @NonNull
  public final MoreRowBinding tailscaleSetup;

  /**
   * The toolbar is the only looked-up view kept as the view itself rather than wrapped in a
   * MoreRowBinding.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MoreRowBinding whatCan;

  private FragmentMoreBinding(@NonNull LinearLayout rootView, @NonNull MoreRowBinding about,
      @NonNull MoreRowBinding access, @NonNull MoreRowBinding adbSetup,
      @NonNull MoreRowBinding checkUpdates, @NonNull MoreRowBinding controlCenter,
      @NonNull MoreRowBinding features, @NonNull MoreRowBinding linkWebView,
      @NonNull MoreRowBinding myReports, @NonNull MoreRowBinding networkDevices,
      @NonNull MoreRowBinding openActivity, @NonNull MoreRowBinding relay,
      @NonNull MoreRowBinding reportBug, @NonNull MoreRowBinding requestFeature,
      @NonNull MoreRowBinding settings, @NonNull MoreRowBinding softwareAccess,
      @NonNull MoreRowBinding tailscaleSetup, @NonNull MaterialToolbar toolbar,
      @NonNull MoreRowBinding whatCan) {
    this.rootView = rootView;
    this.about = about;
    this.access = access;
    this.adbSetup = adbSetup;
    this.checkUpdates = checkUpdates;
    this.controlCenter = controlCenter;
    this.features = features;
    this.linkWebView = linkWebView;
    this.myReports = myReports;
    this.networkDevices = networkDevices;
    this.openActivity = openActivity;
    this.relay = relay;
    this.reportBug = reportBug;
    this.requestFeature = requestFeature;
    this.settings = settings;
    this.softwareAccess = softwareAccess;
    this.tailscaleSetup = tailscaleSetup;
    this.toolbar = toolbar;
    this.whatCan = whatCan;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout attributes have no container to resolve against
   * and the root stays detached until the caller adds it somewhere.
   */
  @NonNull
  public static FragmentMoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it
   * directly.
   */
  @NonNull
  public static FragmentMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout params are built for that container's type.
    // Attaching is left to the explicit addView below, so the returned view is always the layout
    // root and never the parent.
    View root = inflater.inflate(R.layout.fragment_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the layout root rather than the parent, so its lookups search the inflated
    // tree whether or not it was attached.
    return bind(root);
  }

  /**
   * rootView must itself be a LinearLayout whose tree came from fragment_more; a different root
   * class makes the final cast throw ClassCastException after all lookups pass.
   */
  @NonNull
  public static FragmentMoreBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first so a missing view can be reported by name.
    int id;
    // The labelled block lets any failed lookup leave with break while id keeps its value. When
    // every lookup succeeds, the return inside the block means the code after it never runs.
    missingId: {
      id = R.id.about;
      // findChildViewById searches below rootView; a null result jumps to the error path with id
      // still set to this lookup.
      View about = ViewBindings.findChildViewById(rootView, id);
      if (about == null) {
        break missingId;
      }
      // Each row's nested binding is built as soon as its view is found, so its own checks run
      // before the next id is searched.
      MoreRowBinding binding_about = MoreRowBinding.bind(about);

      id = R.id.access;
      View access = ViewBindings.findChildViewById(rootView, id);
      if (access == null) {
        break missingId;
      }
      MoreRowBinding binding_access = MoreRowBinding.bind(access);

      id = R.id.adb_setup;
      View adbSetup = ViewBindings.findChildViewById(rootView, id);
      if (adbSetup == null) {
        break missingId;
      }
      MoreRowBinding binding_adbSetup = MoreRowBinding.bind(adbSetup);

      id = R.id.check_updates;
      View checkUpdates = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdates == null) {
        break missingId;
      }
      MoreRowBinding binding_checkUpdates = MoreRowBinding.bind(checkUpdates);

      id = R.id.control_center;
      View controlCenter = ViewBindings.findChildViewById(rootView, id);
      if (controlCenter == null) {
        break missingId;
      }
      MoreRowBinding binding_controlCenter = MoreRowBinding.bind(controlCenter);

      id = R.id.features;
      View features = ViewBindings.findChildViewById(rootView, id);
      if (features == null) {
        break missingId;
      }
      MoreRowBinding binding_features = MoreRowBinding.bind(features);

      id = R.id.link_web_view;
      View linkWebView = ViewBindings.findChildViewById(rootView, id);
      if (linkWebView == null) {
        break missingId;
      }
      MoreRowBinding binding_linkWebView = MoreRowBinding.bind(linkWebView);

      id = R.id.my_reports;
      View myReports = ViewBindings.findChildViewById(rootView, id);
      if (myReports == null) {
        break missingId;
      }
      MoreRowBinding binding_myReports = MoreRowBinding.bind(myReports);

      id = R.id.network_devices;
      View networkDevices = ViewBindings.findChildViewById(rootView, id);
      if (networkDevices == null) {
        break missingId;
      }
      MoreRowBinding binding_networkDevices = MoreRowBinding.bind(networkDevices);

      id = R.id.open_activity;
      View openActivity = ViewBindings.findChildViewById(rootView, id);
      if (openActivity == null) {
        break missingId;
      }
      MoreRowBinding binding_openActivity = MoreRowBinding.bind(openActivity);

      id = R.id.relay;
      View relay = ViewBindings.findChildViewById(rootView, id);
      if (relay == null) {
        break missingId;
      }
      MoreRowBinding binding_relay = MoreRowBinding.bind(relay);

      id = R.id.report_bug;
      View reportBug = ViewBindings.findChildViewById(rootView, id);
      if (reportBug == null) {
        break missingId;
      }
      MoreRowBinding binding_reportBug = MoreRowBinding.bind(reportBug);

      id = R.id.request_feature;
      View requestFeature = ViewBindings.findChildViewById(rootView, id);
      if (requestFeature == null) {
        break missingId;
      }
      MoreRowBinding binding_requestFeature = MoreRowBinding.bind(requestFeature);

      id = R.id.settings;
      View settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }
      MoreRowBinding binding_settings = MoreRowBinding.bind(settings);

      id = R.id.software_access;
      View softwareAccess = ViewBindings.findChildViewById(rootView, id);
      if (softwareAccess == null) {
        break missingId;
      }
      MoreRowBinding binding_softwareAccess = MoreRowBinding.bind(softwareAccess);

      id = R.id.tailscale_setup;
      View tailscaleSetup = ViewBindings.findChildViewById(rootView, id);
      if (tailscaleSetup == null) {
        break missingId;
      }
      MoreRowBinding binding_tailscaleSetup = MoreRowBinding.bind(tailscaleSetup);

      id = R.id.toolbar;
      // The lookup result is assigned straight to MaterialToolbar, so a view of another class
      // under this id fails that implicit cast with ClassCastException instead of reaching the
      // missing-id message.
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Lookups stop at the first failure. With both relay and whatCan missing, the relay check
      // breaks first, so the message names relay and whatCan is never searched.
      id = R.id.what_can;
      View whatCan = ViewBindings.findChildViewById(rootView, id);
      if (whatCan == null) {
        break missingId;
      }
      MoreRowBinding binding_whatCan = MoreRowBinding.bind(whatCan);

      // Every lookup has passed at this point, and the cast of rootView is the last check before
      // construction.
      return new FragmentMoreBinding((LinearLayout) rootView, binding_about, binding_access,
          binding_adbSetup, binding_checkUpdates, binding_controlCenter, binding_features,
          binding_linkWebView, binding_myReports, binding_networkDevices, binding_openActivity,
          binding_relay, binding_reportBug, binding_requestFeature, binding_settings,
          binding_softwareAccess, binding_tailscaleSetup, toolbar, binding_whatCan);
    }
    // Reached only through a break, so id still holds the lookup that failed. For example,
    // R.id.relay gives a name of the form "cc.sylatro.app:id/relay".
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException whose message is the fixed prefix
    // followed by the full resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
