/*
 * Gives typed access to the views of R.layout.swisspassmobile_card_front: the root as cardContent,
 * a customer image, a QR code image and an error text. inflate builds the tree and calls bind.
 * bind resolves the three children by ID and throws on the first missing one, naming it.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.sbb.spc.R;

public final class SwisspassmobileCardFrontBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout cardContent;

  @NonNull
  public final ImageView cardCustomerImage;

  @NonNull
  public final ImageView cardQrcode;

  @NonNull
  public final TextView cardQrcodeError;

  private SwisspassmobileCardFrontBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout cardContent, @NonNull ImageView cardCustomerImage,
      @NonNull ImageView cardQrcode, @NonNull TextView cardQrcodeError) {
    this.rootView = rootView;
    this.cardContent = cardContent;
    this.cardCustomerImage = cardCustomerImage;
    this.cardQrcode = cardQrcode;
    this.cardQrcodeError = cardQrcodeError;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SwisspassmobileCardFrontBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SwisspassmobileCardFrontBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent shapes the layout params without attaching. The explicit add below needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.swisspassmobile_card_front, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwisspassmobileCardFrontBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root cast comes before any lookup, so a wrong root type fails with ClassCastException
      // before any ID is read. Every break comes after an assignment to id, which keeps id set
      // wherever it is read below the block.
      ConstraintLayout cardContent = (ConstraintLayout) rootView;

      // For example, if card_customer_image is found but card_qrcode is not, id holds
      // R.id.card_qrcode at the break, and the message names card_qrcode.
      id = R.id.card_customer_image;
      ImageView cardCustomerImage = ViewBindings.findChildViewById(rootView, id);
      if (cardCustomerImage == null) {
        break missingId;
      }

      id = R.id.card_qrcode;
      ImageView cardQrcode = ViewBindings.findChildViewById(rootView, id);
      if (cardQrcode == null) {
        break missingId;
      }

      id = R.id.card_qrcode_error;
      TextView cardQrcodeError = ViewBindings.findChildViewById(rootView, id);
      if (cardQrcodeError == null) {
        break missingId;
      }

      // This is reached only when all three lookups succeeded. rootView is passed both as the root
      // and, cast again, as cardContent.
      return new SwisspassmobileCardFrontBinding((ConstraintLayout) rootView, cardContent,
          cardCustomerImage, cardQrcode, cardQrcodeError);
    }
    // The message carries the resource name of the missing view, taken from id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
