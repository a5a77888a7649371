/*
 * Exposes SwissPass login, page and SwissPass Mobile features to the web layer as a Capacitor
 * plugin. Each plugin method reads its arguments from the PluginCall, forwards the request to the
 * shared SwisspassService, and turns the service callback into a resolve or reject of that call,
 * so the JavaScript promise settles only when the library answers. load attaches the host activity
 * to the service, and initSDK builds the library clients that the login, token and page methods
 * then reach through the library. The three page methods add a modal error alert, and
 * openSwissPassMobile returns through an activity result callback.
 */
package ch.tpg.swisspass;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;

import ch.sbb.spc.Page;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.PluginResult;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The name given here is the one the web layer uses to reach these plugin methods.
 */
@CapacitorPlugin(name = "Swisspass")
public class Swisspass extends Plugin {

    /**
     * Runs when Capacitor loads the plugin, so the service holds the activity and its
     * ClientFactory before initSDK can be called. If the same activity is attached again, the
     * service keeps its existing factory.
     */
    @Override
    public void load() {
        super.load();
        SwisspassService swisspassService = SwisspassService.getInstance();
        swisspassService.attachActivity(getActivity());
    }

    /**
     * Resolves with the whole library Response serialized to JSON by the service. Otherwise it
     * rejects with the SPC_ERROR name of the error code, or with an empty string for codes the
     * service does not map.
     */
    @PluginMethod
    public void openLoginPage(final PluginCall call) {
        SwisspassService
                .getInstance()
                .requestLogin(new JSObjectCallback() {
                    @Override
                    public void success(JSObject token) {
                        call.success(token);
                    }

                    @Override
                    public void error(String errorMessage) {
                        call.error(errorMessage);
                    }
                });
    }

    /**
     * Resolves with no data when the registration flow ends with error code 0; any other code
     * rejects with the library's developer message.
     */
    @PluginMethod
    public void register(final PluginCall call) {
        SwisspassService
                .getInstance()
                .requestRegister(new CustomCallback() {
                    @Override
                    public void success() {
                        call.success();
                    }

                    @Override
                    public void error(String errorMessage) {
                        call.error(errorMessage);
                    }
                });
    }

    /**
     * Resolves with an object holding userInfoJson, the raw JSON text of the library response.
     * Whether it succeeds depends on user info being present in the response, not on the error
     * code.
     */
    @PluginMethod
    public void getUserInfo(final PluginCall call) {
        SwisspassService
                .getInstance()
                .requestUserInfo(new JSObjectCallback() {
                    @Override
                    public void success(JSObject token) {
                        call.success(token);
                    }

                    @Override
                    public void error(String errorMessage) {
                        call.error(errorMessage);
                    }
                });
    }

    /**
     * Logs out without asking the user. The service's silent logout reports success once the
     * library answers, whatever the response says, so this promise resolves after any completed
     * logout request.
     */
    @PluginMethod
    public void forceLogout(final PluginCall call) {
        SwisspassService
                .getInstance()
                .logout(new CustomCallback() {
                    @Override
                    public void success() {
                        call.success();
                    }

                    @Override
                    public void error(String errorMessage) {
                        System.out.println("Error occured: " + errorMessage);
                        call.error(errorMessage);
                    }
                });
    }

    /**
     * Asks the user first, through a modal dialog built from description, confirm and cancel; an
     * argument the caller leaves out arrives as null. Both buttons resolve the call rather than
     * reject it: success true after a confirmed logout, and success false when the user cancels.
     */
    @PluginMethod
    public void logout(final PluginCall call) {
        AlertMetadata alertMetadata = new AlertMetadata(
                call.getString("description"),
                call.getString("confirm"),
                call.getString("cancel")
        );

        SwisspassService
                .getInstance()
                .logout(alertMetadata, getContext(), new CustomCallback() {
                    @Override
                    public void success() {
                        final JSObject result = new JSObject();
                        result.put("success", true);
                        call.success(result);
                    }

                    @Override
                    public void error(String errorMessage) {
                        final JSObject result = new JSObject();
                        result.put("success", false);
                        call.success(result);
                    }
                });
    }

    /**
     * The deeplink argument is only the scheme; the service appends ://oauth/callback to it. An
     * environment other than test, inte or prod makes the service throw before call.success, so
     * the call is not resolved.
     */
    @PluginMethod
    public void initSDK(final PluginCall call) {
        String environment = call.getString("environment");
        String provider = call.getString("provider");
        String clientId = call.getString("clientId");
        String redirectUri = call.getString("deeplink");

        SwisspassService service = SwisspassService.getInstance();
        service.initSDK(environment, provider, clientId, redirectUri);
        call.success();
    }

    /**
     * Resolves with isActivated true on error code 0. Any other code rejects with the fixed text
     * Activation failed, so the numeric code is not passed on.
     */
    @PluginMethod
    public void activateSwissPassMobile(final PluginCall call) {
        SwisspassService
                .getInstance()
                .activateSwissPassMobile(new JSObjectCallback() {
                    @Override
                    public void success(JSObject token) {
                        call.success(token);
                    }

                    @Override
                    public void error(String errorMessage) {
                        call.error(errorMessage);
                    }
                });
    }

    /**
     * Gives the same result shape as openLoginPage: the serialized response on code 0, otherwise
     * the mapped error name or an empty string.
     */
    @PluginMethod
    public void requestToken(final PluginCall call) {
        SwisspassService
                .getInstance()
                .requestToken(new JSObjectCallback() {
                    @Override
                    public void success(JSObject token) {
                        call.success(token);
                    }

                    @Override
                    public void error(String errorMessage) {
                        call.error(errorMessage);
                    }
                });
    }

    /**
     * Capacitor keeps the call open and, when the screen finishes, passes the call and the
     * activity result to the method named activityDidDismiss. That string must therefore match the
     * method name below.
     */
    @PluginMethod
    public void openSwissPassMobile(final PluginCall call) {
        Intent swissPassMobileIntent = new Intent(getContext(), SwissPassMobileActivity.class);
        startActivityForResult(call, swissPassMobileIntent, "activityDidDismiss");
    }

    /**
     * Resolves with isAvailable set to true or false; the service check has no error path.
     */
    @PluginMethod
    public void isSwissPassMobileAvailable(final PluginCall call) {
        SwisspassService
                .getInstance()
                .isSwissPassMobileAvailable(new JSObjectCallback() {
                    @Override
                    public void success(JSObject result) {
                        call.success(result);
                    }

                    @Override
                    public void error(String errorMessage) {
                        call.error(errorMessage);
                    }
                });
    }

    /**
     * Resolves with canActivate true and the status when activation is possible, or with
     * canActivate false and errorMessage NO_SWISSPASSCARD when there is no card. Blocked accounts,
     * too many activations and library errors reject with a name.
     */
    @PluginMethod
    public void canActivateSwissPass(final PluginCall call) {
        SwisspassService
                .getInstance()
                .canActivateSwissPass(new JSObjectCallback() {
                    @Override
                    public void success(JSObject result) {
                        call.success(result);
                    }

                    @Override
                    public void error(String errorMessage) {
                        call.error(errorMessage);
                    }
                });
    }

    /**
     * The alert texts are read up front so that the error handler can capture them as final locals
     * and show them later.
     */
    @PluginMethod
    public void openCardLinkManagementPage(final PluginCall call) {
        final String errorAlertTitle = call.getString("errorAlertTitle");
        final String errorAlertMessage = call.getString("errorAlertMessage");

        SwisspassService
                .getInstance()
                .showPage(Page.LINK_CARD_MANAGEMENT, new CustomCallback() {
                    @Override
                    public void success() {
                        call.success();
                    }

                    // Reached only for codes that the service does not count as success. Posting
                    // to the main looper makes the dialog be built and shown on the UI thread,
                    // whatever thread the library callback runs on.
                    @Override
                    public void error(final String errorMessage) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog cannot be cancelled, so Ok is the only way out, and
                                // the call is rejected only then; the promise stays pending while
                                // the alert is open.
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(errorAlertMessage)
                                        .setTitle(errorAlertTitle)
                                        .setCancelable(false)
                                        .setPositiveButton(
                                                "Ok",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // The rejection carries the library's developer
                                                        // message prefixed with Error occured, not the alert
                                                        // text the user saw.
                                                        call.error("Error occured: " + errorMessage);
                                                    }
                                                })
                                        .show();
                            }
                        });
                    }
                });
    }

    /**
     * Same flow as openCardLinkManagementPage but for the login data management page: codes
     * counted as success resolve, and any other code shows the caller's alert and rejects after
     * Ok.
     */
    @PluginMethod
    public void openLoginDataManagementPage(final PluginCall call) {
        final String errorAlertTitle = call.getString("errorAlertTitle");
        final String errorAlertMessage = call.getString("errorAlertMessage");

        SwisspassService
                .getInstance()
                .showPage(Page.LOGIN_DATA_MANAGEMENT, new CustomCallback() {
                    @Override
                    public void success() {
                        call.success();
                    }

                    @Override
                    public void error(final String errorMessage) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(errorAlertMessage)
                                        .setTitle(errorAlertTitle)
                                        .setCancelable(false)
                                        .setPositiveButton(
                                                "Ok",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        call.error("Error occured: " + errorMessage);
                                                    }
                                                })
                                        .show();
                            }
                        });
                    }
                });
    }

    /**
     * Same flow again for the account management page, with the same alert-then-reject handling on
     * error.
     */
    @PluginMethod
    public void openAccountManagementPage(final PluginCall call) {
        final String errorAlertTitle = call.getString("errorAlertTitle");
        final String errorAlertMessage = call.getString("errorAlertMessage");

        SwisspassService
                .getInstance()
                .showPage(Page.ACCOUNT_MANAGEMENT, new CustomCallback() {
                    @Override
                    public void success() {
                        call.success();
                    }

                    @Override
                    public void error(final String errorMessage) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(errorAlertMessage)
                                        .setTitle(errorAlertTitle)
                                        .setCancelable(false)
                                        .setPositiveButton(
                                                "Ok",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        call.error("Error occured: " + errorMessage);
                                                    }
                                                })
                                        .show();
                            }
                        });
                    }
                });
    }

    /**
     * Capacitor calls this by name when SwissPassMobileActivity finishes. It reads the
     * subscriptionsClicked extra that onBackPressed stored. The default case shares the
     * back-button branch, so any value found resolves with closedFromSubscriptionButton false.
     */
    @ActivityCallback
    private void activityDidDismiss(PluginCall call, ActivityResult result) {
        Intent swissPassMobileActivityIntent = result.getData();
        Bundle extras = swissPassMobileActivityIntent.getExtras();
        String subscriptionsClicked = extras
                .getString(SwissPassMobileActivity.EVENT_CLICKED_NAME);

        JSObject jsObject = new JSObject();

        switch (subscriptionsClicked) {
            default:
            case SwissPassMobileActivity.BACKBUTTON_PRESSED:
                jsObject.put("closedFromSubscriptionButton", false);
                break;
        }

        // Wrapping the object in a PluginResult and passing it to successCallback settles the same
        // call that openSwissPassMobile left open.
        final PluginResult pluginResult = new PluginResult(jsObject);
        call.successCallback(pluginResult);
    }
}
