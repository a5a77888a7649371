/*
 * Gives typed access to the views of R.layout.swisspassmobile_card_back: two images, a barcode
 * container, an error text and two number texts. inflate builds the tree and hands the root to
 * bind. bind resolves the children by ID one after another and reports the first absent ID in a
 * NullPointerException. cardContent is the root view itself rather than a child.
 */
package ch.sbb.spc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.sbb.spc.R;

public final class SwisspassmobileCardBackBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView barcodeImage;

  @NonNull
  public final LinearLayout barcodeImageContainer;

  /**
   * This is the same object as rootView, filled by casting the root in bind.
   */
  @NonNull
  public final ConstraintLayout cardContent;

  @NonNull
  public final TextView cardQrcodeError;

  @NonNull
  public final TextView customerNumber;

  @NonNull
  public final ImageView qrcodeImage;

  @NonNull
  public final TextView sNumber;

  private SwisspassmobileCardBackBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView barcodeImage, @NonNull LinearLayout barcodeImageContainer,
      @NonNull ConstraintLayout cardContent, @NonNull TextView cardQrcodeError,
      @NonNull TextView customerNumber, @NonNull ImageView qrcodeImage, @NonNull TextView sNumber) {
    this.rootView = rootView;
    this.barcodeImage = barcodeImage;
    this.barcodeImageContainer = barcodeImageContainer;
    this.cardContent = cardContent;
    this.cardQrcodeError = cardQrcodeError;
    this.customerNumber = customerNumber;
    this.qrcodeImage = qrcodeImage;
    this.sNumber = sNumber;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SwisspassmobileCardBackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SwisspassmobileCardBackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent is used only for layout params here. Attaching is a separate step that
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.swisspassmobile_card_back, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwisspassmobileCardBackBinding bind(@NonNull View rootView) {
    // id is reassigned before each search, so after a break it holds the ID of the missing view.
    // If qrcode_image is absent, the four earlier lookups pass and the message names qrcode_image.
    int id;
    missingId: {
      id = R.id.barcode_image;
      ImageView barcodeImage = ViewBindings.findChildViewById(rootView, id);
      if (barcodeImage == null) {
        break missingId;
      }

      id = R.id.barcode_image_container;
      LinearLayout barcodeImageContainer = ViewBindings.findChildViewById(rootView, id);
      if (barcodeImageContainer == null) {
        break missingId;
      }

      // The root is cast, not searched, because findChildViewById looks only below it. id is not
      // changed here, so a later failure still reports a child ID.
      ConstraintLayout cardContent = (ConstraintLayout) rootView;

      id = R.id.card_qrcode_error;
      TextView cardQrcodeError = ViewBindings.findChildViewById(rootView, id);
      if (cardQrcodeError == null) {
        break missingId;
      }

      id = R.id.customerNumber;
      TextView customerNumber = ViewBindings.findChildViewById(rootView, id);
      if (customerNumber == null) {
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

      // This is reached only after every child was found, so all fields of the binding are
      // non-null.
      return new SwisspassmobileCardBackBinding((ConstraintLayout) rootView, barcodeImage,
          barcodeImageContainer, cardContent, cardQrcodeError, customerNumber, qrcodeImage,
          sNumber);
    }
    // The integer ID is turned into its resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
