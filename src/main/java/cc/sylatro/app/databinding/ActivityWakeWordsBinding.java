/*
 * Turns an inflated activity_wake_words layout, a CoordinatorLayout root, into one object with a
 * typed field per named view. inflate() creates the root without attaching it to the parent and
 * hands it to bind(), which resolves thirty-seven ids in field declaration order and stops at the
 * first one that is absent. The root itself is never looked up by id: bind() casts it and stores
 * it twice, as the private rootView behind getRoot() and as the public root field. A binding is
 * built only when every view was found, so no field is ever null.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityWakeWordsBinding implements ViewBinding {
  /**
   * Backs getRoot() and holds the same object as the public root field.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton add;

  @NonNull
  public final LinearLayout addCard;

  /**
   * Bound on its own, separately from agentLayout; bind() requires both ids but does not check
   * that one sits inside the other.
   */
  @NonNull
  public final MaterialAutoCompleteTextView agent;

  @NonNull
  public final TextInputLayout agentLayout;

  @NonNull
  public final MaterialCheckBox clip;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView count;

  @NonNull
  public final MaterialButton fix;

  @NonNull
  public final TextView lastHit;

  /**
   * A MaterialButton distinct from add, fix and mute; all four are bound as separate required ids.
   */
  @NonNull
  public final MaterialButton modelAction;

  /**
   * The model* text and button fields are bound independently of this card, whatever their
   * nesting.
   */
  @NonNull
  public final MaterialCardView modelCard;

  @NonNull
  public final TextView modelDetail;

  @NonNull
  public final TextView modelHeader;

  @NonNull
  public final TextView modelName;

  @NonNull
  public final TextView modelTitle;

  @NonNull
  public final MaterialButton mute;

  /**
   * Bound separately from phraseLayout; as with agent and agentLayout, both must be present.
   */
  @NonNull
  public final TextInputEditText phrase;

  @NonNull
  public final TextInputLayout phraseLayout;

  /**
   * Its lookup is the last one before the root cast in bind().
   */
  @NonNull
  public final LinearProgressIndicator progress;

  /**
   * Same object as rootView. It is filled from the cast in bind(), so it cannot disagree with
   * getRoot().
   */
  @NonNull
  public final CoordinatorLayout root;

  /**
   * Looked up by id like any child; it is not the root, which is the CoordinatorLayout.
   */
  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final MaterialButton sensLoud;

  @NonNull
  public final MaterialButton sensNormal;

  @NonNull
  public final MaterialButton sensQuiet;

  /**
   * bind() requires this group and the sensLoud, sensNormal and sensQuiet buttons as separate ids,
   * without checking how they are nested.
   */
  @NonNull
  public final MaterialButtonToggleGroup sensitivity;

  @NonNull
  public final MaterialAutoCompleteTextView soundAgent;

  @NonNull
  public final TextInputLayout soundAgentLayout;

  @NonNull
  public final MaterialCheckBox soundClip;

  /**
   * Typed as plain View, so code using it gets no class-specific methods.
   */
  @NonNull
  public final View soundDot;

  @NonNull
  public final LinearLayout soundRow;

  @NonNull
  public final TextView soundStatus;

  @NonNull
  public final MaterialSwitch soundToggle;

  @NonNull
  public final TextView status;

  @NonNull
  public final View statusDot;

  @NonNull
  public final LinearLayout switchRow;

  @NonNull
  public final MaterialSwitch toggle;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearLayout words;

  /**
   * Private, so instances come only from bind() after every lookup has passed. The root is taken
   * twice, once for rootView and once for the root field.
   */
  private ActivityWakeWordsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton add, @NonNull LinearLayout addCard,
      @NonNull MaterialAutoCompleteTextView agent, @NonNull TextInputLayout agentLayout,
      @NonNull MaterialCheckBox clip, @NonNull LinearLayout content, @NonNull TextView count,
      @NonNull MaterialButton fix, @NonNull TextView lastHit, @NonNull MaterialButton modelAction,
      @NonNull MaterialCardView modelCard, @NonNull TextView modelDetail,
      @NonNull TextView modelHeader, @NonNull TextView modelName, @NonNull TextView modelTitle,
      @NonNull MaterialButton mute, @NonNull TextInputEditText phrase,
      @NonNull TextInputLayout phraseLayout, @NonNull LinearProgressIndicator progress,
      @NonNull CoordinatorLayout root, @NonNull NestedScrollView scroll,
      @NonNull MaterialButton sensLoud, @NonNull MaterialButton sensNormal,
      @NonNull MaterialButton sensQuiet, @NonNull MaterialButtonToggleGroup sensitivity,
      @NonNull MaterialAutoCompleteTextView soundAgent,
      @NonNull TextInputLayout soundAgentLayout, @NonNull MaterialCheckBox soundClip,
      @NonNull View soundDot, @NonNull LinearLayout soundRow, @NonNull TextView soundStatus,
      @NonNull MaterialSwitch soundToggle, @NonNull TextView status, @NonNull View statusDot,
      @NonNull LinearLayout switchRow, @NonNull MaterialSwitch toggle,
      @NonNull MaterialToolbar toolbar, @NonNull LinearLayout words) {
    this.rootView = rootView;
    this.add = add;
    this.addCard = addCard;
    this.agent = agent;
    this.agentLayout = agentLayout;
    this.clip = clip;
    this.content = content;
    this.count = count;
    this.fix = fix;
    this.lastHit = lastHit;
    this.modelAction = modelAction;
    this.modelCard = modelCard;
    this.modelDetail = modelDetail;
    this.modelHeader = modelHeader;
    this.modelName = modelName;
    this.modelTitle = modelTitle;
    this.mute = mute;
    this.phrase = phrase;
    this.phraseLayout = phraseLayout;
    this.progress = progress;
    this.root = root;
    this.scroll = scroll;
    this.sensLoud = sensLoud;
    this.sensNormal = sensNormal;
    this.sensQuiet = sensQuiet;
    this.sensitivity = sensitivity;
    this.soundAgent = soundAgent;
    this.soundAgentLayout = soundAgentLayout;
    this.soundClip = soundClip;
    this.soundDot = soundDot;
    this.soundRow = soundRow;
    this.soundStatus = soundStatus;
    this.soundToggle = soundToggle;
    this.status = status;
    this.statusDot = statusDot;
    this.switchRow = switchRow;
    this.toggle = toggle;
    this.toolbar = toolbar;
    this.words = words;
  }

  /**
   * Narrows ViewBinding's View return type to CoordinatorLayout, so callers get the concrete class
   * without a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the inflater has nothing to build layout parameters from, so the root's layout_
   * attributes take effect only once it is placed in a container.
   */
  @NonNull
  public static ActivityWakeWordsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so the inflater returns the layout's own root, which bind()
   * needs, and attaches it afterwards by hand. attachToParent true with a null parent throws
   * NullPointerException at addView, after inflation has already happened.
   */
  @NonNull
  public static ActivityWakeWordsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_wake_words, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWakeWordsBinding bind(@NonNull View rootView) {
    int id;
    // Each step writes id before its lookup, so when a lookup returns null and breaks out, id
    // names exactly that view for the message below.
    missingId: {
      id = R.id.add;
      MaterialButton add = ViewBindings.findChildViewById(rootView, id);
      if (add == null) {
        break missingId;
      }

      // Assigning to a typed local casts the result, so a view of another class under addCard
      // throws ClassCastException here instead of breaking out. The same holds for every typed
      // lookup.
      id = R.id.addCard;
      LinearLayout addCard = ViewBindings.findChildViewById(rootView, id);
      if (addCard == null) {
        break missingId;
      }

      id = R.id.agent;
      MaterialAutoCompleteTextView agent = ViewBindings.findChildViewById(rootView, id);
      if (agent == null) {
        break missingId;
      }

      id = R.id.agentLayout;
      TextInputLayout agentLayout = ViewBindings.findChildViewById(rootView, id);
      if (agentLayout == null) {
        break missingId;
      }

      id = R.id.clip;
      MaterialCheckBox clip = ViewBindings.findChildViewById(rootView, id);
      if (clip == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.fix;
      MaterialButton fix = ViewBindings.findChildViewById(rootView, id);
      if (fix == null) {
        break missingId;
      }

      id = R.id.lastHit;
      TextView lastHit = ViewBindings.findChildViewById(rootView, id);
      if (lastHit == null) {
        break missingId;
      }

      id = R.id.modelAction;
      MaterialButton modelAction = ViewBindings.findChildViewById(rootView, id);
      if (modelAction == null) {
        break missingId;
      }

      id = R.id.modelCard;
      MaterialCardView modelCard = ViewBindings.findChildViewById(rootView, id);
      if (modelCard == null) {
        break missingId;
      }

      id = R.id.modelDetail;
      TextView modelDetail = ViewBindings.findChildViewById(rootView, id);
      if (modelDetail == null) {
        break missingId;
      }

      id = R.id.modelHeader;
      TextView modelHeader = ViewBindings.findChildViewById(rootView, id);
      if (modelHeader == null) {
        break missingId;
      }

      id = R.id.modelName;
      TextView modelName = ViewBindings.findChildViewById(rootView, id);
      if (modelName == null) {
        break missingId;
      }

      id = R.id.modelTitle;
      TextView modelTitle = ViewBindings.findChildViewById(rootView, id);
      if (modelTitle == null) {
        break missingId;
      }

      id = R.id.mute;
      MaterialButton mute = ViewBindings.findChildViewById(rootView, id);
      if (mute == null) {
        break missingId;
      }

      id = R.id.phrase;
      TextInputEditText phrase = ViewBindings.findChildViewById(rootView, id);
      if (phrase == null) {
        break missingId;
      }

      id = R.id.phraseLayout;
      TextInputLayout phraseLayout = ViewBindings.findChildViewById(rootView, id);
      if (phraseLayout == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // The root is cast, not looked up, and this sits between the progress and scroll lookups. A
      // root of the wrong type therefore throws ClassCastException only after the first nineteen
      // lookups pass, before scroll and the later ids are checked.
      CoordinatorLayout root = (CoordinatorLayout) rootView;

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.sensLoud;
      MaterialButton sensLoud = ViewBindings.findChildViewById(rootView, id);
      if (sensLoud == null) {
        break missingId;
      }

      id = R.id.sensNormal;
      MaterialButton sensNormal = ViewBindings.findChildViewById(rootView, id);
      if (sensNormal == null) {
        break missingId;
      }

      id = R.id.sensQuiet;
      MaterialButton sensQuiet = ViewBindings.findChildViewById(rootView, id);
      if (sensQuiet == null) {
        break missingId;
      }

      id = R.id.sensitivity;
      MaterialButtonToggleGroup sensitivity = ViewBindings.findChildViewById(rootView, id);
      // sensitivity is looked up after the three buttons, so a layout missing both sensLoud and
      // the group reports sensLoud.
      if (sensitivity == null) {
        break missingId;
      }

      id = R.id.soundAgent;
      MaterialAutoCompleteTextView soundAgent = ViewBindings.findChildViewById(rootView, id);
      if (soundAgent == null) {
        break missingId;
      }

      id = R.id.soundAgentLayout;
      TextInputLayout soundAgentLayout = ViewBindings.findChildViewById(rootView, id);
      if (soundAgentLayout == null) {
        break missingId;
      }

      // soundClip and clip are two MaterialCheckBox ids; clip is checked much earlier, fifth in
      // the order.
      id = R.id.soundClip;
      MaterialCheckBox soundClip = ViewBindings.findChildViewById(rootView, id);
      if (soundClip == null) {
        break missingId;
      }

      id = R.id.soundDot;
      // Declared as plain View, so the lookup adds no narrowing cast and any view class under
      // soundDot passes; only its absence fails. statusDot below is treated the same way.
      View soundDot = ViewBindings.findChildViewById(rootView, id);
      if (soundDot == null) {
        break missingId;
      }

      id = R.id.soundRow;
      LinearLayout soundRow = ViewBindings.findChildViewById(rootView, id);
      if (soundRow == null) {
        break missingId;
      }

      id = R.id.soundStatus;
      TextView soundStatus = ViewBindings.findChildViewById(rootView, id);
      if (soundStatus == null) {
        break missingId;
      }

      id = R.id.soundToggle;
      MaterialSwitch soundToggle = ViewBindings.findChildViewById(rootView, id);
      if (soundToggle == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.switchRow;
      LinearLayout switchRow = ViewBindings.findChildViewById(rootView, id);
      if (switchRow == null) {
        break missingId;
      }

      id = R.id.toggle;
      MaterialSwitch toggle = ViewBindings.findChildViewById(rootView, id);
      if (toggle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // words is the final lookup; reaching the constructor means all thirty-seven ids resolved.
      id = R.id.words;
      LinearLayout words = ViewBindings.findChildViewById(rootView, id);
      if (words == null) {
        break missingId;
      }

      // root fills two arguments, rootView and the root field, matching the constructor's doubled
      // parameter.
      return new ActivityWakeWordsBinding(root, add, addCard, agent, agentLayout, clip, content,
          count, fix, lastHit, modelAction, modelCard, modelDetail, modelHeader, modelName,
          modelTitle, mute, phrase, phraseLayout, progress, root, scroll, sensLoud, sensNormal,
          sensQuiet, sensitivity, soundAgent, soundAgentLayout, soundClip, soundDot, soundRow,
          soundStatus, soundToggle, status, statusDot, switchRow, toggle, toolbar, words);
    }
    // Only reached by a break. If toolbar were the first missing view, id would still hold
    // R.id.toolbar, and getResourceName would give its full package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
