/*
 * Binds the views of the fragment_adb_setup layout to typed, non-null fields: a pairing code input
 * with its row, prompt copy and share buttons, grant and revoke buttons, a switch, status texts
 * and step containers inside a scroll view. Either inflate overload produces the root view and
 * passes it to bind. bind resolves each required id beneath that root and calls the private
 * constructor only when every view exists. If any view is missing, it throws a
 * NullPointerException naming the first absent id. The root must be a LinearLayout, and instances
 * share no state.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

public final class FragmentAdbSetupBinding implements ViewBinding {
  /**
   * Root of the inflated layout returned by getRoot; it must be a LinearLayout, because bind casts
   * it before construction.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialSwitch agentsSwitch;

  @NonNull
  public final TextInputEditText code;

  @NonNull
  public final LinearLayout codeRow;

  @NonNull
  public final MaterialButton copyPrompt;

  @NonNull
  public final MaterialButton forget;

  @NonNull
  public final MaterialButton grantAll;

  @NonNull
  public final TextView grantOutput;

  @NonNull
  public final LinearLayout grants;

  @NonNull
  public final TextView intro;

  @NonNull
  public final TextView pairState;

  @NonNull
  public final MaterialButton revokeSuper;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final MaterialButton sharePrompt;

  @NonNull
  public final LinearLayout steps;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearLayout usbSteps;

  @NonNull
  public final MaterialButton useCode;

  /**
   * Private so that the only path to an instance is bind, which guarantees that all seventeen
   * views are non-null.
   */
  private FragmentAdbSetupBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialSwitch agentsSwitch, @NonNull TextInputEditText code,
      @NonNull LinearLayout codeRow, @NonNull MaterialButton copyPrompt,
      @NonNull MaterialButton forget, @NonNull MaterialButton grantAll,
      @NonNull TextView grantOutput, @NonNull LinearLayout grants, @NonNull TextView intro,
      @NonNull TextView pairState, @NonNull MaterialButton revokeSuper,
      @NonNull NestedScrollView scroll, @NonNull MaterialButton sharePrompt,
      @NonNull LinearLayout steps, @NonNull MaterialToolbar toolbar,
      @NonNull LinearLayout usbSteps, @NonNull MaterialButton useCode) {
    this.rootView = rootView;
    this.agentsSwitch = agentsSwitch;
    this.code = code;
    this.codeRow = codeRow;
    this.copyPrompt = copyPrompt;
    this.forget = forget;
    this.grantAll = grantAll;
    this.grantOutput = grantOutput;
    this.grants = grants;
    this.intro = intro;
    this.pairState = pairState;
    this.revokeSuper = revokeSuper;
    this.scroll = scroll;
    this.sharePrompt = sharePrompt;
    this.steps = steps;
    this.toolbar = toolbar;
    this.usbSteps = usbSteps;
    this.useCode = useCode;
  }

  /**
   * Returns the stored root, the same view that was given to bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, leaving the caller to attach getRoot() wherever it is shown.
   */
  @NonNull
  public static FragmentAdbSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdbSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here regardless of attachToParent, so the returned view is the layout root;
    // the parent, when given, still shapes its layout params.
    View root = inflater.inflate(R.layout.fragment_adb_setup, parent, false);
    // parent must be non-null when attachToParent is true, since it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdbSetupBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so a missing view can be named in the error below.
    int id;
    // A failed lookup breaks out of this block, skipping construction and falling through to the
    // throw with id set to the missing view.
    missingId:
    {
      // Order matters only for the error message: if agents_switch and use_code were both absent,
      // only agents_switch would be reported.
      id = R.id.agents_switch;
      MaterialSwitch agentsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (agentsSwitch == null) {
        break missingId;
      }

      id = R.id.code;
      TextInputEditText code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.code_row;
      LinearLayout codeRow = ViewBindings.findChildViewById(rootView, id);
      if (codeRow == null) {
        break missingId;
      }

      id = R.id.copy_prompt;
      MaterialButton copyPrompt = ViewBindings.findChildViewById(rootView, id);
      if (copyPrompt == null) {
        break missingId;
      }

      id = R.id.forget;
      MaterialButton forget = ViewBindings.findChildViewById(rootView, id);
      if (forget == null) {
        break missingId;
      }

      id = R.id.grant_all;
      MaterialButton grantAll = ViewBindings.findChildViewById(rootView, id);
      if (grantAll == null) {
        break missingId;
      }

      id = R.id.grant_output;
      TextView grantOutput = ViewBindings.findChildViewById(rootView, id);
      if (grantOutput == null) {
        break missingId;
      }

      id = R.id.grants;
      LinearLayout grants = ViewBindings.findChildViewById(rootView, id);
      if (grants == null) {
        break missingId;
      }

      id = R.id.intro;
      TextView intro = ViewBindings.findChildViewById(rootView, id);
      if (intro == null) {
        break missingId;
      }

      id = R.id.pair_state;
      TextView pairState = ViewBindings.findChildViewById(rootView, id);
      if (pairState == null) {
        break missingId;
      }

      // This id is spelled in camel case, unlike its neighbours, and must match the layout exactly
      // as written.
      id = R.id.revokeSuper;
      MaterialButton revokeSuper = ViewBindings.findChildViewById(rootView, id);
      if (revokeSuper == null) {
        break missingId;
      }

      // The scroll view is looked up like any other descendant; views such as steps may sit inside
      // it, since the search covers the whole subtree.
      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.share_prompt;
      MaterialButton sharePrompt = ViewBindings.findChildViewById(rootView, id);
      if (sharePrompt == null) {
        break missingId;
      }

      id = R.id.steps;
      LinearLayout steps = ViewBindings.findChildViewById(rootView, id);
      if (steps == null) {
        break missingId;
      }

      // Shares its id name with the toolbar of other layouts, but each search stays within its own
      // root.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.usb_steps;
      LinearLayout usbSteps = ViewBindings.findChildViewById(rootView, id);
      if (usbSteps == null) {
        break missingId;
      }

      id = R.id.use_code;
      MaterialButton useCode = ViewBindings.findChildViewById(rootView, id);
      if (useCode == null) {
        break missingId;
      }

      // Reached only after every lookup returned a view; a root of any other type fails here with
      // ClassCastException instead of the message below.
      return new FragmentAdbSetupBinding((LinearLayout) rootView, agentsSwitch, code, codeRow,
          copyPrompt, forget, grantAll, grantOutput, grants, intro, pairState, revokeSuper, scroll,
          sharePrompt, steps, toolbar, usbSteps, useCode);
    }
    // Converts the numeric id into its qualified resource name, so the exception names the missing
    // view rather than a bare integer.
    String name = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: " + name);
  }
}
