/*
 * Gives typed access to the views of the card layout. inflate builds the view tree from
 * R.layout.swisspassmobile_card_view, optionally adds it to a parent, and hands the root to bind.
 * bind looks up each required child by id and either returns a binding holding all of them or
 * throws, naming the first id it could not find. All fields are final and set once in the private
 * constructor, so callers read views straight from the fields instead of searching the tree
 * themselves.
 */
package ch.sbb.spc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.sbb.spc.R;
import ch.sbb.spc.SwissPassAnimatedLogoView;
import ch.sbb.spc.SwissPassMobileCardBackView;
import ch.sbb.spc.SwissPassMobileCardFrontView;
import ch.sbb.spc.WrapContentHeightViewPager;

public final class SwisspassmobileCardViewBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot; it is the same object that cardview holds.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final SwissPassMobileCardBackView back;

  @NonNull
  public final TextView birthdayGender;

  /**
   * Not found by a child lookup: bind fills it by casting the root, so it and rootView refer to
   * one CardView.
   */
  @NonNull
  public final CardView cardview;

  @NonNull
  public final TextView firstname;

  @NonNull
  public final SwissPassMobileCardFrontView front;

  @NonNull
  public final View headerBackgroundView;

  @NonNull
  public final TextView lastname;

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
   * Private, so instances come only from bind, which has already checked that every view argument
   * was found.
   */
  private SwisspassmobileCardViewBinding(@NonNull CardView rootView,
      @NonNull SwissPassMobileCardBackView back, @NonNull TextView birthdayGender,
      @NonNull CardView cardview, @NonNull TextView firstname,
      @NonNull SwissPassMobileCardFrontView front, @NonNull View headerBackgroundView,
      @NonNull TextView lastname, @NonNull LinearLayout llDots,
      @NonNull SwissPassAnimatedLogoView swisspassLogoView, @NonNull TextView swisspassTitle,
      @NonNull TextView swisspassTitle2,
      @NonNull WrapContentHeightViewPager swisspassmobileViewPager) {
    this.rootView = rootView;
    this.back = back;
    this.birthdayGender = birthdayGender;
    this.cardview = cardview;
    this.firstname = firstname;
    this.front = front;
    this.headerBackgroundView = headerBackgroundView;
    this.lastname = lastname;
    this.llDots = llDots;
    this.swisspassLogoView = swisspassLogoView;
    this.swisspassTitle = swisspassTitle;
    this.swisspassTitle2 = swisspassTitle2;
    this.swisspassmobileViewPager = swisspassmobileViewPager;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is attached
   * nowhere.
   */
  @NonNull
  public static SwisspassmobileCardViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes parent to the inflater with attach set to false, so the parent's layout params are
   * applied to the root; the root is then added separately only when asked. attachToParent true
   * needs a non-null parent, or parent.addView throws NullPointerException.
   */
  @NonNull
  public static SwisspassmobileCardViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.swisspassmobile_card_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException when any required child is absent, so a partial binding is never
   * returned.
   */
  @NonNull
  public static SwisspassmobileCardViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // Each lookup stores its id in id before searching, so a break leaves id naming exactly the
    // view that was missing. Lookups run in the order below: if both back and firstname are
    // absent, the message names back.
    missingId: {
      id = R.id.back;
      // findChildViewById searches the descendants of rootView but not rootView itself, and yields
      // null when no descendant has the id.
      SwissPassMobileCardBackView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.birthdayGender;
      TextView birthdayGender = ViewBindings.findChildViewById(rootView, id);
      if (birthdayGender == null) {
        break missingId;
      }

      // The root is the card itself, and a child search skips the root, so it is cast directly. A
      // root of another type fails here with ClassCastException rather than the missing-view
      // message, and only after back and birthdayGender were found.
      CardView cardview = (CardView) rootView;

      id = R.id.firstname;
      TextView firstname = ViewBindings.findChildViewById(rootView, id);
      if (firstname == null) {
        break missingId;
      }

      id = R.id.front;
      SwissPassMobileCardFrontView front = ViewBindings.findChildViewById(rootView, id);
      if (front == null) {
        break missingId;
      }

      id = R.id.header_background_view;
      View headerBackgroundView = ViewBindings.findChildViewById(rootView, id);
      if (headerBackgroundView == null) {
        break missingId;
      }

      id = R.id.lastname;
      TextView lastname = ViewBindings.findChildViewById(rootView, id);
      if (lastname == null) {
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

      return new SwisspassmobileCardViewBinding((CardView) rootView, back, birthdayGender, cardview,
          firstname, front, headerBackgroundView, lastname, llDots, swisspassLogoView,
          swisspassTitle, swisspassTitle2, swisspassmobileViewPager);
    }
    // Turns the numeric id into its full resource name, in the form package:id/name, so the
    // message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
