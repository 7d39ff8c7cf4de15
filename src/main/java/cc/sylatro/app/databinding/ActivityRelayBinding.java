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
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binds activity_relay. Fifteen children are looked up and all must exist, plus root, which is the
 * LinearLayout root itself. Each text field and its TextInputLayout are separate required views,
 * so removing either one breaks binding.
 */
public final class ActivityRelayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton addAgent;

  @NonNull
  public final TextInputEditText address;

  @NonNull
  public final TextInputLayout addressLayout;

  @NonNull
  public final LinearLayout agents;

  @NonNull
  public final TextView agentsEmpty;

  @NonNull
  public final TextInputEditText code;

  @NonNull
  public final TextInputLayout codeLayout;

  @NonNull
  public final TextView error;

  @NonNull
  public final ImageView heroIcon;

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final MaterialButton showKeys;

  @NonNull
  public final Chip status;

  @NonNull
  public final MaterialButton toggle;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialButton useAddress;

  private ActivityRelayBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton addAgent,
      @NonNull TextInputEditText address, @NonNull TextInputLayout addressLayout,
      @NonNull LinearLayout agents, @NonNull TextView agentsEmpty,
      @NonNull TextInputEditText code, @NonNull TextInputLayout codeLayout,
      @NonNull TextView error, @NonNull ImageView heroIcon, @NonNull LinearLayout root,
      @NonNull NestedScrollView scroll, @NonNull MaterialButton showKeys, @NonNull Chip status,
      @NonNull MaterialButton toggle, @NonNull MaterialToolbar toolbar,
      @NonNull MaterialButton useAddress) {
    this.rootView = rootView;
    this.addAgent = addAgent;
    this.address = address;
    this.addressLayout = addressLayout;
    this.agents = agents;
    this.agentsEmpty = agentsEmpty;
    this.code = code;
    this.codeLayout = codeLayout;
    this.error = error;
    this.heroIcon = heroIcon;
    this.root = root;
    this.scroll = scroll;
    this.showKeys = showKeys;
    this.status = status;
    this.toggle = toggle;
    this.toolbar = toolbar;
    this.useAddress = useAddress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRelayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRelayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters to the inflater. Attaching is done by addView,
    // which throws if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.activity_relay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRelayBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and stop at the first miss. id then holds that view's id, so the
    // exception names only the first missing view even when several are absent.
    missingId: {
      id = R.id.addAgent;
      MaterialButton addAgent = ViewBindings.findChildViewById(rootView, id);
      if (addAgent == null) {
        break missingId;
      }

      id = R.id.address;
      TextInputEditText address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.addressLayout;
      TextInputLayout addressLayout = ViewBindings.findChildViewById(rootView, id);
      if (addressLayout == null) {
        break missingId;
      }

      id = R.id.agents;
      LinearLayout agents = ViewBindings.findChildViewById(rootView, id);
      if (agents == null) {
        break missingId;
      }

      id = R.id.agentsEmpty;
      TextView agentsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (agentsEmpty == null) {
        break missingId;
      }

      id = R.id.code;
      TextInputEditText code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.codeLayout;
      TextInputLayout codeLayout = ViewBindings.findChildViewById(rootView, id);
      if (codeLayout == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.heroIcon;
      ImageView heroIcon = ViewBindings.findChildViewById(rootView, id);
      if (heroIcon == null) {
        break missingId;
      }

      // root is the root view itself, cast rather than looked up, and refers to the same object as
      // rootView.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.showKeys;
      MaterialButton showKeys = ViewBindings.findChildViewById(rootView, id);
      if (showKeys == null) {
        break missingId;
      }

      id = R.id.status;
      // status is bound as a Chip. If the layout changes that view to another type, this
      // assignment fails with ClassCastException instead of reaching the null check.
      Chip status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.toggle;
      MaterialButton toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.useAddress;
      MaterialButton useAddress = ViewBindings.findChildViewById(rootView, id);
      if (useAddress == null) {
        break missingId;
      }

      // rootView is passed twice: as the private root returned by getRoot() and as the public root
      // field.
      return new ActivityRelayBinding((LinearLayout) rootView, addAgent, address, addressLayout,
          agents, agentsEmpty, code, codeLayout, error, heroIcon, root, scroll, showKeys, status,
          toggle, toolbar, useAddress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
