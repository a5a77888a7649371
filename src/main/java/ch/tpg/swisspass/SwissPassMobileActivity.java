/*
 * Shows the swisspassmobile layout as its own screen. When the user presses back, it finishes with
 * RESULT_OK and a subscriptionsClicked extra set to backButtonPressed, which the plugin reads when
 * the screen closes.
 */
package ch.tpg.swisspass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import ch.tpg.swisspass.swisspassplugin.R;

public class SwissPassMobileActivity extends FragmentActivity {
    static final String EVENT_CLICKED_NAME = "subscriptionsClicked";
    static final String BACKBUTTON_PRESSED = "backButtonPressed";

    /**
     * The result is set before finish so that activityDidDismiss in the plugin receives the extra;
     * the default back handling would close the screen without it.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(EVENT_CLICKED_NAME, BACKBUTTON_PRESSED);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swisspassmobile);
    }
}
