/*
 * Starts the Capacitor host activity with three native plugins registered (OpenMarketPlugin,
 * Swisspass and FirebaseAnalytics), so the web layer can call them.
 */
package ch.tpg.boldor;

import android.os.Bundle;

import ch.tpg.swisspass.Swisspass;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.community.firebaseanalytics.FirebaseAnalytics;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(OpenMarketPlugin.class);
        registerPlugin(Swisspass.class);
        registerPlugin(FirebaseAnalytics.class);
        // Registration has to come before super.onCreate, because the bridge is built there from
        // the plugins registered so far.
        super.onCreate(savedInstanceState);
    }
}
