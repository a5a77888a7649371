/*
 * Gives typed access to the views of R.layout.fingerprint_dialog_container. inflate builds the
 * view tree and hands its root to bind. bind looks up each required child by ID in a fixed order
 * inside a labelled block. The first missing view breaks out of the block, and its ID becomes the
 * resource name in the exception message. Every field is final and set once by the private
 * constructor, so a binding always points at the tree it was bound to.
 */
package ch.sbb.spc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.sbb.spc.R;

public final class FingerprintDialogContainerBinding implements ViewBinding {
  /**
   * This is the same object as fingerprintDialogLayout, and getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buttonPanel;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final RelativeLayout fingerprintContainer;

  @NonNull
  public final TextView fingerprintDescription;

  @NonNull
  public final LinearLayout fingerprintDialogLayout;

  @NonNull
  public final ImageView fingerprintIcon;

  @NonNull
  public final TextView fingerprintStatus;

  @NonNull
  public final ProgressBar progressbar;

  /**
   * Only bind calls this, after every lookup has succeeded, so no field is ever null.
   */
  private FingerprintDialogContainerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout buttonPanel, @NonNull Button cancelButton,
      @NonNull RelativeLayout fingerprintContainer,
      @NonNull TextView fingerprintDescription,
      @NonNull LinearLayout fingerprintDialogLayout, @NonNull ImageView fingerprintIcon,
      @NonNull TextView fingerprintStatus, @NonNull ProgressBar progressbar) {
    this.rootView = rootView;
    this.buttonPanel = buttonPanel;
    this.cancelButton = cancelButton;
    this.fingerprintContainer = fingerprintContainer;
    this.fingerprintDescription = fingerprintDescription;
    this.fingerprintDialogLayout = fingerprintDialogLayout;
    this.fingerprintIcon = fingerprintIcon;
    this.fingerprintStatus = fingerprintStatus;
    this.progressbar = progressbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FingerprintDialogContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FingerprintDialogContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false lets a non-null parent shape the layout params without adding
    // the view. attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fingerprint_dialog_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FingerprintDialogContainerBinding bind(@NonNull View rootView) {
    // Before each lookup, id is set to the ID being searched, so after a break it names the view
    // that was not found. For example, if cancel_button is absent, buttonPanel is found, id
    // becomes R.id.cancel_button, that lookup returns null, and the message names cancel_button.
    int id;
    missingId: {
      id = R.id.buttonPanel;
      LinearLayout buttonPanel = ViewBindings.findChildViewById(rootView, id);
      if (buttonPanel == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.fingerprint_container;
      RelativeLayout fingerprintContainer = ViewBindings.findChildViewById(rootView, id);
      if (fingerprintContainer == null) {
        break missingId;
      }

      id = R.id.fingerprint_description;
      TextView fingerprintDescription = ViewBindings.findChildViewById(rootView, id);
      if (fingerprintDescription == null) {
        break missingId;
      }

      // findChildViewById searches only below the root, and this view is the root itself. It is
      // therefore cast rather than looked up. The cast throws ClassCastException if the root is
      // not a LinearLayout.
      LinearLayout fingerprintDialogLayout = (LinearLayout) rootView;

      id = R.id.fingerprint_icon;
      ImageView fingerprintIcon = ViewBindings.findChildViewById(rootView, id);
      if (fingerprintIcon == null) {
        break missingId;
      }

      id = R.id.fingerprint_status;
      TextView fingerprintStatus = ViewBindings.findChildViewById(rootView, id);
      if (fingerprintStatus == null) {
        break missingId;
      }

      id = R.id.progressbar;
      ProgressBar progressbar = ViewBindings.findChildViewById(rootView, id);
      if (progressbar == null) {
        break missingId;
      }

      return new FingerprintDialogContainerBinding((LinearLayout) rootView, buttonPanel,
          cancelButton, fingerprintContainer, fingerprintDescription, fingerprintDialogLayout,
          fingerprintIcon, fingerprintStatus, progressbar);
    }
    // getResourceName turns the integer ID into its full package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
