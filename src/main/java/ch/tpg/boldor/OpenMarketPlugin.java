package ch.tpg.boldor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor bridge that opens this app's page in the store app.
 */
@CapacitorPlugin(name = "OpenMarket")
public class OpenMarketPlugin extends Plugin {

    @PluginMethod
    public void open(final PluginCall call) {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getContext().getPackageName())
        );

        try {
            getActivity().startActivity(intent);
            call.success();
        } catch (ActivityNotFoundException e) {
            call.error(e.getMessage());
        }
    }
}
