/*
 * Wraps a layout whose root is itself the custom mobile view and which exposes no child views.
 * inflate builds R.layout.swisspassmobile_fragment, optionally attaches it, and bind casts the
 * root.
 */
package ch.sbb.spc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ch.sbb.spc.R;
import ch.sbb.spc.SwissPassMobileView;

public final class SwisspassmobileFragmentBinding implements ViewBinding {
  @NonNull
  private final SwissPassMobileView rootView;

  private SwisspassmobileFragmentBinding(@NonNull SwissPassMobileView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public SwissPassMobileView getRoot() {
    return rootView;
  }

  @NonNull
  public static SwisspassmobileFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is used for layout params only; attachToParent true needs a non-null parent, or
   * addView throws NullPointerException.
   */
  @NonNull
  public static SwisspassmobileFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.swisspassmobile_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwisspassmobileFragmentBinding bind(@NonNull View rootView) {
    // Checked explicitly because the @NonNull annotation is not enforced at run time.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the layout root is not this view type.
    return new SwisspassmobileFragmentBinding((SwissPassMobileView) rootView);
  }
}
