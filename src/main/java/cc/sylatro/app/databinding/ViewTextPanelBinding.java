/*
 * Holds typed references to the views of the view_text_panel layout, rooted at a LinearLayout. The
 * inflate overloads inflate R.layout.view_text_panel without attaching it, add it to the parent
 * when asked, and pass the root to bind. bind fetches every required child by id and constructs
 * the holder only when none is missing. A missing child makes bind throw a NullPointerException
 * carrying that child's resource name.
 */
package cc.sylatro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cc.sylatro.app.R;
import cc.sylatro.app.ui.common.AgentAvatarView;

import com.google.android.material.button.MaterialButton;

public final class ViewTextPanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * AgentAvatarView is an app class; the view with id panel_avatar must be of this type, or the
   * assignment in bind fails.
   */
  @NonNull
  public final AgentAvatarView panelAvatar;

  @NonNull
  public final ImageButton panelClose;

  @NonNull
  public final LinearLayout panelHeader;

  @NonNull
  public final MaterialButton panelPause;

  /**
   * Not looked up by id: bind fills it with the cast root, so it is the same object getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout panelRoot;

  @NonNull
  public final ScrollView panelScroll;

  @NonNull
  public final TextView panelState;

  @NonNull
  public final TextView panelText;

  @NonNull
  public final TextView panelTitle;

  @NonNull
  public final LinearLayout panelTitles;

  private ViewTextPanelBinding(@NonNull LinearLayout rootView,
      @NonNull AgentAvatarView panelAvatar, @NonNull ImageButton panelClose,
      @NonNull LinearLayout panelHeader, @NonNull MaterialButton panelPause,
      @NonNull LinearLayout panelRoot, @NonNull ScrollView panelScroll,
      @NonNull TextView panelState, @NonNull TextView panelText, @NonNull TextView panelTitle,
      @NonNull LinearLayout panelTitles) {
    this.rootView = rootView;
    this.panelAvatar = panelAvatar;
    this.panelClose = panelClose;
    this.panelHeader = panelHeader;
    this.panelPause = panelPause;
    this.panelRoot = panelRoot;
    this.panelScroll = panelScroll;
    this.panelState = panelState;
    this.panelText = panelText;
    this.panelTitle = panelTitle;
    this.panelTitles = panelTitles;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTextPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTextPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view equal to the layout root, which
    // bind expects. The parent only provides layout params.
    View root = inflater.inflate(R.layout.view_text_panel, parent, false);
    // Requires a non-null parent whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTextPanelBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so a missing view can be named in the exception.
    int id;
    // The labeled block lets every failed lookup share one error path after it. At that point id
    // holds the last id tried.
    missingId: {
      id = R.id.panel_avatar;
      // Searches the views beneath rootView, and gives null when the id is absent or is the wrong
      // layout's.
      AgentAvatarView panelAvatar = ViewBindings.findChildViewById(rootView, id);
      if (panelAvatar == null) {
        break missingId;
      }

      id = R.id.panel_close;
      ImageButton panelClose = ViewBindings.findChildViewById(rootView, id);
      if (panelClose == null) {
        break missingId;
      }

      id = R.id.panel_header;
      LinearLayout panelHeader = ViewBindings.findChildViewById(rootView, id);
      if (panelHeader == null) {
        break missingId;
      }

      id = R.id.panel_pause;
      MaterialButton panelPause = ViewBindings.findChildViewById(rootView, id);
      if (panelPause == null) {
        break missingId;
      }

      // The cast throws ClassCastException for a non-LinearLayout root, and only once the four
      // lookups above have passed.
      LinearLayout panelRoot = (LinearLayout) rootView;

      id = R.id.panel_scroll;
      ScrollView panelScroll = ViewBindings.findChildViewById(rootView, id);
      if (panelScroll == null) {
        break missingId;
      }

      id = R.id.panel_state;
      TextView panelState = ViewBindings.findChildViewById(rootView, id);
      if (panelState == null) {
        break missingId;
      }

      id = R.id.panel_text;
      TextView panelText = ViewBindings.findChildViewById(rootView, id);
      if (panelText == null) {
        break missingId;
      }

      id = R.id.panel_title;
      TextView panelTitle = ViewBindings.findChildViewById(rootView, id);
      if (panelTitle == null) {
        break missingId;
      }

      id = R.id.panel_titles;
      LinearLayout panelTitles = ViewBindings.findChildViewById(rootView, id);
      if (panelTitles == null) {
        break missingId;
      }

      return new ViewTextPanelBinding((LinearLayout) rootView, panelAvatar, panelClose, panelHeader,
          panelPause, panelRoot, panelScroll, panelState, panelText, panelTitle, panelTitles);
    }
    // For example, a layout without panel_state gets through the avatar, close, header, pause and
    // scroll checks. id is then R.id.panel_state and the message names id/panel_state.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
