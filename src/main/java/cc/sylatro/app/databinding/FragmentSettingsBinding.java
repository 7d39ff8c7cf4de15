/*
 * Gives typed access to the views of the settings screen layout. inflate builds
 * R.layout.fragment_settings without attaching it, optionally adds it to a parent, then hands the
 * root to bind. bind looks up every required child by id in alphabetical order of the ids and
 * wraps each row view in a SettingsRowBinding or SettingsSwitchRowBinding. It then passes all of
 * them to the private constructor, which only stores them. ownKeys, scroll and toolbar are kept as
 * the plain views themselves. The first id that cannot be found stops the lookups and is reported
 * in a NullPointerException, so a binding is only ever returned when every lookup succeeded.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.appbar.MaterialToolbar;

/**
 * Holds the view references for one inflated copy of the layout. Instances come only from bind,
 * either directly or through inflate. Every field is final, so a binding keeps pointing at the
 * same views for its whole life; a fresh layout needs a fresh binding.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot. bind fills it by casting the view it was given, so the
   * layout's top element must be a CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Each field typed SettingsRowBinding or SettingsSwitchRowBinding holds the result of that
   * class's bind, called on the view carrying the same id. Callers therefore reach a row's inner
   * views through these objects rather than through the row view itself.
   */
  @NonNull
  public final SettingsRowBinding alertFrequency;

  @NonNull
  public final SettingsRowBinding alertRecipient;

  @NonNull
  public final SettingsRowBinding alertTest;

  @NonNull
  public final SettingsRowBinding alertWhat;

  /**
   * Switch rows and plain rows differ only in which binding class wraps them. The type declared
   * here must match the wrapper created in bind, or the constructor call at the end of bind will
   * not compile.
   */
  @NonNull
  public final SettingsSwitchRowBinding alwaysOn;

  @NonNull
  public final SettingsSwitchRowBinding autoUpdateOffers;

  /**
   * Shares its name with the static bind method. Java keeps fields and methods apart, so
   * binding.bind is this row while FragmentSettingsBinding.bind(view) performs the lookups.
   */
  @NonNull
  public final SettingsRowBinding bind;

  @NonNull
  public final SettingsSwitchRowBinding capturesAgentFiles;

  @NonNull
  public final SettingsSwitchRowBinding capturesAgentUpload;

  @NonNull
  public final SettingsRowBinding capturesKeep;

  @NonNull
  public final SettingsSwitchRowBinding capturesOwnerFiles;

  @NonNull
  public final SettingsRowBinding capturesOwnerUpload;

  @NonNull
  public final SettingsSwitchRowBinding capturesShareAll;

  @NonNull
  public final SettingsRowBinding cert;

  @NonNull
  public final SettingsRowBinding checkUpdates;

  @NonNull
  public final SettingsRowBinding clear;

  @NonNull
  public final SettingsRowBinding commit;

  @NonNull
  public final SettingsSwitchRowBinding crashReports;

  @NonNull
  public final SettingsRowBinding deleteAll;

  @NonNull
  public final SettingsRowBinding export;

  @NonNull
  public final SettingsSwitchRowBinding feedbackUpload;

  @NonNull
  public final SettingsSwitchRowBinding internetCallbacks;

  @NonNull
  public final SettingsRowBinding keep;

  @NonNull
  public final SettingsSwitchRowBinding lockscreenText;

  @NonNull
  public final SettingsRowBinding logVisibility;

  @NonNull
  public final SettingsSwitchRowBinding maxControl;

  @NonNull
  public final SettingsRowBinding notifCapture;

  @NonNull
  public final SettingsRowBinding notifListener;

  @NonNull
  public final SettingsRowBinding notifNotices;

  @NonNull
  public final SettingsRowBinding notifQuestions;

  @NonNull
  public final SettingsSwitchRowBinding openOnArrival;

  @NonNull
  public final SettingsSwitchRowBinding outboundLog;

  /**
   * Stored as the LinearLayout itself, with no row binding around it. bind's generic lookup casts
   * to this type, so changing the element's class in the layout causes a ClassCastException there.
   */
  @NonNull
  public final LinearLayout ownKeys;

  @NonNull
  public final SettingsRowBinding ownKeysWhat;

  @NonNull
  public final SettingsRowBinding port;

  @NonNull
  public final SettingsRowBinding privacyPolicy;

  @NonNull
  public final SettingsSwitchRowBinding remoteView;

  /**
   * A plain view, like ownKeys. It is typed as NestedScrollView, so the layout element with this
   * id must be that class or a subclass.
   */
  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final SettingsSwitchRowBinding speakUrgent;

  @NonNull
  public final SettingsRowBinding spec;

  @NonNull
  public final SettingsRowBinding terms;

  @NonNull
  public final SettingsRowBinding theme;

  /**
   * Kept as the toolbar view itself. Callers configure it directly, since no wrapper binding sits
   * in between.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final SettingsSwitchRowBinding usageTallies;

  @NonNull
  public final SettingsRowBinding usageWhat;

  @NonNull
  public final SettingsRowBinding version;

  /**
   * The parameter order must match the argument order in bind's final return exactly. Most
   * parameters share the type SettingsRowBinding or SettingsSwitchRowBinding, so swapping two of
   * them still compiles and silently puts the wrong row in a field. When adding a view, insert it
   * at the same alphabetical position in the fields, the parameters, the assignments, the lookups
   * and the final call.
   */
  private FragmentSettingsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull SettingsRowBinding alertFrequency, @NonNull SettingsRowBinding alertRecipient,
      @NonNull SettingsRowBinding alertTest, @NonNull SettingsRowBinding alertWhat,
      @NonNull SettingsSwitchRowBinding alwaysOn,
      @NonNull SettingsSwitchRowBinding autoUpdateOffers, @NonNull SettingsRowBinding bind,
      @NonNull SettingsSwitchRowBinding capturesAgentFiles,
      @NonNull SettingsSwitchRowBinding capturesAgentUpload,
      @NonNull SettingsRowBinding capturesKeep,
      @NonNull SettingsSwitchRowBinding capturesOwnerFiles,
      @NonNull SettingsRowBinding capturesOwnerUpload,
      @NonNull SettingsSwitchRowBinding capturesShareAll, @NonNull SettingsRowBinding cert,
      @NonNull SettingsRowBinding checkUpdates, @NonNull SettingsRowBinding clear,
      @NonNull SettingsRowBinding commit, @NonNull SettingsSwitchRowBinding crashReports,
      @NonNull SettingsRowBinding deleteAll, @NonNull SettingsRowBinding export,
      @NonNull SettingsSwitchRowBinding feedbackUpload,
      @NonNull SettingsSwitchRowBinding internetCallbacks, @NonNull SettingsRowBinding keep,
      @NonNull SettingsSwitchRowBinding lockscreenText,
      @NonNull SettingsRowBinding logVisibility, @NonNull SettingsSwitchRowBinding maxControl,
      @NonNull SettingsRowBinding notifCapture, @NonNull SettingsRowBinding notifListener,
      @NonNull SettingsRowBinding notifNotices, @NonNull SettingsRowBinding notifQuestions,
      @NonNull SettingsSwitchRowBinding openOnArrival,
      @NonNull SettingsSwitchRowBinding outboundLog, @NonNull LinearLayout ownKeys,
      @NonNull SettingsRowBinding ownKeysWhat, @NonNull SettingsRowBinding port,
      @NonNull SettingsRowBinding privacyPolicy, @NonNull SettingsSwitchRowBinding remoteView,
      @NonNull NestedScrollView scroll, @NonNull SettingsSwitchRowBinding speakUrgent,
      @NonNull SettingsRowBinding spec, @NonNull SettingsRowBinding terms,
      @NonNull SettingsRowBinding theme, @NonNull MaterialToolbar toolbar,
      @NonNull SettingsSwitchRowBinding usageTallies, @NonNull SettingsRowBinding usageWhat,
      @NonNull SettingsRowBinding version) {
    // Assignments only, with no null or type checks. All validation happens in bind before this
    // constructor is reached.
    this.rootView = rootView;
    this.alertFrequency = alertFrequency;
    this.alertRecipient = alertRecipient;
    this.alertTest = alertTest;
    this.alertWhat = alertWhat;
    this.alwaysOn = alwaysOn;
    this.autoUpdateOffers = autoUpdateOffers;
    this.bind = bind;
    this.capturesAgentFiles = capturesAgentFiles;
    this.capturesAgentUpload = capturesAgentUpload;
    this.capturesKeep = capturesKeep;
    this.capturesOwnerFiles = capturesOwnerFiles;
    this.capturesOwnerUpload = capturesOwnerUpload;
    this.capturesShareAll = capturesShareAll;
    this.cert = cert;
    this.checkUpdates = checkUpdates;
    this.clear = clear;
    this.commit = commit;
    this.crashReports = crashReports;
    this.deleteAll = deleteAll;
    this.export = export;
    this.feedbackUpload = feedbackUpload;
    this.internetCallbacks = internetCallbacks;
    this.keep = keep;
    this.lockscreenText = lockscreenText;
    this.logVisibility = logVisibility;
    this.maxControl = maxControl;
    this.notifCapture = notifCapture;
    this.notifListener = notifListener;
    this.notifNotices = notifNotices;
    this.notifQuestions = notifQuestions;
    this.openOnArrival = openOnArrival;
    this.outboundLog = outboundLog;
    this.ownKeys = ownKeys;
    this.ownKeysWhat = ownKeysWhat;
    this.port = port;
    this.privacyPolicy = privacyPolicy;
    this.remoteView = remoteView;
    this.scroll = scroll;
    this.speakUrgent = speakUrgent;
    this.spec = spec;
    this.terms = terms;
    this.theme = theme;
    this.toolbar = toolbar;
    this.usageTallies = usageTallies;
    this.usageWhat = usageWhat;
    this.version = version;
  }

  /**
   * Returns the same CoordinatorLayout that bind received. After inflate it is the layout's own
   * top view, not the parent passed in.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and attaches nothing. The caller must add getRoot() to a container
   * itself if the view is to be shown.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent requires a non-null parent. With attachToParent true and parent null, the
   * addView call below throws a NullPointerException.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed here, even when attaching is wanted. LayoutInflater returns the
    // parent rather than the inflated view when asked to attach, and bind needs the layout's own
    // root. Passing the parent still lets the inflater build layout params that suit that parent.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // Attaching is done by hand after inflation, so root stays the inflated top view whichever way
    // attachToParent is set.
    if (attachToParent) {
      parent.addView(root);
    }
    // All id lookups and wrapping happen in bind, so inflate and a direct bind call on an existing
    // view produce the same kind of binding.
    return bind(root);
  }

  /**
   * Checks the ids in alphabetical order and stops at the first one missing. If several views are
   * absent, only the alphabetically first is named, for example alertTest before cert. rootView
   * must be the layout's top view and a CoordinatorLayout, since it is cast at the end.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // A break from any check leaves this labeled block, skipping the return, and falls through to
    // the throw below. At that point id still holds the value set just before the failed lookup.
    missingId: {
      id = R.id.alertFrequency;
      // ViewBindings.findChildViewById searches the views beneath rootView and gives null when no
      // match exists. A null result ends the lookups here, not a later NullPointerException on
      // first use.
      View alertFrequency = ViewBindings.findChildViewById(rootView, id);
      if (alertFrequency == null) {
        break missingId;
      }
      // Each row is wrapped as soon as it is found. If a later lookup fails, the row bindings
      // already built are discarded along with the locals.
      SettingsRowBinding binding_alertFrequency = SettingsRowBinding.bind(alertFrequency);

      id = R.id.alertRecipient;
      View alertRecipient = ViewBindings.findChildViewById(rootView, id);
      if (alertRecipient == null) {
        break missingId;
      }
      SettingsRowBinding binding_alertRecipient = SettingsRowBinding.bind(alertRecipient);

      id = R.id.alertTest;
      View alertTest = ViewBindings.findChildViewById(rootView, id);
      if (alertTest == null) {
        break missingId;
      }
      SettingsRowBinding binding_alertTest = SettingsRowBinding.bind(alertTest);

      id = R.id.alertWhat;
      View alertWhat = ViewBindings.findChildViewById(rootView, id);
      if (alertWhat == null) {
        break missingId;
      }
      SettingsRowBinding binding_alertWhat = SettingsRowBinding.bind(alertWhat);

      id = R.id.alwaysOn;
      View alwaysOn = ViewBindings.findChildViewById(rootView, id);
      if (alwaysOn == null) {
        break missingId;
      }
      SettingsSwitchRowBinding binding_alwaysOn = SettingsSwitchRowBinding.bind(alwaysOn);

      id = R.id.autoUpdateOffers;
      View autoUpdateOffers = ViewBindings.findChildViewById(rootView, id);
      if (autoUpdateOffers == null) {
        break missingId;
      }
      SettingsSwitchRowBinding binding_autoUpdateOffers = SettingsSwitchRowBinding.bind(autoUpdateOffers);

      // This local named bind hides nothing that matters here. The wrapping call below names
      // SettingsRowBinding explicitly, so it reaches that class's bind and not this method.
      id = R.id.bind;
      View bind = ViewBindings.findChildViewById(rootView, id);
      if (bind == null) {
        break missingId;
      }
      SettingsRowBinding binding_bind = SettingsRowBinding.bind(bind);

      id = R.id.capturesAgentFiles;
      View capturesAgentFiles = ViewBindings.findChildViewById(rootView, id);
      if (capturesAgentFiles == null) {
        break missingId;
      }
      SettingsSwitchRowBinding binding_capturesAgentFiles = SettingsSwitchRowBinding.bind(capturesAgentFiles);

      id = R.id.capturesAgentUpload;
      View capturesAgentUpload = ViewBindings.findChildViewById(rootView, id);
      if (capturesAgentUpload == null) {
        break missingId;
      }
      SettingsSwitchRowBinding binding_capturesAgentUpload = SettingsSwitchRowBinding.bind(capturesAgentUpload);

      id = R.id.capturesKeep;
      View capturesKeep = ViewBindings.findChildViewById(rootView, id);
      if (capturesKeep == null) {
        break missingId;
      }
      SettingsRowBinding binding_capturesKeep = SettingsRowBinding.bind(capturesKeep);

      id = R.id.capturesOwnerFiles;
      View capturesOwnerFiles = ViewBindings.findChildViewById(rootView, id);
      if (capturesOwnerFiles == null) {
        break missingId;
      }
      SettingsSwitchRowBinding binding_capturesOwnerFiles = SettingsSwitchRowBinding.bind(capturesOwnerFiles);

      id = R.id.capturesOwnerUpload;
      View capturesOwnerUpload = ViewBindings.findChildViewById(rootView, id);
      if (capturesOwnerUpload == null) {
        break missingId;
      }
      SettingsRowBinding binding_capturesOwnerUpload = SettingsRowBinding.bind(capturesOwnerUpload);

      id = R.id.capturesShareAll;
      View capturesShareAll = ViewBindings.findChildViewById(rootView, id);
      if (capturesShareAll == null) {
        break missingId;
      }
      SettingsSwitchRowBinding binding_capturesShareAll = SettingsSwitchRowBinding.bind(capturesShareAll);

      id = R.id.cert;
      View cert = ViewBindings.findChildViewById(rootView, id);
      if (cert == null) {
        break missingId;
      }
      SettingsRowBinding binding_cert = SettingsRowBinding.bind(cert);

      id = R.id.checkUpdates;
      View checkUpdates = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdates == null) {
        break missingId;
      }
      SettingsRowBinding binding_checkUpdates = SettingsRowBinding.bind(checkUpdates);

      id = R.id.clear;
      View clear = ViewBindings.findChildViewById(rootView, id);
      if (clear == null) {
        break missingId;
      }
      SettingsRowBinding binding_clear = SettingsRowBinding.bind(clear);

      id = R.id.commit;
      View commit = ViewBindings.findChildViewById(rootView, id);
      if (commit == null) {
        break missingId;
      }
      SettingsRowBinding binding_commit = SettingsRowBinding.bind(commit);

      id = R.id.crashReports;
      View crashReports = ViewBindings.findChildViewById(rootView, id);
      if (crashReports == null) {
        break missingId;
      }
      SettingsSwitchRowBinding binding_crashReports = SettingsSwitchRowBinding.bind(crashReports);

      id = R.id.deleteAll;
      View deleteAll = ViewBindings.findChildViewById(rootView, id);
      if (deleteAll == null) {
        break missingId;
      }
      SettingsRowBinding binding_deleteAll = SettingsRowBinding.bind(deleteAll);

      id = R.id.export;
      View export = ViewBindings.findChildViewById(rootView, id);
      if (export == null) {
        break missingId;
      }
      SettingsRowBinding binding_export = SettingsRowBinding.bind(export);

      id = R.id.feedbackUpload;
      View feedbackUpload = ViewBindings.findChildViewById(rootView, id);
      if (feedbackUpload == null) {
        break missingId;
      }
      SettingsSwitchRowBinding binding_feedbackUpload = SettingsSwitchRowBinding.bind(feedbackUpload);

      id = R.id.internetCallbacks;
      View internetCallbacks = ViewBindings.findChildViewById(rootView, id);
      if (internetCallbacks == null) {
        break missingId;
      }
      SettingsSwitchRowBinding binding_internetCallbacks = SettingsSwitchRowBinding.bind(internetCallbacks);

      id = R.id.keep;
      View keep = ViewBindings.findChildViewById(rootView, id);
      if (keep == null) {
        break missingId;
      }
      SettingsRowBinding binding_keep = SettingsRowBinding.bind(keep);

      id = R.id.lockscreenText;
      View lockscreenText = ViewBindings.findChildViewById(rootView, id);
      if (lockscreenText == null) {
        break missingId;
      }
      SettingsSwitchRowBinding binding_lockscreenText = SettingsSwitchRowBinding.bind(lockscreenText);

      id = R.id.logVisibility;
      View logVisibility = ViewBindings.findChildViewById(rootView, id);
      if (logVisibility == null) {
        break missingId;
      }
      SettingsRowBinding binding_logVisibility = SettingsRowBinding.bind(logVisibility);

      id = R.id.maxControl;
      View maxControl = ViewBindings.findChildViewById(rootView, id);
      if (maxControl == null) {
        break missingId;
      }
      SettingsSwitchRowBinding binding_maxControl = SettingsSwitchRowBinding.bind(maxControl);

      id = R.id.notifCapture;
      View notifCapture = ViewBindings.findChildViewById(rootView, id);
      if (notifCapture == null) {
        break missingId;
      }
      SettingsRowBinding binding_notifCapture = SettingsRowBinding.bind(notifCapture);

      id = R.id.notifListener;
      View notifListener = ViewBindings.findChildViewById(rootView, id);
      if (notifListener == null) {
        break missingId;
      }
      SettingsRowBinding binding_notifListener = SettingsRowBinding.bind(notifListener);

      id = R.id.notifNotices;
      View notifNotices = ViewBindings.findChildViewById(rootView, id);
      if (notifNotices == null) {
        break missingId;
      }
      SettingsRowBinding binding_notifNotices = SettingsRowBinding.bind(notifNotices);

      id = R.id.notifQuestions;
      View notifQuestions = ViewBindings.findChildViewById(rootView, id);
      if (notifQuestions == null) {
        break missingId;
      }
      SettingsRowBinding binding_notifQuestions = SettingsRowBinding.bind(notifQuestions);

      id = R.id.openOnArrival;
      View openOnArrival = ViewBindings.findChildViewById(rootView, id);
      if (openOnArrival == null) {
        break missingId;
      }
      SettingsSwitchRowBinding binding_openOnArrival = SettingsSwitchRowBinding.bind(openOnArrival);

      id = R.id.outboundLog;
      View outboundLog = ViewBindings.findChildViewById(rootView, id);
      if (outboundLog == null) {
        break missingId;
      }
      SettingsSwitchRowBinding binding_outboundLog = SettingsSwitchRowBinding.bind(outboundLog);

      id = R.id.ownKeys;
      // The generic lookup returns the type of the variable it is assigned to. A view with this id
      // of another class fails with ClassCastException, not with the missing-view message.
      LinearLayout ownKeys = ViewBindings.findChildViewById(rootView, id);
      if (ownKeys == null) {
        break missingId;
      }

      id = R.id.ownKeysWhat;
      View ownKeysWhat = ViewBindings.findChildViewById(rootView, id);
      if (ownKeysWhat == null) {
        break missingId;
      }
      SettingsRowBinding binding_ownKeysWhat = SettingsRowBinding.bind(ownKeysWhat);

      id = R.id.port;
      View port = ViewBindings.findChildViewById(rootView, id);
      if (port == null) {
        break missingId;
      }
      SettingsRowBinding binding_port = SettingsRowBinding.bind(port);

      id = R.id.privacyPolicy;
      View privacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicy == null) {
        break missingId;
      }
      SettingsRowBinding binding_privacyPolicy = SettingsRowBinding.bind(privacyPolicy);

      id = R.id.remoteView;
      View remoteView = ViewBindings.findChildViewById(rootView, id);
      if (remoteView == null) {
        break missingId;
      }
      SettingsSwitchRowBinding binding_remoteView = SettingsSwitchRowBinding.bind(remoteView);

      id = R.id.scroll;
      // Checked like the rows but not wrapped. It goes to the constructor as the NestedScrollView
      // itself.
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.speakUrgent;
      View speakUrgent = ViewBindings.findChildViewById(rootView, id);
      if (speakUrgent == null) {
        break missingId;
      }
      SettingsSwitchRowBinding binding_speakUrgent = SettingsSwitchRowBinding.bind(speakUrgent);

      id = R.id.spec;
      View spec = ViewBindings.findChildViewById(rootView, id);
      if (spec == null) {
        break missingId;
      }
      SettingsRowBinding binding_spec = SettingsRowBinding.bind(spec);

      id = R.id.terms;
      View terms = ViewBindings.findChildViewById(rootView, id);
      if (terms == null) {
        break missingId;
      }
      SettingsRowBinding binding_terms = SettingsRowBinding.bind(terms);

      id = R.id.theme;
      View theme = ViewBindings.findChildViewById(rootView, id);
      if (theme == null) {
        break missingId;
      }
      SettingsRowBinding binding_theme = SettingsRowBinding.bind(theme);

      id = R.id.toolbar;
      // Like ownKeys and scroll, the found view is passed on unwrapped, typed as MaterialToolbar.
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.usageTallies;
      View usageTallies = ViewBindings.findChildViewById(rootView, id);
      if (usageTallies == null) {
        break missingId;
      }
      SettingsSwitchRowBinding binding_usageTallies = SettingsSwitchRowBinding.bind(usageTallies);

      id = R.id.usageWhat;
      View usageWhat = ViewBindings.findChildViewById(rootView, id);
      if (usageWhat == null) {
        break missingId;
      }
      SettingsRowBinding binding_usageWhat = SettingsRowBinding.bind(usageWhat);

      // The last lookup. Reaching the return below means every required id was found under
      // rootView.
      id = R.id.version;
      View version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }
      SettingsRowBinding binding_version = SettingsRowBinding.bind(version);

      // The CoordinatorLayout cast happens only after every lookup succeeds. A root of another
      // type throws ClassCastException even though all children were present.
      return new FragmentSettingsBinding((CoordinatorLayout) rootView, binding_alertFrequency,
          binding_alertRecipient, binding_alertTest, binding_alertWhat, binding_alwaysOn,
          binding_autoUpdateOffers, binding_bind, binding_capturesAgentFiles,
          binding_capturesAgentUpload, binding_capturesKeep, binding_capturesOwnerFiles,
          binding_capturesOwnerUpload, binding_capturesShareAll, binding_cert, binding_checkUpdates,
          binding_clear, binding_commit, binding_crashReports, binding_deleteAll, binding_export,
          binding_feedbackUpload, binding_internetCallbacks, binding_keep, binding_lockscreenText,
          binding_logVisibility, binding_maxControl, binding_notifCapture, binding_notifListener,
          binding_notifNotices, binding_notifQuestions, binding_openOnArrival, binding_outboundLog,
          ownKeys, binding_ownKeysWhat, binding_port, binding_privacyPolicy, binding_remoteView,
          scroll, binding_speakUrgent, binding_spec, binding_terms, binding_theme, toolbar,
          binding_usageTallies, binding_usageWhat, binding_version);
    }
    // id is the value of the failed lookup. For example, when alertTest is missing,
    // getResourceName returns a name of the form package:id/alertTest, which ends up in the
    // message.
    String resourceName = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown for any missing view, so callers see one exception type for
    // every absent id. The message carries the resource name rather than the raw integer.
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }
}
