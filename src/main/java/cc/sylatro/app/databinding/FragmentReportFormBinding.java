/*
 * Holds direct references to the required views of the tree inflated from fragment_report_form:
 * twenty-seven found by id, plus the root itself. Control passes from either inflate method into
 * bind, or a caller enters bind directly with an existing tree. bind walks the ids in a fixed
 * sequence and stops at the first one that has no matching view. It then throws a
 * NullPointerException that names that id, so a constructed binding never has a null field. After
 * construction the object stores nothing else, and getRoot returns the outer LinearLayout.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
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
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** ViewBinding for fragment_report_form.xml. */
public final class FragmentReportFormBinding implements ViewBinding {
  /**
   * Outer view of the tree. bind casts the view it receives to LinearLayout, so the layout's top
   * element has to be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton addScreenshot;

  @NonNull
  public final LinearLayout banner;

  @NonNull
  public final TextView bannerText;

  /**
   * Found by its own id, separately from descriptionLayout. The binding never derives one of these
   * views from the other.
   */
  @NonNull
  public final TextInputEditText description;

  @NonNull
  public final TextInputLayout descriptionLayout;

  @NonNull
  public final CircularProgressIndicator importing;

  @NonNull
  public final TextView intro;

  @NonNull
  public final TextView label;

  @NonNull
  public final LinearLayout lastScreenRow;

  @NonNull
  public final TextView lastScreenSub;

  @NonNull
  public final MaterialSwitch lastScreenSwitch;

  @NonNull
  public final ImageView lastScreenThumb;

  @NonNull
  public final LinearLayout logRow;

  @NonNull
  public final TextView logSub;

  @NonNull
  public final MaterialSwitch logSwitch;

  @NonNull
  public final MaterialCheckBox noAutofix;

  @NonNull
  public final TextView noAutofixHint;

  @NonNull
  public final MaterialButton preview;

  /**
   * Same instance as rootView. bind fills it by a cast, with no id lookup.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView screenshotCaption;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final MaterialButton submit;

  @NonNull
  public final LinearLayout thumbs;

  /**
   * Looked up on its own, like thumbs. The binding records no relation between the two beyond each
   * being somewhere below the root.
   */
  @NonNull
  public final HorizontalScrollView thumbsScroll;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * type, typeBug and typeFeature are three independent lookups. Nothing in this class links the
   * buttons to the group.
   */
  @NonNull
  public final MaterialButtonToggleGroup type;

  @NonNull
  public final MaterialButton typeBug;

  @NonNull
  public final MaterialButton typeFeature;

  /**
   * Private, so bind is the only shown source of instances, and it checks each view for null
   * before calling this.
   */
  private FragmentReportFormBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton addScreenshot, @NonNull LinearLayout banner,
      @NonNull TextView bannerText, @NonNull TextInputEditText description,
      @NonNull TextInputLayout descriptionLayout, @NonNull CircularProgressIndicator importing,
      @NonNull TextView intro, @NonNull TextView label, @NonNull LinearLayout lastScreenRow,
      @NonNull TextView lastScreenSub, @NonNull MaterialSwitch lastScreenSwitch,
      @NonNull ImageView lastScreenThumb, @NonNull LinearLayout logRow, @NonNull TextView logSub,
      @NonNull MaterialSwitch logSwitch, @NonNull MaterialCheckBox noAutofix,
      @NonNull TextView noAutofixHint, @NonNull MaterialButton preview, @NonNull LinearLayout root,
      @NonNull TextView screenshotCaption, @NonNull NestedScrollView scroll,
      @NonNull MaterialButton submit, @NonNull LinearLayout thumbs,
      @NonNull HorizontalScrollView thumbsScroll, @NonNull MaterialToolbar toolbar,
      @NonNull MaterialButtonToggleGroup type, @NonNull MaterialButton typeBug,
      @NonNull MaterialButton typeFeature) {
    this.rootView = rootView;
    this.addScreenshot = addScreenshot;
    this.banner = banner;
    this.bannerText = bannerText;
    this.description = description;
    this.descriptionLayout = descriptionLayout;
    this.importing = importing;
    this.intro = intro;
    this.label = label;
    this.lastScreenRow = lastScreenRow;
    this.lastScreenSub = lastScreenSub;
    this.lastScreenSwitch = lastScreenSwitch;
    this.lastScreenThumb = lastScreenThumb;
    this.logRow = logRow;
    this.logSub = logSub;
    this.logSwitch = logSwitch;
    this.noAutofix = noAutofix;
    this.noAutofixHint = noAutofixHint;
    this.preview = preview;
    this.root = root;
    this.screenshotCaption = screenshotCaption;
    this.scroll = scroll;
    this.submit = submit;
    this.thumbs = thumbs;
    this.thumbsScroll = thumbsScroll;
    this.toolbar = toolbar;
    this.type = type;
    this.typeBug = typeBug;
    this.typeFeature = typeFeature;
  }

  /**
   * Returns the LinearLayout stored at construction. No lookup happens here.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReportFormBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root's layout attributes are not turned into params for any
    // container, and the view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReportFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag makes the inflater return this layout's root rather than the parent. The
    // parent, when given, only shapes layout params. Attaching happens by hand below, which needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_report_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The inflated tree goes through the same checks as a tree passed to bind directly.
    return bind(root);
  }

  @NonNull
  public static FragmentReportFormBinding bind(@NonNull View rootView) {
    // Looks up every child view; the first missing one is reported by its resource name.
    int id;
    // Every step writes its id before the search, so breaking out leaves id naming the view that
    // failed. Passing all checks reaches the return inside the block and never reaches the throw.
    missingId: {
      id = R.id.add_screenshot;
      // findChildViewById looks only in the views below rootView and returns null when none
      // carries this id. R.id values are shared across layouts, so a match must come from this
      // tree.
      MaterialButton addScreenshot = ViewBindings.findChildViewById(rootView, id);
      if (addScreenshot == null) {
        break missingId;
      }

      id = R.id.banner;
      LinearLayout banner = ViewBindings.findChildViewById(rootView, id);
      if (banner == null) {
        break missingId;
      }

      id = R.id.banner_text;
      TextView bannerText = ViewBindings.findChildViewById(rootView, id);
      if (bannerText == null) {
        break missingId;
      }

      id = R.id.description;
      // The generic result is cast when assigned. A view that has this id but a different class,
      // such as a plain EditText, fails here with ClassCastException rather than the missing-id
      // message.
      TextInputEditText description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.description_layout;
      TextInputLayout descriptionLayout = ViewBindings.findChildViewById(rootView, id);
      if (descriptionLayout == null) {
        break missingId;
      }

      id = R.id.importing;
      CircularProgressIndicator importing = ViewBindings.findChildViewById(rootView, id);
      if (importing == null) {
        break missingId;
      }

      id = R.id.intro;
      TextView intro = ViewBindings.findChildViewById(rootView, id);
      if (intro == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.last_screen_row;
      LinearLayout lastScreenRow = ViewBindings.findChildViewById(rootView, id);
      if (lastScreenRow == null) {
        break missingId;
      }

      id = R.id.last_screen_sub;
      TextView lastScreenSub = ViewBindings.findChildViewById(rootView, id);
      if (lastScreenSub == null) {
        break missingId;
      }

      id = R.id.last_screen_switch;
      MaterialSwitch lastScreenSwitch = ViewBindings.findChildViewById(rootView, id);
      if (lastScreenSwitch == null) {
        break missingId;
      }

      id = R.id.last_screen_thumb;
      ImageView lastScreenThumb = ViewBindings.findChildViewById(rootView, id);
      if (lastScreenThumb == null) {
        break missingId;
      }

      id = R.id.log_row;
      LinearLayout logRow = ViewBindings.findChildViewById(rootView, id);
      if (logRow == null) {
        break missingId;
      }

      id = R.id.log_sub;
      TextView logSub = ViewBindings.findChildViewById(rootView, id);
      if (logSub == null) {
        break missingId;
      }

      id = R.id.log_switch;
      MaterialSwitch logSwitch = ViewBindings.findChildViewById(rootView, id);
      if (logSwitch == null) {
        break missingId;
      }

      id = R.id.no_autofix;
      MaterialCheckBox noAutofix = ViewBindings.findChildViewById(rootView, id);
      if (noAutofix == null) {
        break missingId;
      }

      id = R.id.no_autofix_hint;
      TextView noAutofixHint = ViewBindings.findChildViewById(rootView, id);
      if (noAutofixHint == null) {
        break missingId;
      }

      id = R.id.preview;
      MaterialButton preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      // Not a lookup. A rootView that is not a LinearLayout throws ClassCastException at this
      // cast, after the eighteen lookups above and before the nine below.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.screenshot_caption;
      TextView screenshotCaption = ViewBindings.findChildViewById(rootView, id);
      if (screenshotCaption == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.submit;
      MaterialButton submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

      id = R.id.thumbs;
      LinearLayout thumbs = ViewBindings.findChildViewById(rootView, id);
      if (thumbs == null) {
        break missingId;
      }

      id = R.id.thumbs_scroll;
      HorizontalScrollView thumbsScroll = ViewBindings.findChildViewById(rootView, id);
      if (thumbsScroll == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.type;
      MaterialButtonToggleGroup type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      id = R.id.type_bug;
      MaterialButton typeBug = ViewBindings.findChildViewById(rootView, id);
      if (typeBug == null) {
        break missingId;
      }

      id = R.id.type_feature;
      MaterialButton typeFeature = ViewBindings.findChildViewById(rootView, id);
      if (typeFeature == null) {
        break missingId;
      }

      // All twenty-seven lookups passed. rootView is passed twice, as the private rootView and as
      // the public root field.
      return new FragmentReportFormBinding((LinearLayout) rootView, addScreenshot, banner,
          bannerText, description, descriptionLayout, importing, intro, label, lastScreenRow,
          lastScreenSub, lastScreenSwitch, lastScreenThumb, logRow, logSub, logSwitch, noAutofix,
          noAutofixHint, preview, root, screenshotCaption, scroll, submit, thumbs, thumbsScroll,
          toolbar, type, typeBug, typeFeature);
    }
    // Reached only after a break. getResourceName renders the failed id as package:type/entry, so
    // a missing submit view produces a message ending in id/submit. The variable can reuse the
    // label's name because Java keeps labels and variables apart.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
