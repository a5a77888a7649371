/*
 * Gives typed access to the views of the main layout, whose root is a ConstraintLayout. inflate
 * builds R.layout.swisspassmobile_view, optionally adds it to a parent, and hands the root to
 * bind. bind resolves each required child by id and either returns a binding with all of them in
 * final fields or throws, naming the first id it could not find.
 */
package ch.sbb.spc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.sbb.spc.R;
import ch.sbb.spc.SwissPassAnimatedLogoView;
import ch.sbb.spc.SwissPassMobileBackView;
import ch.sbb.spc.SwissPassMobileFrontView;
import ch.sbb.spc.WrapContentHeightViewPager;

public final class SwisspassmobileViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final SwissPassMobileBackView back;

  @NonNull
  public final SwissPassMobileFrontView front;

  @NonNull
  public final View headerBackgroundView;

  @NonNull
  public final LinearLayout llDots;

  @NonNull
  public final SwissPassAnimatedLogoView swisspassLogoView;

  @NonNull
  public final TextView swisspassTitle;

  @NonNull
  public final TextView swisspassTitle2;

  @NonNull
  public final WrapContentHeightViewPager swisspassmobileViewPager;

  /**
   * Private, so instances come only from bind after every lookup has succeeded.
   */
  private SwisspassmobileViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull SwissPassMobileBackView back, @NonNull SwissPassMobileFrontView front,
      @NonNull View headerBackgroundView, @NonNull LinearLayout llDots,
      @NonNull SwissPassAnimatedLogoView swisspassLogoView, @NonNull TextView swisspassTitle,
      @NonNull TextView swisspassTitle2,
      @NonNull WrapContentHeightViewPager swisspassmobileViewPager) {
    this.rootView = rootView;
    this.back = back;
    this.front = front;
    this.headerBackgroundView = headerBackgroundView;
    this.llDots = llDots;
    this.swisspassLogoView = swisspassLogoView;
    this.swisspassTitle = swisspassTitle;
    this.swisspassTitle2 = swisspassTitle2;
    this.swisspassmobileViewPager = swisspassmobileViewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so no container layout params are applied and the root is not
   * attached.
   */
  @NonNull
  public static SwisspassmobileViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent supplies layout params only; the root is added afterwards when attachToParent is
   * true, which then needs a non-null parent or addView throws NullPointerException.
   */
  @NonNull
  public static SwisspassmobileViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.swisspassmobile_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException instead of returning a binding with any field unset.
   */
  @NonNull
  public static SwisspassmobileViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // id is set before each search, so a break leaves it naming the missing view; with the order
    // below, if front and llDots are both absent, front is reported.
    missingId: {
      id = R.id.back;
      // findChildViewById looks through the descendants of rootView only and yields null when none
      // matches.
      SwissPassMobileBackView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.front;
      SwissPassMobileFrontView front = ViewBindings.findChildViewById(rootView, id);
      if (front == null) {
        break missingId;
      }

      id = R.id.header_background_view;
      View headerBackgroundView = ViewBindings.findChildViewById(rootView, id);
      if (headerBackgroundView == null) {
        break missingId;
      }

      id = R.id.llDots;
      LinearLayout llDots = ViewBindings.findChildViewById(rootView, id);
      if (llDots == null) {
        break missingId;
      }

      id = R.id.swisspass_logo_view;
      SwissPassAnimatedLogoView swisspassLogoView = ViewBindings.findChildViewById(rootView, id);
      if (swisspassLogoView == null) {
        break missingId;
      }

      id = R.id.swisspass_title;
      TextView swisspassTitle = ViewBindings.findChildViewById(rootView, id);
      if (swisspassTitle == null) {
        break missingId;
      }

      id = R.id.swisspass_title_2;
      TextView swisspassTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (swisspassTitle2 == null) {
        break missingId;
      }

      id = R.id.swisspassmobile_viewPager;
      WrapContentHeightViewPager swisspassmobileViewPager = ViewBindings.findChildViewById(rootView, id);
      if (swisspassmobileViewPager == null) {
        break missingId;
      }

      // Casting the root is the only type check on it; a root that is not a ConstraintLayout fails
      // with ClassCastException after all the lookups passed.
      return new SwisspassmobileViewBinding((ConstraintLayout) rootView, back, front,
          headerBackgroundView, llDots, swisspassLogoView, swisspassTitle, swisspassTitle2,
          swisspassmobileViewPager);
    }
    // Resolves the failing numeric id to its full name, in the form package:id/name, for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
