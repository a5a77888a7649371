/*
 * Wraps a layout whose root is the custom SwissPassMobileCardView and exposes only that root.
 * inflate builds the layout and delegates to bind. bind null-checks the argument and casts it,
 * with no child lookups.
 */
package ch.sbb.spc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ch.sbb.spc.R;
import ch.sbb.spc.SwissPassMobileCardView;

public final class SwisspassmobileCardFragmentBinding implements ViewBinding {
  @NonNull
  private final SwissPassMobileCardView rootView;

  private SwisspassmobileCardFragmentBinding(@NonNull SwissPassMobileCardView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public SwissPassMobileCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static SwisspassmobileCardFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SwisspassmobileCardFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // At inflation the parent only provides layout params. When attachToParent is true the view is
    // added here, which fails with NullPointerException if the parent is null.
    View root = inflater.inflate(R.layout.swisspassmobile_card_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwisspassmobileCardFragmentBinding bind(@NonNull View rootView) {
    // The explicit check yields a NullPointerException naming the parameter even if the @NonNull
    // annotation is ignored.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root is not a SwissPassMobileCardView.
    return new SwisspassmobileCardFragmentBinding((SwissPassMobileCardView) rootView);
  }
}
