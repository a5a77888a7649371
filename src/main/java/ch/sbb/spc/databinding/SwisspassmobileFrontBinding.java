/*
 * Gives typed access to the views of the front layout. inflate builds
 * R.layout.swisspassmobile_front, optionally adds it to a parent, and passes the root to bind.
 * bind resolves every required child by id and returns a binding whose final fields hold them, or
 * throws naming the first id it could not find. The root is exposed twice, through getRoot and as
 * the container field.
 */
package ch.sbb.spc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.sbb.spc.R;

public final class SwisspassmobileFrontBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView baseCardNumber;

  @NonNull
  public final TextView birthdayGender;

  /**
   * A constraint helper, not a visible widget, yet bind still requires it like the other children.
   */
  @NonNull
  public final Guideline centerGuideline;

  @NonNull
  public final ImageView customerImage;

  @NonNull
  public final TextView customerNumber;

  @NonNull
  public final TextView firstname;

  @NonNull
  public final TextView lastname;

  @NonNull
  public final ImageView qrcode;

  @NonNull
  public final TextView qrcodeError;

  /**
   * Set by casting the root rather than by a lookup, so it is the same object that getRoot
   * returns.
   */
  @NonNull
  public final ConstraintLayout swisspassmobileFrontFragmentContainer;

  /**
   * Private, so a binding exists only after bind has found every child.
   */
  private SwisspassmobileFrontBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView baseCardNumber, @NonNull TextView birthdayGender,
      @NonNull Guideline centerGuideline, @NonNull ImageView customerImage,
      @NonNull TextView customerNumber, @NonNull TextView firstname, @NonNull TextView lastname,
      @NonNull ImageView qrcode, @NonNull TextView qrcodeError,
      @NonNull ConstraintLayout swisspassmobileFrontFragmentContainer) {
    this.rootView = rootView;
    this.baseCardNumber = baseCardNumber;
    this.birthdayGender = birthdayGender;
    this.centerGuideline = centerGuideline;
    this.customerImage = customerImage;
    this.customerNumber = customerNumber;
    this.firstname = firstname;
    this.lastname = lastname;
    this.qrcode = qrcode;
    this.qrcodeError = qrcodeError;
    this.swisspassmobileFrontFragmentContainer = swisspassmobileFrontFragmentContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root keeps its own layout params and stays detached.
   */
  @NonNull
  public static SwisspassmobileFrontBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent supplies layout params while the inflater leaves attachment to the code below;
   * attachToParent true with a null parent throws NullPointerException at addView.
   */
  @NonNull
  public static SwisspassmobileFrontBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.swisspassmobile_front, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException with the resource name when a required child is missing, so every
   * field of a returned binding is set.
   */
  @NonNull
  public static SwisspassmobileFrontBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    // id is updated before each search, so on a break it holds the id of the first child not
    // found; the order of the lookups below decides which name is reported when several are
    // missing.
    missingId: {
      id = R.id.baseCardNumber;
      // Searches only the descendants of rootView, and yields null when none has the id.
      TextView baseCardNumber = ViewBindings.findChildViewById(rootView, id);
      if (baseCardNumber == null) {
        break missingId;
      }

      id = R.id.birthdayGender;
      TextView birthdayGender = ViewBindings.findChildViewById(rootView, id);
      if (birthdayGender == null) {
        break missingId;
      }

      id = R.id.center_guideline;
      Guideline centerGuideline = ViewBindings.findChildViewById(rootView, id);
      if (centerGuideline == null) {
        break missingId;
      }

      id = R.id.customer_image;
      ImageView customerImage = ViewBindings.findChildViewById(rootView, id);
      if (customerImage == null) {
        break missingId;
      }

      id = R.id.customerNumber;
      TextView customerNumber = ViewBindings.findChildViewById(rootView, id);
      if (customerNumber == null) {
        break missingId;
      }

      id = R.id.firstname;
      TextView firstname = ViewBindings.findChildViewById(rootView, id);
      if (firstname == null) {
        break missingId;
      }

      id = R.id.lastname;
      TextView lastname = ViewBindings.findChildViewById(rootView, id);
      if (lastname == null) {
        break missingId;
      }

      id = R.id.qrcode;
      ImageView qrcode = ViewBindings.findChildViewById(rootView, id);
      if (qrcode == null) {
        break missingId;
      }

      id = R.id.qrcode_error;
      TextView qrcodeError = ViewBindings.findChildViewById(rootView, id);
      if (qrcodeError == null) {
        break missingId;
      }

      // The root cannot be found by a child search, so it is cast directly. A root that is not a
      // ConstraintLayout fails with ClassCastException here, after all the lookups succeeded.
      ConstraintLayout swisspassmobileFrontFragmentContainer = (ConstraintLayout) rootView;

      return new SwisspassmobileFrontBinding((ConstraintLayout) rootView, baseCardNumber,
          birthdayGender, centerGuideline, customerImage, customerNumber, firstname, lastname,
          qrcode, qrcodeError, swisspassmobileFrontFragmentContainer);
    }
    // Gives the full name, in the form package:id/name, for the numeric id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
