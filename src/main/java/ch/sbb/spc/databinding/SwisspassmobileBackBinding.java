/*
 * Gives typed access to the fourteen views of R.layout.swisspassmobile_back: images, name and
 * number text views, a guideline, and an info panel with its own container, icon, text and OK
 * button. inflate builds the tree from the layout and passes its root to bind. bind searches each
 * child by ID in a fixed order and throws on the first one missing.
 * swisspassmobileBackFragmentContainer is the root itself, while infoBorder is a separate
 * ConstraintLayout found below it.
 */
package ch.sbb.spc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.sbb.spc.R;

public final class SwisspassmobileBackBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView barcodeImage;

  @NonNull
  public final TextView birthdayGender;

  /**
   * A Guideline takes no space on screen and only anchors constraints, but it must still exist in
   * the layout for bind to succeed.
   */
  @NonNull
  public final Guideline centerGuideline;

  @NonNull
  public final ImageView customerImage;

  @NonNull
  public final TextView firstname;

  @NonNull
  public final ConstraintLayout infoBorder;

  @NonNull
  public final FrameLayout infoFragmentContainer;

  @NonNull
  public final ImageView infoIcon;

  @NonNull
  public final Button infoOk;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final TextView lastname;

  @NonNull
  public final ImageView qrcodeImage;

  @NonNull
  public final TextView sNumber;

  /**
   * This refers to the same object as rootView, because bind fills it by casting the root.
   */
  @NonNull
  public final ConstraintLayout swisspassmobileBackFragmentContainer;

  private SwisspassmobileBackBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView barcodeImage, @NonNull TextView birthdayGender,
      @NonNull Guideline centerGuideline, @NonNull ImageView customerImage,
      @NonNull TextView firstname, @NonNull ConstraintLayout infoBorder,
      @NonNull FrameLayout infoFragmentContainer, @NonNull ImageView infoIcon,
      @NonNull Button infoOk, @NonNull TextView infoText, @NonNull TextView lastname,
      @NonNull ImageView qrcodeImage, @NonNull TextView sNumber,
      @NonNull ConstraintLayout swisspassmobileBackFragmentContainer) {
    this.rootView = rootView;
    this.barcodeImage = barcodeImage;
    this.birthdayGender = birthdayGender;
    this.centerGuideline = centerGuideline;
    this.customerImage = customerImage;
    this.firstname = firstname;
    this.infoBorder = infoBorder;
    this.infoFragmentContainer = infoFragmentContainer;
    this.infoIcon = infoIcon;
    this.infoOk = infoOk;
    this.infoText = infoText;
    this.lastname = lastname;
    this.qrcodeImage = qrcodeImage;
    this.sNumber = sNumber;
    this.swisspassmobileBackFragmentContainer = swisspassmobileBackFragmentContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SwisspassmobileBackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SwisspassmobileBackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false, a non-null parent only supplies layout params, and the add happens below
    // when requested. That add needs a non-null parent.
    View root = inflater.inflate(R.layout.swisspassmobile_back, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwisspassmobileBackBinding bind(@NonNull View rootView) {
    // id always names the view currently being searched. For example, if barcode_image and
    // birthdayGender exist but center_guideline does not, the third lookup returns null, the block
    // breaks, and the message names center_guideline.
    int id;
    missingId: {
      id = R.id.barcode_image;
      ImageView barcodeImage = ViewBindings.findChildViewById(rootView, id);
      if (barcodeImage == null) {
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

      id = R.id.firstname;
      TextView firstname = ViewBindings.findChildViewById(rootView, id);
      if (firstname == null) {
        break missingId;
      }

      id = R.id.info_border;
      ConstraintLayout infoBorder = ViewBindings.findChildViewById(rootView, id);
      if (infoBorder == null) {
        break missingId;
      }

      id = R.id.info_fragment_container;
      FrameLayout infoFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (infoFragmentContainer == null) {
        break missingId;
      }

      id = R.id.info_icon;
      ImageView infoIcon = ViewBindings.findChildViewById(rootView, id);
      if (infoIcon == null) {
        break missingId;
      }

      id = R.id.info_ok;
      Button infoOk = ViewBindings.findChildViewById(rootView, id);
      if (infoOk == null) {
        break missingId;
      }

      id = R.id.info_text;
      TextView infoText = ViewBindings.findChildViewById(rootView, id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.lastname;
      TextView lastname = ViewBindings.findChildViewById(rootView, id);
      if (lastname == null) {
        break missingId;
      }

      id = R.id.qrcode_image;
      ImageView qrcodeImage = ViewBindings.findChildViewById(rootView, id);
      if (qrcodeImage == null) {
        break missingId;
      }

      id = R.id.sNumber;
      TextView sNumber = ViewBindings.findChildViewById(rootView, id);
      if (sNumber == null) {
        break missingId;
      }

      // findChildViewById does not match the root, so the root is cast here rather than looked up.
      // This step has no null check and cannot break out; a root that is not a ConstraintLayout
      // throws ClassCastException.
      ConstraintLayout swisspassmobileBackFragmentContainer = (ConstraintLayout) rootView;

      // rootView is passed twice, once as the root and once cast again as the container field, so
      // both references name the same view.
      return new SwisspassmobileBackBinding((ConstraintLayout) rootView, barcodeImage, birthdayGender,
          centerGuideline, customerImage, firstname, infoBorder, infoFragmentContainer, infoIcon,
          infoOk, infoText, lastname, qrcodeImage, sNumber, swisspassmobileBackFragmentContainer);
    }
    // The exception message appends the resource name of the view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
