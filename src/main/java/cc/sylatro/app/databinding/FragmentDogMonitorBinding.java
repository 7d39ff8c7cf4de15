/*
 * Holds direct references to the views of the fragment_dog_monitor layout, so callers reach them
 * through fields instead of repeated lookups. Either inflate overload inflates the layout and
 * passes its root to bind. bind looks up each required child id in a fixed order and builds the
 * object only after every lookup succeeds. The first id not found stops the lookups and is
 * reported by resource name in a NullPointerException, so a constructed instance never holds a
 * null view. The root itself is not looked up; it is cast to LinearLayout and returned by getRoot.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * Every public field is final and set once by the private constructor, so an instance keeps
 * pointing at the exact view tree it was bound to and can only be obtained through inflate or
 * bind.
 */
public final class FragmentDogMonitorBinding implements ViewBinding {
  /**
   * Top of the bound tree, kept private and exposed through getRoot with its concrete LinearLayout
   * type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView activitySessions;

  @NonNull
  public final TextView asleepNow;

  @NonNull
  public final TextView backendStatus;

  @NonNull
  public final MaterialCheckBox cameraAuto;

  @NonNull
  public final MaterialCheckBox cameraFront;

  @NonNull
  public final LinearLayout cameraMode;

  @NonNull
  public final MaterialCheckBox cameraRear;

  @NonNull
  public final MaterialButton cameraSearchDelays;

  @NonNull
  public final TextView cameraWhy;

  @NonNull
  public final MaterialButton clear;

  @NonNull
  public final MaterialButton deviceAccess;

  @NonNull
  public final TextView drinks;

  @NonNull
  public final TextView error;

  @NonNull
  public final MaterialButton feedingSetup;

  @NonNull
  public final TextView feedingStatus;

  @NonNull
  public final MaterialButton findCamera;

  @NonNull
  public final TextView how;

  @NonNull
  public final MaterialButton localCameras;

  @NonNull
  public final TextView meals;

  @NonNull
  public final TextView medianDrinks;

  @NonNull
  public final TextView medianMeals;

  @NonNull
  public final LinearLayout microphoneChoices;

  @NonNull
  public final TextView microphoneStatus;

  @NonNull
  public final LinearLayout networkCameraChoices;

  @NonNull
  public final TextView networkCameraHint;

  @NonNull
  public final TextView now;

  @NonNull
  public final TextView nowDetail;

  @NonNull
  public final MaterialSwitch panSearch;

  @NonNull
  public final TextView panSearchStatus;

  @NonNull
  public final MaterialButton personalBackend;

  @NonNull
  public final ImageView photo;

  @NonNull
  public final TextView recent;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final TextView sleep;

  @NonNull
  public final MaterialButton startStop;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView tally;

  @NonNull
  public final TextView tallyTotal;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialSwitch useClef;

  @NonNull
  public final MaterialSwitch useJev;

  @NonNull
  public final MaterialSwitch webPhoto;

  @NonNull
  public final TextView webPhotoDesc;

  private FragmentDogMonitorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView activitySessions, @NonNull TextView asleepNow,
      @NonNull TextView backendStatus, @NonNull MaterialCheckBox cameraAuto,
      @NonNull MaterialCheckBox cameraFront, @NonNull LinearLayout cameraMode,
      @NonNull MaterialCheckBox cameraRear, @NonNull MaterialButton cameraSearchDelays,
      @NonNull TextView cameraWhy, @NonNull MaterialButton clear,
      @NonNull MaterialButton deviceAccess, @NonNull TextView drinks, @NonNull TextView error,
      @NonNull MaterialButton feedingSetup, @NonNull TextView feedingStatus,
      @NonNull MaterialButton findCamera, @NonNull TextView how,
      @NonNull MaterialButton localCameras, @NonNull TextView meals,
      @NonNull TextView medianDrinks, @NonNull TextView medianMeals,
      @NonNull LinearLayout microphoneChoices, @NonNull TextView microphoneStatus,
      @NonNull LinearLayout networkCameraChoices, @NonNull TextView networkCameraHint,
      @NonNull TextView now, @NonNull TextView nowDetail, @NonNull MaterialSwitch panSearch,
      @NonNull TextView panSearchStatus, @NonNull MaterialButton personalBackend,
      @NonNull ImageView photo, @NonNull TextView recent, @NonNull NestedScrollView scroll,
      @NonNull TextView sleep, @NonNull MaterialButton startStop, @NonNull TextView status,
      @NonNull TextView tally, @NonNull TextView tallyTotal, @NonNull MaterialToolbar toolbar,
      @NonNull MaterialSwitch useClef, @NonNull MaterialSwitch useJev,
      @NonNull MaterialSwitch webPhoto, @NonNull TextView webPhotoDesc) {
    // Only references are stored; no view state is read or changed while binding.
    this.rootView = rootView;
    this.activitySessions = activitySessions;
    this.asleepNow = asleepNow;
    this.backendStatus = backendStatus;
    this.cameraAuto = cameraAuto;
    this.cameraFront = cameraFront;
    this.cameraMode = cameraMode;
    this.cameraRear = cameraRear;
    this.cameraSearchDelays = cameraSearchDelays;
    this.cameraWhy = cameraWhy;
    this.clear = clear;
    this.deviceAccess = deviceAccess;
    this.drinks = drinks;
    this.error = error;
    this.feedingSetup = feedingSetup;
    this.feedingStatus = feedingStatus;
    this.findCamera = findCamera;
    this.how = how;
    this.localCameras = localCameras;
    this.meals = meals;
    this.medianDrinks = medianDrinks;
    this.medianMeals = medianMeals;
    this.microphoneChoices = microphoneChoices;
    this.microphoneStatus = microphoneStatus;
    this.networkCameraChoices = networkCameraChoices;
    this.networkCameraHint = networkCameraHint;
    this.now = now;
    this.nowDetail = nowDetail;
    this.panSearch = panSearch;
    this.panSearchStatus = panSearchStatus;
    this.personalBackend = personalBackend;
    this.photo = photo;
    this.recent = recent;
    this.scroll = scroll;
    this.sleep = sleep;
    this.startStop = startStop;
    this.status = status;
    this.tally = tally;
    this.tallyTotal = tallyTotal;
    this.toolbar = toolbar;
    this.useClef = useClef;
    this.useJev = useJev;
    this.webPhoto = webPhoto;
    this.webPhotoDesc = webPhotoDesc;
  }

  /**
   * Meets the ViewBinding contract by returning the root narrowed to LinearLayout, so callers can
   * use LinearLayout methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so LayoutInflater has no parent to build layout parameters for the
   * root from and the view is attached nowhere; the caller must add getRoot to a hierarchy itself.
   */
  @NonNull
  public static FragmentDogMonitorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDogMonitorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and passes parent only so the inflater can build the
    // root's layout parameters from it; attaching happens separately below, so bind receives the
    // layout root rather than the parent that inflate would return if it attached.
    View root = inflater.inflate(R.layout.fragment_dog_monitor, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves every required child of an already inflated tree and either returns a complete
   * binding or throws; no partially filled instance is ever created.
   */
  @NonNull
  public static FragmentDogMonitorBinding bind(@NonNull View rootView) {
    // Assigned just before each lookup, so when a lookup fails and control breaks out, id still
    // holds the view id that was not found.
    int id;
    // Labeled block: any break skips the constructor call and falls through to the exception after
    // the block, giving all 43 checks one shared failure path.
    missingId: {
      id = R.id.activity_sessions;
      // findChildViewById searches the views beneath rootView; its result is cast to the declared
      // type at this assignment, so a view with this id but a different class throws
      // ClassCastException instead of yielding null.
      TextView activitySessions = ViewBindings.findChildViewById(rootView, id);
      if (activitySessions == null) {
        break missingId;
      }

      id = R.id.asleep_now;
      TextView asleepNow = ViewBindings.findChildViewById(rootView, id);
      if (asleepNow == null) {
        break missingId;
      }

      id = R.id.backend_status;
      TextView backendStatus = ViewBindings.findChildViewById(rootView, id);
      if (backendStatus == null) {
        break missingId;
      }

      id = R.id.camera_auto;
      MaterialCheckBox cameraAuto = ViewBindings.findChildViewById(rootView, id);
      if (cameraAuto == null) {
        break missingId;
      }

      id = R.id.camera_front;
      MaterialCheckBox cameraFront = ViewBindings.findChildViewById(rootView, id);
      if (cameraFront == null) {
        break missingId;
      }

      id = R.id.camera_mode;
      LinearLayout cameraMode = ViewBindings.findChildViewById(rootView, id);
      if (cameraMode == null) {
        break missingId;
      }

      id = R.id.camera_rear;
      MaterialCheckBox cameraRear = ViewBindings.findChildViewById(rootView, id);
      if (cameraRear == null) {
        break missingId;
      }

      id = R.id.camera_search_delays;
      MaterialButton cameraSearchDelays = ViewBindings.findChildViewById(rootView, id);
      if (cameraSearchDelays == null) {
        break missingId;
      }

      // Lookups run alphabetically by id name and stop at the first failure; if both camera_why
      // and photo were absent, only camera_why would be reported, because photo is never checked.
      id = R.id.camera_why;
      TextView cameraWhy = ViewBindings.findChildViewById(rootView, id);
      if (cameraWhy == null) {
        break missingId;
      }

      id = R.id.clear;
      MaterialButton clear = ViewBindings.findChildViewById(rootView, id);
      if (clear == null) {
        break missingId;
      }

      id = R.id.device_access;
      MaterialButton deviceAccess = ViewBindings.findChildViewById(rootView, id);
      if (deviceAccess == null) {
        break missingId;
      }

      id = R.id.drinks;
      TextView drinks = ViewBindings.findChildViewById(rootView, id);
      if (drinks == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.feeding_setup;
      MaterialButton feedingSetup = ViewBindings.findChildViewById(rootView, id);
      if (feedingSetup == null) {
        break missingId;
      }

      id = R.id.feeding_status;
      TextView feedingStatus = ViewBindings.findChildViewById(rootView, id);
      if (feedingStatus == null) {
        break missingId;
      }

      id = R.id.find_camera;
      MaterialButton findCamera = ViewBindings.findChildViewById(rootView, id);
      if (findCamera == null) {
        break missingId;
      }

      id = R.id.how;
      TextView how = ViewBindings.findChildViewById(rootView, id);
      if (how == null) {
        break missingId;
      }

      id = R.id.local_cameras;
      MaterialButton localCameras = ViewBindings.findChildViewById(rootView, id);
      if (localCameras == null) {
        break missingId;
      }

      id = R.id.meals;
      TextView meals = ViewBindings.findChildViewById(rootView, id);
      if (meals == null) {
        break missingId;
      }

      id = R.id.median_drinks;
      TextView medianDrinks = ViewBindings.findChildViewById(rootView, id);
      if (medianDrinks == null) {
        break missingId;
      }

      id = R.id.median_meals;
      TextView medianMeals = ViewBindings.findChildViewById(rootView, id);
      if (medianMeals == null) {
        break missingId;
      }

      // This and network_camera_choices are bound as LinearLayout containers, so the cast requires
      // those ids to sit on LinearLayouts in the layout, not on individual controls.
      id = R.id.microphone_choices;
      LinearLayout microphoneChoices = ViewBindings.findChildViewById(rootView, id);
      if (microphoneChoices == null) {
        break missingId;
      }

      id = R.id.microphone_status;
      TextView microphoneStatus = ViewBindings.findChildViewById(rootView, id);
      if (microphoneStatus == null) {
        break missingId;
      }

      id = R.id.network_camera_choices;
      LinearLayout networkCameraChoices = ViewBindings.findChildViewById(rootView, id);
      if (networkCameraChoices == null) {
        break missingId;
      }

      id = R.id.network_camera_hint;
      TextView networkCameraHint = ViewBindings.findChildViewById(rootView, id);
      if (networkCameraHint == null) {
        break missingId;
      }

      id = R.id.now;
      TextView now = ViewBindings.findChildViewById(rootView, id);
      if (now == null) {
        break missingId;
      }

      id = R.id.now_detail;
      TextView nowDetail = ViewBindings.findChildViewById(rootView, id);
      if (nowDetail == null) {
        break missingId;
      }

      id = R.id.pan_search;
      MaterialSwitch panSearch = ViewBindings.findChildViewById(rootView, id);
      if (panSearch == null) {
        break missingId;
      }

      id = R.id.pan_search_status;
      TextView panSearchStatus = ViewBindings.findChildViewById(rootView, id);
      if (panSearchStatus == null) {
        break missingId;
      }

      id = R.id.personal_backend;
      MaterialButton personalBackend = ViewBindings.findChildViewById(rootView, id);
      if (personalBackend == null) {
        break missingId;
      }

      id = R.id.photo;
      ImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.recent;
      TextView recent = ViewBindings.findChildViewById(rootView, id);
      if (recent == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.sleep;
      TextView sleep = ViewBindings.findChildViewById(rootView, id);
      if (sleep == null) {
        break missingId;
      }

      id = R.id.start_stop;
      MaterialButton startStop = ViewBindings.findChildViewById(rootView, id);
      if (startStop == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.tally;
      TextView tally = ViewBindings.findChildViewById(rootView, id);
      if (tally == null) {
        break missingId;
      }

      id = R.id.tally_total;
      TextView tallyTotal = ViewBindings.findChildViewById(rootView, id);
      if (tallyTotal == null) {
        break missingId;
      }

      // The toolbar id is looked up among the root's descendants like any other child, so it must
      // not be the id of the root view itself.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.use_clef;
      MaterialSwitch useClef = ViewBindings.findChildViewById(rootView, id);
      if (useClef == null) {
        break missingId;
      }

      id = R.id.use_jev;
      MaterialSwitch useJev = ViewBindings.findChildViewById(rootView, id);
      if (useJev == null) {
        break missingId;
      }

      id = R.id.web_photo;
      MaterialSwitch webPhoto = ViewBindings.findChildViewById(rootView, id);
      if (webPhoto == null) {
        break missingId;
      }

      // Last required lookup; getting past this check means all 43 child views were found.
      id = R.id.web_photo_desc;
      TextView webPhotoDesc = ViewBindings.findChildViewById(rootView, id);
      if (webPhotoDesc == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException here, after every lookup has already passed.
      return new FragmentDogMonitorBinding((LinearLayout) rootView, activitySessions, asleepNow,
          backendStatus, cameraAuto, cameraFront, cameraMode, cameraRear, cameraSearchDelays,
          cameraWhy, clear, deviceAccess, drinks, error, feedingSetup, feedingStatus, findCamera,
          how, localCameras, meals, medianDrinks, medianMeals, microphoneChoices, microphoneStatus,
          networkCameraChoices, networkCameraHint, now, nowDetail, panSearch, panSearchStatus,
          personalBackend, photo, recent, scroll, sleep, startStop, status, tally, tallyTotal,
          toolbar, useClef, useJev, webPhoto, webPhotoDesc);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/entry name for the message. The local variable shares the label's name, which
    // Java allows because labels live in a separate namespace.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers get no compile-time prompt to handle it; the message
    // names the first required view the inflated layout lacked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
