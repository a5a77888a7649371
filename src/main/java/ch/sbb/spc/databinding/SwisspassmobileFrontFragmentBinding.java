/*
 * Wraps a layout whose root is itself the custom front view and which exposes no child views.
 * inflate builds R.layout.swisspassmobile_front_fragment, optionally attaches it, and bind casts
 * the root to that type.
 */
package ch.sbb.spc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ch.sbb.spc.R;
import ch.sbb.spc.SwissPassMobileFrontView;

public final class SwisspassmobileFrontFragmentBinding implements ViewBinding {
  @NonNull
  private final SwissPassMobileFrontView rootView;

  private SwisspassmobileFrontFragmentBinding(@NonNull SwissPassMobileFrontView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public SwissPassMobileFrontView getRoot() {
    return rootView;
  }

  @NonNull
  public static SwisspassmobileFrontFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against parent only for layout params; attachToParent true requires a non-null
   * parent, since addView is then called on it.
   */
  @NonNull
  public static SwisspassmobileFrontFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.swisspassmobile_front_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwisspassmobileFrontFragmentBinding bind(@NonNull View rootView) {
    // The @NonNull annotation is not checked at run time, so null is rejected here with a named
    // exception.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException when the layout's root is a different view type.
    return new SwisspassmobileFrontFragmentBinding((SwissPassMobileFrontView) rootView);
  }
}
