/*
 * Gives typed access to the firstrun_page layout. Its FrameLayout root requires, among other
 * children, a WebView, a ScrollView, two MaterialCardViews, a circular progress indicator, six
 * MaterialButtons, and several text views and LinearLayout containers. Both inflate overloads
 * create the layout and pass its root to bind, which looks up all twenty-four children one after
 * another. The binding is constructed only if every child is present. The first absent child skips
 * the remaining lookups and is reported by resource name in a NullPointerException. The binding
 * stores references only and configures none of the views.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

/**
 * ViewBinding for R.layout.firstrun_page
 */
@SuppressWarnings("unused")
public final class FirstrunPageBinding implements ViewBinding {
  /**
   * Typed as FrameLayout because bind casts the passed view to it; getRoot returns this same
   * reference.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every field is final and assigned once in the constructor, so a binding never changes which
   * views it points to. Re-inflating the page needs a new binding.
   */
  @NonNull
  public final MaterialButton addFirst;

  @NonNull
  public final MaterialButton allowNotif;

  @NonNull
  public final TextView body;

  /**
   * capRows is a plain LinearLayout; bind checks only that it exists, not what it holds.
   */
  @NonNull
  public final LinearLayout capRows;

  @NonNull
  public final LinearLayout finishBlock;

  @NonNull
  public final TextView finishNote;

  @NonNull
  public final WebView introWeb;

  @NonNull
  public final LinearLayout keyWarning;

  @NonNull
  public final LinearLayout logo;

  @NonNull
  public final ScrollView nativePage;

  @NonNull
  public final LinearLayout notifBlock;

  @NonNull
  public final MaterialCardView notifCard;

  @NonNull
  public final LinearLayout notifInner;

  @NonNull
  public final TextView notifLine;

  @NonNull
  public final TextView notifOn;

  @NonNull
  public final MaterialButton notifSettings;

  @NonNull
  public final MaterialButton openTailscale;

  @NonNull
  public final MaterialButton privacy;

  @NonNull
  public final MaterialButton runDiagnostic;

  @NonNull
  public final TextView title;

  @NonNull
  public final MaterialCardView tsCard;

  @NonNull
  public final ImageView tsIcon;

  @NonNull
  public final CircularProgressIndicator tsProgress;

  @NonNull
  public final TextView tsText;

  /**
   * The parameter order matches the field order and the argument list in bind. Several parameters
   * share a type, such as the six MaterialButtons and the TextViews, so swapping two of them
   * compiles yet binds the wrong views.
   */
  private FirstrunPageBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton addFirst,
      @NonNull MaterialButton allowNotif, @NonNull TextView body, @NonNull LinearLayout capRows,
      @NonNull LinearLayout finishBlock, @NonNull TextView finishNote, @NonNull WebView introWeb,
      @NonNull LinearLayout keyWarning, @NonNull LinearLayout logo,
      @NonNull ScrollView nativePage, @NonNull LinearLayout notifBlock,
      @NonNull MaterialCardView notifCard, @NonNull LinearLayout notifInner,
      @NonNull TextView notifLine, @NonNull TextView notifOn, @NonNull MaterialButton notifSettings,
      @NonNull MaterialButton openTailscale, @NonNull MaterialButton privacy,
      @NonNull MaterialButton runDiagnostic, @NonNull TextView title,
      @NonNull MaterialCardView tsCard, @NonNull ImageView tsIcon,
      @NonNull CircularProgressIndicator tsProgress, @NonNull TextView tsText) {
    this.rootView = rootView;
    this.addFirst = addFirst;
    this.allowNotif = allowNotif;
    this.body = body;
    this.capRows = capRows;
    this.finishBlock = finishBlock;
    this.finishNote = finishNote;
    this.introWeb = introWeb;
    this.keyWarning = keyWarning;
    this.logo = logo;
    this.nativePage = nativePage;
    this.notifBlock = notifBlock;
    this.notifCard = notifCard;
    this.notifInner = notifInner;
    this.notifLine = notifLine;
    this.notifOn = notifOn;
    this.notifSettings = notifSettings;
    this.openTailscale = openTailscale;
    this.privacy = privacy;
    this.runDiagnostic = runDiagnostic;
    this.title = title;
    this.tsCard = tsCard;
    this.tsIcon = tsIcon;
    this.tsProgress = tsProgress;
    this.tsText = tsText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FirstrunPageBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent, so the page is inflated detached and without parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FirstrunPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the page root rather than the parent. A true
    // attachToParent with a null parent fails at addView below.
    View root = inflater.inflate(R.layout.firstrun_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FirstrunPageBinding bind(@NonNull View rootView) {
    int id;
    // id is set before every lookup so that, after a break, it still holds the id that failed.
    // Checks run in alphabetical id order, so with both body and tsText absent the message names
    // body.
    missingId: {
      id = R.id.addFirst;
      MaterialButton addFirst = ViewBindings.findChildViewById(rootView, id);
      if (addFirst == null) {
        break missingId;
      }

      id = R.id.allowNotif;
      MaterialButton allowNotif = ViewBindings.findChildViewById(rootView, id);
      if (allowNotif == null) {
        break missingId;
      }

      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.capRows;
      LinearLayout capRows = ViewBindings.findChildViewById(rootView, id);
      if (capRows == null) {
        break missingId;
      }

      id = R.id.finishBlock;
      LinearLayout finishBlock = ViewBindings.findChildViewById(rootView, id);
      if (finishBlock == null) {
        break missingId;
      }

      id = R.id.finishNote;
      TextView finishNote = ViewBindings.findChildViewById(rootView, id);
      if (finishNote == null) {
        break missingId;
      }

      // The lookup's return type is inferred from the variable. A view with this id that is not a
      // WebView therefore fails here with ClassCastException instead of breaking out.
      id = R.id.introWeb;
      WebView introWeb = ViewBindings.findChildViewById(rootView, id);
      if (introWeb == null) {
        break missingId;
      }

      id = R.id.keyWarning;
      LinearLayout keyWarning = ViewBindings.findChildViewById(rootView, id);
      if (keyWarning == null) {
        break missingId;
      }

      id = R.id.logo;
      LinearLayout logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.nativePage;
      ScrollView nativePage = ViewBindings.findChildViewById(rootView, id);
      if (nativePage == null) {
        break missingId;
      }

      // notifBlock, notifCard and notifInner are checked independently; bind does not verify how
      // they nest.
      id = R.id.notifBlock;
      LinearLayout notifBlock = ViewBindings.findChildViewById(rootView, id);
      if (notifBlock == null) {
        break missingId;
      }

      id = R.id.notifCard;
      MaterialCardView notifCard = ViewBindings.findChildViewById(rootView, id);
      if (notifCard == null) {
        break missingId;
      }

      id = R.id.notifInner;
      LinearLayout notifInner = ViewBindings.findChildViewById(rootView, id);
      if (notifInner == null) {
        break missingId;
      }

      id = R.id.notifLine;
      TextView notifLine = ViewBindings.findChildViewById(rootView, id);
      if (notifLine == null) {
        break missingId;
      }

      id = R.id.notifOn;
      TextView notifOn = ViewBindings.findChildViewById(rootView, id);
      if (notifOn == null) {
        break missingId;
      }

      id = R.id.notifSettings;
      MaterialButton notifSettings = ViewBindings.findChildViewById(rootView, id);
      if (notifSettings == null) {
        break missingId;
      }

      id = R.id.openTailscale;
      MaterialButton openTailscale = ViewBindings.findChildViewById(rootView, id);
      if (openTailscale == null) {
        break missingId;
      }

      id = R.id.privacy;
      MaterialButton privacy = ViewBindings.findChildViewById(rootView, id);
      if (privacy == null) {
        break missingId;
      }

      id = R.id.runDiagnostic;
      MaterialButton runDiagnostic = ViewBindings.findChildViewById(rootView, id);
      if (runDiagnostic == null) {
        break missingId;
      }

      // title is resolved within this page root, so the same id in other layouts, such as
      // feedback_sheet_log, does not interfere.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tsCard;
      MaterialCardView tsCard = ViewBindings.findChildViewById(rootView, id);
      if (tsCard == null) {
        break missingId;
      }

      id = R.id.tsIcon;
      ImageView tsIcon = ViewBindings.findChildViewById(rootView, id);
      if (tsIcon == null) {
        break missingId;
      }

      // tsProgress must be a Material CircularProgressIndicator. Any other progress view with this
      // id raises ClassCastException at this assignment.
      id = R.id.tsProgress;
      CircularProgressIndicator tsProgress = ViewBindings.findChildViewById(rootView, id);
      if (tsProgress == null) {
        break missingId;
      }

      id = R.id.tsText;
      TextView tsText = ViewBindings.findChildViewById(rootView, id);
      if (tsText == null) {
        break missingId;
      }

      // Reached only after all twenty-four lookups succeed. The FrameLayout cast throws
      // ClassCastException if the page root is some other type.
      return new FirstrunPageBinding((FrameLayout) rootView, addFirst, allowNotif, body, capRows,
          finishBlock, finishNote, introWeb, keyWarning, logo, nativePage, notifBlock, notifCard,
          notifInner, notifLine, notifOn, notifSettings, openTailscale, privacy, runDiagnostic,
          title, tsCard, tsIcon, tsProgress, tsText);
    }
    // Reports the resource name of the first missing view, e.g. "Missing required view with ID:
    // cc.sylatro.app:id/tsProgress".
    String missingId = rootView.getResources().getResourceName(id);
    // Callers get this exception, not a partial binding, so code holding a FirstrunPageBinding can
    // use every field without a null check.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
