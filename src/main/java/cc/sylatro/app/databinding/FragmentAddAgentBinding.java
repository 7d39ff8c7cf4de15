/*
 * Holds typed references to the views with ids in the fragment_add_agent layout, whose root must
 * be a LinearLayout. Callers get an instance from inflate, which inflates the layout and passes
 * its root to bind, or from bind on a view that is already inflated. bind looks up each id under
 * the root and wraps three check rows and the powers section in their own binding classes. It then
 * hands everything to the private constructor. If any lookup comes back null, bind throws a
 * NullPointerException naming that resource, so a returned binding never holds a null field; every
 * field is final and set once.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private.
 * A holder can therefore read any field without a null check. Each instance belongs to one
 * inflated view tree, and a new tree needs a new bind call.
 */
public final class FragmentAddAgentBinding implements ViewBinding {
  /**
   * This is the exact view passed to bind, cast to LinearLayout. The public field root below
   * refers to the same object, because bind casts the same rootView for both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton back;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final MaterialCardView cardDirect;

  @NonNull
  public final MaterialCardView cardRelay;

  @NonNull
  public final MaterialCardView cardUserspace;

  @NonNull
  public final TextView checkHeading;

  /**
   * This is a nested binding rather than a View. The row's inner views are resolved by
   * AddagentCheckRowBinding.bind on the view found under R.id.check_listener, not by this class.
   */
  @NonNull
  public final AddagentCheckRowBinding checkListener;

  /**
   * This field uses the same row binding class as checkListener, but it is a separate instance
   * bound to the view under R.id.check_port.
   */
  @NonNull
  public final AddagentCheckRowBinding checkPort;

  @NonNull
  public final AddagentCheckRowBinding checkTailscale;

  @NonNull
  public final LinearLayout connGroup;

  @NonNull
  public final TextView connHeading;

  @NonNull
  public final MaterialButton connectionAdvanced;

  @NonNull
  public final MaterialButton copyPrompt;

  @NonNull
  public final MaterialButton doneFilled;

  @NonNull
  public final MaterialButton doneOutlined;

  @NonNull
  public final MaterialButton expandPrompt;

  @NonNull
  public final LinearLayout keyGone;

  @NonNull
  public final MaterialButton keyGoneRotate;

  @NonNull
  public final TextView lab1;

  @NonNull
  public final TextView lab2;

  @NonNull
  public final TextView lab3;

  @NonNull
  public final TextView lab4;

  @NonNull
  public final TextInputEditText nameInput;

  @NonNull
  public final TextInputLayout nameLayout;

  @NonNull
  public final MaterialButton next;

  /**
   * This is a nested binding for the view under R.id.powers. Its children are reached through this
   * object, not through fields of this class.
   */
  @NonNull
  public final AddagentPowersBinding powers;

  @NonNull
  public final LinearLayout progress;

  @NonNull
  public final MaterialCardView promptCard;

  /**
   * This field is declared as plain View, so bind accepts any view class under this id. Callers
   * get only View methods unless they cast.
   */
  @NonNull
  public final View promptFade;

  @NonNull
  public final TextView promptIntro;

  @NonNull
  public final NestedScrollView promptScroll;

  @NonNull
  public final LinearLayout promptSection;

  @NonNull
  public final TextView promptText;

  @NonNull
  public final View pulseDot;

  /**
   * pulseDot and pulseRing, like seg1 to seg4, are plain View references. No narrower type is
   * checked or promised for them.
   */
  @NonNull
  public final View pulseRing;

  @NonNull
  public final MaterialButton qr;

  /**
   * This is the same object as rootView and getRoot(). It is exposed as a field because the
   * layout's root carries an id that bind resolves by casting rather than by lookup.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final View seg1;

  @NonNull
  public final View seg2;

  @NonNull
  public final View seg3;

  @NonNull
  public final View seg4;

  @NonNull
  public final MaterialButton share;

  @NonNull
  public final LinearLayout stepCheck;

  @NonNull
  public final LinearLayout stepConnection;

  @NonNull
  public final LinearLayout stepName;

  @NonNull
  public final LinearLayout stepPrompt;

  @NonNull
  public final ChipGroup suggestions;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialButton troubleshoot;

  @NonNull
  public final MaterialCardView waitCard;

  @NonNull
  public final ImageView waitIcon;

  @NonNull
  public final FrameLayout waitIndicator;

  @NonNull
  public final TextView waitSub;

  @NonNull
  public final TextView waitTitle;

  /**
   * The constructor only stores its arguments and performs no null or type checks. It relies on
   * bind having already verified every view. Parameter order matches the field order, and many
   * parameters share a type, such as lab1 to lab4 and seg1 to seg4. Because of that, a swapped
   * argument would still compile but would bind the wrong view.
   */
  private FragmentAddAgentBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton back,
      @NonNull LinearLayout bottomBar, @NonNull MaterialCardView cardDirect,
      @NonNull MaterialCardView cardRelay, @NonNull MaterialCardView cardUserspace,
      @NonNull TextView checkHeading, @NonNull AddagentCheckRowBinding checkListener,
      @NonNull AddagentCheckRowBinding checkPort, @NonNull AddagentCheckRowBinding checkTailscale,
      @NonNull LinearLayout connGroup, @NonNull TextView connHeading,
      @NonNull MaterialButton connectionAdvanced, @NonNull MaterialButton copyPrompt,
      @NonNull MaterialButton doneFilled, @NonNull MaterialButton doneOutlined,
      @NonNull MaterialButton expandPrompt, @NonNull LinearLayout keyGone,
      @NonNull MaterialButton keyGoneRotate, @NonNull TextView lab1, @NonNull TextView lab2,
      @NonNull TextView lab3, @NonNull TextView lab4, @NonNull TextInputEditText nameInput,
      @NonNull TextInputLayout nameLayout, @NonNull MaterialButton next,
      @NonNull AddagentPowersBinding powers, @NonNull LinearLayout progress,
      @NonNull MaterialCardView promptCard, @NonNull View promptFade,
      @NonNull TextView promptIntro, @NonNull NestedScrollView promptScroll,
      @NonNull LinearLayout promptSection, @NonNull TextView promptText,
      @NonNull View pulseDot, @NonNull View pulseRing, @NonNull MaterialButton qr,
      @NonNull LinearLayout root, @NonNull NestedScrollView scroll, @NonNull View seg1,
      @NonNull View seg2, @NonNull View seg3, @NonNull View seg4, @NonNull MaterialButton share,
      @NonNull LinearLayout stepCheck, @NonNull LinearLayout stepConnection,
      @NonNull LinearLayout stepName, @NonNull LinearLayout stepPrompt,
      @NonNull ChipGroup suggestions, @NonNull MaterialToolbar toolbar,
      @NonNull MaterialButton troubleshoot, @NonNull MaterialCardView waitCard,
      @NonNull ImageView waitIcon, @NonNull FrameLayout waitIndicator, @NonNull TextView waitSub,
      @NonNull TextView waitTitle) {
    this.rootView = rootView;
    this.back = back;
    this.bottomBar = bottomBar;
    this.cardDirect = cardDirect;
    this.cardRelay = cardRelay;
    this.cardUserspace = cardUserspace;
    this.checkHeading = checkHeading;
    this.checkListener = checkListener;
    this.checkPort = checkPort;
    this.checkTailscale = checkTailscale;
    this.connGroup = connGroup;
    this.connHeading = connHeading;
    this.connectionAdvanced = connectionAdvanced;
    this.copyPrompt = copyPrompt;
    this.doneFilled = doneFilled;
    this.doneOutlined = doneOutlined;
    this.expandPrompt = expandPrompt;
    this.keyGone = keyGone;
    this.keyGoneRotate = keyGoneRotate;
    this.lab1 = lab1;
    this.lab2 = lab2;
    this.lab3 = lab3;
    this.lab4 = lab4;
    this.nameInput = nameInput;
    this.nameLayout = nameLayout;
    this.next = next;
    this.powers = powers;
    this.progress = progress;
    this.promptCard = promptCard;
    this.promptFade = promptFade;
    this.promptIntro = promptIntro;
    this.promptScroll = promptScroll;
    this.promptSection = promptSection;
    this.promptText = promptText;
    this.pulseDot = pulseDot;
    this.pulseRing = pulseRing;
    this.qr = qr;
    this.root = root;
    this.scroll = scroll;
    this.seg1 = seg1;
    this.seg2 = seg2;
    this.seg3 = seg3;
    this.seg4 = seg4;
    this.share = share;
    this.stepCheck = stepCheck;
    this.stepConnection = stepConnection;
    this.stepName = stepName;
    this.stepPrompt = stepPrompt;
    this.suggestions = suggestions;
    this.toolbar = toolbar;
    this.troubleshoot = troubleshoot;
    this.waitCard = waitCard;
    this.waitIcon = waitIcon;
    this.waitIndicator = waitIndicator;
    this.waitSub = waitSub;
    this.waitTitle = waitTitle;
  }

  /**
   * getRoot satisfies the ViewBinding interface and returns the LinearLayout that bind received.
   * This is the view a fragment hands back as its content.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * This overload delegates with a null parent and attachToParent false. The inflated root
   * therefore gets no layout params from a parent, and the caller must add it to a hierarchy
   * itself.
   */
  @NonNull
  public static FragmentAddAgentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is non-null, it lets LayoutInflater build layout params for the root even if
   * attachToParent is false. If attachToParent is true, parent must be non-null.
   */
  @NonNull
  public static FragmentAddAgentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always called with attach set to false, so it returns the layout's own root
    // rather than parent. bind needs that root to be the LinearLayout it casts.
    View root = inflater.inflate(R.layout.fragment_add_agent, parent, false);
    // When attachToParent is true and parent is null, this path throws a NullPointerException at
    // addView, before any binding is made.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView. A missing id therefore throws only after the view has already been
    // added to parent.
    return bind(root);
  }

  /**
   * The precondition is that rootView is the root of a fragment_add_agent hierarchy and is a
   * LinearLayout. Views are resolved one by one in the order listed, and the first absent id ends
   * the lookup. For example, if everything up to R.id.share resolves but share is absent, id still
   * holds R.id.share when control reaches the throw. The message then names that resource.
   */
  @NonNull
  public static FragmentAddAgentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each break missingId skips the return and jumps to the code after this block. The variable
    // id is assigned before every lookup, so it always records the id whose lookup failed.
    missingId: {
      id = R.id.back;
      // findChildViewById searches the views under rootView, and its generic result is cast on
      // assignment. A view of another class under this id causes a ClassCastException here, not
      // the missing-id exception.
      MaterialButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.bottom_bar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.card_direct;
      MaterialCardView cardDirect = ViewBindings.findChildViewById(rootView, id);
      if (cardDirect == null) {
        break missingId;
      }

      id = R.id.card_relay;
      MaterialCardView cardRelay = ViewBindings.findChildViewById(rootView, id);
      if (cardRelay == null) {
        break missingId;
      }

      id = R.id.card_userspace;
      MaterialCardView cardUserspace = ViewBindings.findChildViewById(rootView, id);
      if (cardUserspace == null) {
        break missingId;
      }

      id = R.id.check_heading;
      TextView checkHeading = ViewBindings.findChildViewById(rootView, id);
      if (checkHeading == null) {
        break missingId;
      }

      id = R.id.check_listener;
      // The row is fetched as a plain View because it is only a container for its nested binding.
      // The null check still applies before wrapping it.
      View checkListener = ViewBindings.findChildViewById(rootView, id);
      if (checkListener == null) {
        break missingId;
      }
      // The nested binding is built at once, before later ids are checked. If a later lookup
      // fails, this binding is dropped along with the others.
      AddagentCheckRowBinding binding_checkListener = AddagentCheckRowBinding.bind(checkListener);

      id = R.id.check_port;
      View checkPort = ViewBindings.findChildViewById(rootView, id);
      if (checkPort == null) {
        break missingId;
      }
      // The three check rows share one binding class, and each wrap is independent of the others.
      AddagentCheckRowBinding binding_checkPort = AddagentCheckRowBinding.bind(checkPort);

      id = R.id.check_tailscale;
      View checkTailscale = ViewBindings.findChildViewById(rootView, id);
      if (checkTailscale == null) {
        break missingId;
      }
      // This is the last of the three row wraps. All three rows must be present before the lookups
      // move on to R.id.conn_group.
      AddagentCheckRowBinding binding_checkTailscale = AddagentCheckRowBinding.bind(checkTailscale);

      id = R.id.conn_group;
      LinearLayout connGroup = ViewBindings.findChildViewById(rootView, id);
      if (connGroup == null) {
        break missingId;
      }

      id = R.id.conn_heading;
      TextView connHeading = ViewBindings.findChildViewById(rootView, id);
      if (connHeading == null) {
        break missingId;
      }

      id = R.id.connection_advanced;
      MaterialButton connectionAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (connectionAdvanced == null) {
        break missingId;
      }

      id = R.id.copy_prompt;
      MaterialButton copyPrompt = ViewBindings.findChildViewById(rootView, id);
      if (copyPrompt == null) {
        break missingId;
      }

      id = R.id.done_filled;
      MaterialButton doneFilled = ViewBindings.findChildViewById(rootView, id);
      if (doneFilled == null) {
        break missingId;
      }

      id = R.id.done_outlined;
      MaterialButton doneOutlined = ViewBindings.findChildViewById(rootView, id);
      if (doneOutlined == null) {
        break missingId;
      }

      id = R.id.expand_prompt;
      MaterialButton expandPrompt = ViewBindings.findChildViewById(rootView, id);
      if (expandPrompt == null) {
        break missingId;
      }

      id = R.id.key_gone;
      LinearLayout keyGone = ViewBindings.findChildViewById(rootView, id);
      if (keyGone == null) {
        break missingId;
      }

      id = R.id.key_gone_rotate;
      MaterialButton keyGoneRotate = ViewBindings.findChildViewById(rootView, id);
      if (keyGoneRotate == null) {
        break missingId;
      }

      id = R.id.lab1;
      TextView lab1 = ViewBindings.findChildViewById(rootView, id);
      if (lab1 == null) {
        break missingId;
      }

      id = R.id.lab2;
      TextView lab2 = ViewBindings.findChildViewById(rootView, id);
      if (lab2 == null) {
        break missingId;
      }

      id = R.id.lab3;
      TextView lab3 = ViewBindings.findChildViewById(rootView, id);
      if (lab3 == null) {
        break missingId;
      }

      id = R.id.lab4;
      TextView lab4 = ViewBindings.findChildViewById(rootView, id);
      if (lab4 == null) {
        break missingId;
      }

      id = R.id.name_input;
      TextInputEditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.name_layout;
      TextInputLayout nameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nameLayout == null) {
        break missingId;
      }

      id = R.id.next;
      MaterialButton next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.powers;
      View powers = ViewBindings.findChildViewById(rootView, id);
      if (powers == null) {
        break missingId;
      }
      // The powers binding is created in the same way as the check rows. It is passed to the
      // constructor in place of the raw view.
      AddagentPowersBinding binding_powers = AddagentPowersBinding.bind(powers);

      id = R.id.progress;
      LinearLayout progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.prompt_card;
      MaterialCardView promptCard = ViewBindings.findChildViewById(rootView, id);
      if (promptCard == null) {
        break missingId;
      }

      id = R.id.prompt_fade;
      View promptFade = ViewBindings.findChildViewById(rootView, id);
      if (promptFade == null) {
        break missingId;
      }

      id = R.id.prompt_intro;
      TextView promptIntro = ViewBindings.findChildViewById(rootView, id);
      if (promptIntro == null) {
        break missingId;
      }

      id = R.id.prompt_scroll;
      NestedScrollView promptScroll = ViewBindings.findChildViewById(rootView, id);
      if (promptScroll == null) {
        break missingId;
      }

      id = R.id.prompt_section;
      LinearLayout promptSection = ViewBindings.findChildViewById(rootView, id);
      if (promptSection == null) {
        break missingId;
      }

      id = R.id.prompt_text;
      TextView promptText = ViewBindings.findChildViewById(rootView, id);
      if (promptText == null) {
        break missingId;
      }

      id = R.id.pulse_dot;
      View pulseDot = ViewBindings.findChildViewById(rootView, id);
      if (pulseDot == null) {
        break missingId;
      }

      id = R.id.pulse_ring;
      View pulseRing = ViewBindings.findChildViewById(rootView, id);
      if (pulseRing == null) {
        break missingId;
      }

      id = R.id.qr;
      MaterialButton qr = ViewBindings.findChildViewById(rootView, id);
      if (qr == null) {
        break missingId;
      }

      // The root is not looked up by id and has no null check, because it is rootView itself. If
      // rootView is not a LinearLayout, this cast throws a ClassCastException, but only after
      // every earlier lookup has succeeded.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.seg1;
      View seg1 = ViewBindings.findChildViewById(rootView, id);
      if (seg1 == null) {
        break missingId;
      }

      id = R.id.seg2;
      View seg2 = ViewBindings.findChildViewById(rootView, id);
      if (seg2 == null) {
        break missingId;
      }

      id = R.id.seg3;
      View seg3 = ViewBindings.findChildViewById(rootView, id);
      if (seg3 == null) {
        break missingId;
      }

      id = R.id.seg4;
      View seg4 = ViewBindings.findChildViewById(rootView, id);
      if (seg4 == null) {
        break missingId;
      }

      id = R.id.share;
      MaterialButton share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.step_check;
      LinearLayout stepCheck = ViewBindings.findChildViewById(rootView, id);
      if (stepCheck == null) {
        break missingId;
      }

      id = R.id.step_connection;
      LinearLayout stepConnection = ViewBindings.findChildViewById(rootView, id);
      if (stepConnection == null) {
        break missingId;
      }

      id = R.id.step_name;
      LinearLayout stepName = ViewBindings.findChildViewById(rootView, id);
      if (stepName == null) {
        break missingId;
      }

      id = R.id.step_prompt;
      LinearLayout stepPrompt = ViewBindings.findChildViewById(rootView, id);
      if (stepPrompt == null) {
        break missingId;
      }

      id = R.id.suggestions;
      ChipGroup suggestions = ViewBindings.findChildViewById(rootView, id);
      if (suggestions == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.troubleshoot;
      MaterialButton troubleshoot = ViewBindings.findChildViewById(rootView, id);
      if (troubleshoot == null) {
        break missingId;
      }

      id = R.id.wait_card;
      MaterialCardView waitCard = ViewBindings.findChildViewById(rootView, id);
      if (waitCard == null) {
        break missingId;
      }

      id = R.id.wait_icon;
      ImageView waitIcon = ViewBindings.findChildViewById(rootView, id);
      if (waitIcon == null) {
        break missingId;
      }

      id = R.id.wait_indicator;
      FrameLayout waitIndicator = ViewBindings.findChildViewById(rootView, id);
      if (waitIndicator == null) {
        break missingId;
      }

      id = R.id.wait_sub;
      TextView waitSub = ViewBindings.findChildViewById(rootView, id);
      if (waitSub == null) {
        break missingId;
      }

      id = R.id.wait_title;
      TextView waitTitle = ViewBindings.findChildViewById(rootView, id);
      if (waitTitle == null) {
        break missingId;
      }

      // The arguments must follow the constructor's parameter order. The nested bindings go in
      // where their raw views would, and rootView is cast again for the rootView field.
      return new FragmentAddAgentBinding((LinearLayout) rootView, back, bottomBar, cardDirect,
          cardRelay, cardUserspace, checkHeading, binding_checkListener, binding_checkPort,
          binding_checkTailscale, connGroup, connHeading, connectionAdvanced, copyPrompt, doneFilled,
          doneOutlined, expandPrompt, keyGone, keyGoneRotate, lab1, lab2, lab3, lab4, nameInput,
          nameLayout, next, binding_powers, progress, promptCard, promptFade, promptIntro,
          promptScroll, promptSection, promptText, pulseDot, pulseRing, qr, root, scroll, seg1, seg2,
          seg3, seg4, share, stepCheck, stepConnection, stepName, stepPrompt, suggestions, toolbar,
          troubleshoot, waitCard, waitIcon, waitIndicator, waitSub, waitTitle);
    }
    // This line is reached only through a break. getResourceName turns the numeric id into its
    // resource name, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is used for a missing view, so callers that catch only
    // ClassCastException will not see it. The message is the fixed prefix with the resource name
    // appended.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
