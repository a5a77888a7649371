/*
 * Gives typed access to the views of the swisspassmobile_card layout, whose root is a CardView.
 * Both inflate overloads inflate that layout and hand its root to bind, which finds each child by
 * ID, casts it and builds the instance through the private constructor. getRoot then returns that
 * root so callers can place it in a hierarchy. The references are fixed when bind runs, and a
 * layout lacking any required ID makes bind throw rather than return a partial binding.
 */
package ch.sbb.spc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import ch.sbb.spc.R;
import ch.sbb.spc.SwissPassAnimatedLogoView;

public final class SwisspassmobileCardBinding implements ViewBinding {
  /**
   * Holds the same object as the cardview field, since both are set from the root cast in bind.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView cardBirthdayGender;

  @NonNull
  public final ConstraintLayout cardContent;

  @NonNull
  public final ImageView cardCustomerImage;

  @NonNull
  public final TextView cardName;

  @NonNull
  public final ImageView cardQrcode;

  @NonNull
  public final TextView cardQrcodeError;

  @NonNull
  public final TextView cardSwisspassTitle;

  @NonNull
  public final TextView cardSwisspassTitle2;

  /**
   * Not looked up by ID: bind fills it with the root view itself, so it is identical to what
   * getRoot returns.
   */
  @NonNull
  public final CardView cardview;

  @NonNull
  public final SwissPassAnimatedLogoView swisspassLogo;

  private SwisspassmobileCardBinding(@NonNull CardView rootView,
      @NonNull TextView cardBirthdayGender, @NonNull ConstraintLayout cardContent,
      @NonNull ImageView cardCustomerImage, @NonNull TextView cardName,
      @NonNull ImageView cardQrcode, @NonNull TextView cardQrcodeError,
      @NonNull TextView cardSwisspassTitle, @NonNull TextView cardSwisspassTitle2,
      @NonNull CardView cardview, @NonNull SwissPassAnimatedLogoView swisspassLogo) {
    this.rootView = rootView;
    this.cardBirthdayGender = cardBirthdayGender;
    this.cardContent = cardContent;
    this.cardCustomerImage = cardCustomerImage;
    this.cardName = cardName;
    this.cardQrcode = cardQrcode;
    this.cardQrcodeError = cardQrcodeError;
    this.cardSwisspassTitle = cardSwisspassTitle;
    this.cardSwisspassTitle2 = cardSwisspassTitle2;
    this.cardview = cardview;
    this.swisspassLogo = swisspassLogo;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static SwisspassmobileCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the XML root's layout attributes are not resolved against any container,
    // and the view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SwisspassmobileCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToParent as false here makes inflate return the layout's own root, which bind
    // needs, instead of the parent; the parent is still passed so layout params are generated for
    // it.
    View root = inflater.inflate(R.layout.swisspassmobile_card, parent, false);
    // A true flag with a null parent fails with NullPointerException on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwisspassmobileCardBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its ID.
    int id;
    // A failed lookup breaks out of this labeled block with id still set to the ID just searched,
    // skipping the return so the code below can name that view.
    missingId: {
      id = R.id.card_birthdayGender;
      // A view found under this ID but of another type fails the cast with ClassCastException, not
      // the missing-view error; the same holds for every lookup below.
      TextView cardBirthdayGender = (TextView) rootView.findViewById(id);
      if (cardBirthdayGender == null) {
        break missingId;
      }

      id = R.id.card_content;
      ConstraintLayout cardContent = (ConstraintLayout) rootView.findViewById(id);
      if (cardContent == null) {
        break missingId;
      }

      id = R.id.card_customer_image;
      ImageView cardCustomerImage = (ImageView) rootView.findViewById(id);
      if (cardCustomerImage == null) {
        break missingId;
      }

      id = R.id.card_name;
      TextView cardName = (TextView) rootView.findViewById(id);
      if (cardName == null) {
        break missingId;
      }

      id = R.id.card_qrcode;
      ImageView cardQrcode = (ImageView) rootView.findViewById(id);
      if (cardQrcode == null) {
        break missingId;
      }

      id = R.id.card_qrcode_error;
      TextView cardQrcodeError = (TextView) rootView.findViewById(id);
      if (cardQrcodeError == null) {
        break missingId;
      }

      id = R.id.card_swisspass_title;
      TextView cardSwisspassTitle = (TextView) rootView.findViewById(id);
      if (cardSwisspassTitle == null) {
        break missingId;
      }

      id = R.id.card_swisspass_title_2;
      TextView cardSwisspassTitle2 = (TextView) rootView.findViewById(id);
      if (cardSwisspassTitle2 == null) {
        break missingId;
      }

      // A root that is not a CardView throws ClassCastException here.
      CardView cardview = (CardView) rootView;

      id = R.id.swisspass_logo;
      SwissPassAnimatedLogoView swisspassLogo = (SwissPassAnimatedLogoView) rootView.findViewById(id);
      if (swisspassLogo == null) {
        break missingId;
      }

      return new SwisspassmobileCardBinding((CardView) rootView, cardBirthdayGender, cardContent,
          cardCustomerImage, cardName, cardQrcode, cardQrcodeError, cardSwisspassTitle,
          cardSwisspassTitle2, cardview, swisspassLogo);
    }
    // The full resource name makes the message readable, so a layout without card_name reports
    // that entry name rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
