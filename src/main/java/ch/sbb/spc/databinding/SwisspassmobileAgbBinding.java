/*
 * Gives typed access to the views of R.layout.swisspassmobile_agb, whose root is a
 * ConstraintLayout. inflate builds the tree and delegates to bind. bind resolves seven child views
 * by ID in the order of the fields and stops at the first one that is absent. Callers then reach
 * each view through a public final field instead of repeating findViewById.
 */
package ch.sbb.spc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.sbb.spc.R;

public final class SwisspassmobileAgbBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView agbNoConnection;

  @NonNull
  public final Button agbRefresh;

  @NonNull
  public final ScrollView agbScrollview;

  @NonNull
  public final WebView agbWebview;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Toolbar toolbar;

  private SwisspassmobileAgbBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView agbNoConnection, @NonNull Button agbRefresh,
      @NonNull ScrollView agbScrollview, @NonNull WebView agbWebview, @NonNull Button nextButton,
      @NonNull ProgressBar progressBar, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.agbNoConnection = agbNoConnection;
    this.agbRefresh = agbRefresh;
    this.agbScrollview = agbScrollview;
    this.agbWebview = agbWebview;
    this.nextButton = nextButton;
    this.progressBar = progressBar;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SwisspassmobileAgbBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SwisspassmobileAgbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false keeps the layout params from a non-null parent while deferring the add. Asking
    // to attach with a null parent fails with NullPointerException.
    View root = inflater.inflate(R.layout.swisspassmobile_agb, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwisspassmobileAgbBinding bind(@NonNull View rootView) {
    // The lookup sets id just before the search, so a break always leaves id holding the ID of the
    // missing view. That ID is what the exception at the end reports.
    int id;
    missingId: {
      id = R.id.agb_no_connection;
      TextView agbNoConnection = ViewBindings.findChildViewById(rootView, id);
      if (agbNoConnection == null) {
        break missingId;
      }

      id = R.id.agb_refresh;
      Button agbRefresh = ViewBindings.findChildViewById(rootView, id);
      if (agbRefresh == null) {
        break missingId;
      }

      id = R.id.agb_scrollview;
      ScrollView agbScrollview = ViewBindings.findChildViewById(rootView, id);
      if (agbScrollview == null) {
        break missingId;
      }

      id = R.id.agb_webview;
      WebView agbWebview = ViewBindings.findChildViewById(rootView, id);
      if (agbWebview == null) {
        break missingId;
      }

      id = R.id.next_button;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // findChildViewById casts to the target type without checking. If the view with this ID is
      // not an AppCompat Toolbar, the assignment throws ClassCastException rather than breaking
      // out.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // This is reached only when all seven lookups returned a view, so the binding never holds a
      // null child.
      return new SwisspassmobileAgbBinding((ConstraintLayout) rootView, agbNoConnection, agbRefresh,
          agbScrollview, agbWebview, nextButton, progressBar, toolbar);
    }
    // The numeric ID becomes a readable resource name, so the exception says which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
