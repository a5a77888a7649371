/*
 * Wraps the SwissPass client library behind one shared instance used by the plugin. attachActivity
 * stores the host activity and a ClientFactory, and initSDK uses that factory to build the login
 * and mobile clients from the given settings. Every other method asks the library's getInstance
 * for a client, starts a request and converts the Response into a CustomCallback or
 * JSObjectCallback call. attachActivity has to run before initSDK, which dereferences the factory
 * set there. Error codes become SPC_ERROR names through responseCodeToString, and several flows
 * print to standard output.
 */
package ch.tpg.swisspass;

import android.app.AlertDialog;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import ch.sbb.spc.AccountStatus;
import ch.sbb.spc.ClientFactory;
import ch.sbb.spc.Environment;
import ch.sbb.spc.Page;
import ch.sbb.spc.Response;
import ch.sbb.spc.Scope;
import ch.sbb.spc.Settings;
import ch.sbb.spc.SwissPassLoginClient;
import ch.sbb.spc.SwissPassMobileClient;

import com.getcapacitor.JSObject;
import com.google.gson.Gson;

import java.lang.reflect.Field;

import org.json.JSONException;

public class SwisspassService {
    /**
     * Created lazily by getInstance; callers reach the service only through that method.
     */
    private static SwisspassService instance;
    /**
     * Set after the first initSDK that completes. Once it is true, each later initSDK first clears
     * the library's static login client field.
     */
    private static Boolean loginAndMobileClientsReady = false;
    /**
     * Null until attachActivity runs; replaced whenever a different activity is attached.
     */
    private ClientFactory<AppCompatActivity> clientFactory;
    private AppCompatActivity activity;

    public SwisspassService() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SwisspassService getInstance() {
        if (instance == null) {
            instance = new SwisspassService();
        }

        return instance;
    }

    /**
     * Calls equals on the new activity and compares it with the stored one, which starts as null,
     * so the first call always builds a factory. Attaching the same activity again leaves the
     * factory and its result registration as they are. currentActivity must not be null, because
     * equals is called on it.
     */
    public void attachActivity(AppCompatActivity currentActivity) {
        AppCompatActivity previousActivity = activity;

        if (!currentActivity.equals(previousActivity)) {
            this.activity = currentActivity;
            this.clientFactory = new ClientFactory<>(currentActivity);
            // Runs only when the activity changes, so each distinct activity gets one factory
            // registered for its activity results.
            this.clientFactory.initializeActivityResult(currentActivity);
        }
    }

    public void initSDK(String environment, String provider, String clientId, String redirectUri) {

        // On a repeated call, this clears the login client held in the library's static field from
        // the earlier call before a new one is created with the new settings.
        if (this.loginAndMobileClientsReady) {
            suppressSwisspassLoginClientInstanceDangerouslyUsingReflectionOnPrivateLibField();
        }

        Settings settings = new Settings(
            clientId,
            provider,
            redirectUri + "://oauth/callback",
            getEnvironment(environment)
        );

        SwissPassLoginClient loginClient = clientFactory.createLoginClient(settings);
        SwissPassMobileClient mobileClient = clientFactory.createMobileClient(loginClient);

        // Reached only if the settings and both clients were created without throwing; otherwise
        // the flag keeps its old value.
        loginAndMobileClientsReady = true;
    }

    /**
     * Uses reflection to set the library's private field swissPassLoginClient to null. Passing
     * null as the target in field.set works only for a static field. Any failure, such as the
     * field not existing in the library, is printed and rethrown as a RuntimeException, which ends
     * initSDK before the new clients are built.
     */
    private static void suppressSwisspassLoginClientInstanceDangerouslyUsingReflectionOnPrivateLibField() {
        try {
            // Get the private field
            Field field = SwissPassLoginClient.class.getDeclaredField("swissPassLoginClient");
            field.setAccessible(true);

            // Set the field to null
            field.set(null, null);
        } catch (Exception e) {
            System.out.println("Error at initSDK" + e.getMessage());

            // Relies on the library's internal field; if it is missing the app crashes here
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the default new Scope(). Error code 0 passes the whole Response as a JSObject; any
     * other code passes its SPC_ERROR name, or an empty string if the code is not mapped.
     */
    public void requestLogin(JSObjectCallback authCallback) {
        SwissPassLoginClient client = SwissPassLoginClient.getInstance();

        client.requestLogin(new Scope(), response -> {
            if (response.getErrorCode() == 0) {
                authCallback.success(toJSObject(response));
            } else {
                authCallback.error(responseCodeToString(response));
            }
        });
    }

    /**
     * Prints both lines and the response for every outcome, including success. Code 0 calls
     * success, and any other code passes the library's developer message to error.
     */
    public void requestRegister(CustomCallback registerCallback) {
        SwissPassLoginClient client = SwissPassLoginClient.getInstance();

        client.requestRegistration(response -> {
            System.out.println("Error at registerSwissPass");
            System.out.println(response);
            if (response.getErrorCode() == 0) {
                registerCallback.success();
            } else {
                registerCallback.error(response.getDeveloperErrorMessage());
            }
        });
    }

    /**
     * Error code 0 and codes 60001 to 60004 all count as success; only other codes pass the
     * library's developer message to error.
     */
    public void showPage(Page page, CustomCallback customCallback) {
        SwissPassLoginClient client = SwissPassLoginClient.getInstance();

        client.openSwissPass(page, response -> {
            System.out.println("Error at openSwissPass");
            System.out.println(response);
            switch (response.getErrorCode()) {
                case 0:
                case 60001:
                case 60002:
                case 60003:
                case 60004:
                    customCallback.success();
                    break;
                default:
                    customCallback.error(response.getDeveloperErrorMessage());
            }
        });
    }

    /**
     * Shows a dialog that cannot be cancelled, built from the metadata texts, so one of the two
     * buttons decides. Confirm runs the silent logout with the same callback. Cancel reports error
     * with an empty message and sends no logout request.
     */
    public void logout(AlertMetadata metadata, Context ctx, CustomCallback customCallback) {
        new AlertDialog.Builder(ctx)
                .setMessage(metadata.getDescription())
                .setCancelable(false)
                .setPositiveButton(
                        metadata.getConfirm(),
                        (dialog, which) -> {
                            // The callback is handed on to the silent logout, which calls success
                            // once the library answers.
                            getInstance().logout(customCallback);
                            dialog.dismiss();
                        }
                )
                .setNegativeButton(
                        metadata.getCancel(),
                        (dialog, which) -> {
                            customCallback.error("");
                            dialog.dismiss();
                        }
                )
                .show();
    }

    /**
     * Only code 0 counts as success, and the result holds nothing from the response except
     * isActivated true.
     */
    public void activateSwissPassMobile(JSObjectCallback callback) {
        SwissPassMobileClient client = SwissPassMobileClient.getInstance();

        client.requestSwissPassMobileActivation(response -> {
            if (response.getErrorCode() == 0) {
                JSObject result = new JSObject();
                result.put("isActivated", true);
                callback.success(result);
            } else {
                callback.error("Activation failed");
            }
        });
    }

    /**
     * Maps results the same way as requestLogin: the serialized Response on code 0, otherwise the
     * error name or an empty string.
     */
    public void requestToken(JSObjectCallback authCallback) {
        SwissPassLoginClient client = SwissPassLoginClient.getInstance();

        client.requestToken(false, response -> {
            if (response.getErrorCode() == 0) {
                authCallback.success(toJSObject(response));
            } else {
                authCallback.error(responseCodeToString(response));
            }
        });
    }

    /**
     * Runs on the calling thread and calls success before returning, with isAvailable taken from
     * the mobile client's check; error is never called.
     */
    public void isSwissPassMobileAvailable(JSObjectCallback resultCallback) {
        System.out.println("isSwissPassMobileAvailable");

        JSObject result = new JSObject();

        if (SwissPassMobileClient.getInstance().isSwissPassMobileAvailable()) {
            result.put("isAvailable", true);
            resultCallback.success(result);
            return;
        }

        result.put("isAvailable", false);
        resultCallback.success(result);
    }

    /**
     * With code 0, the status decides the outcome. ACTIVATION_POSSIBLE calls success with
     * canActivate true and the status. ACCOUNT_BLOCKED calls error("ACCOUNT_BLOCKED"), and the
     * result object reaches the caller only on the success paths. A non-zero code calls error with
     * its mapped name.
     */
    public void canActivateSwissPass(JSObjectCallback resultCallback) {
        SwissPassMobileClient.getInstance().requestSwissPassMobileAccountStatus(response -> {
            System.out.println("canActivateSwissPass");
            System.out.println(response.getErrorCode());

            JSObject result = new JSObject();

            switch (response.getErrorCode()) {
                case 0:
                    System.out.println("canActivateSwissPass SPC_ERROR_NO_ERROR");

                    AccountStatus status = response.getSwissPassMobileAccountStatus();

                    if (status == AccountStatus.ACTIVATION_POSSIBLE) {
                        System.out.println("canActivate true");
                        result.put("canActivate", true);
                        result.put("status", status);

                        resultCallback.success(result);
                        return;
                    }

                    // Statuses other than the three listed keep errorMessage empty and reach error
                    // with an empty string.
                    result.put("canActivate", false);
                    String errorMessage = "";
                    switch(status) {
                        case ACCOUNT_BLOCKED:
                            errorMessage = "ACCOUNT_BLOCKED";
                            break;
                        case NO_SWISSPASSCARD:
                            // A missing card is reported through success with canActivate false,
                            // so the plugin resolves instead of rejecting.
                            result.put("errorMessage", "NO_SWISSPASSCARD");
                            resultCallback.success(result);
                            return;
                        case TOO_MANY_ACTIVATION:
                            errorMessage = "TOO_MANY_ACTIVATION";
                            break;
                    }
                    result.put("errorMessage", errorMessage);
                    resultCallback.error(errorMessage);
                    break;
                default:
                    // Codes that responseCodeToString does not map give an empty string as the
                    // error.
                    String errorCode = responseCodeToString(response);
                    resultCallback.error(errorCode);
            }

        });
    }

    /**
     * Whether this succeeds depends on getUserInfo being non-null, not on the error code. The
     * result carries getJson as text, not a parsed object.
     */
    public void requestUserInfo(JSObjectCallback resultCallback) {
        SwissPassLoginClient.getInstance().requestUserInfo(response -> {
            System.out.println("requestUserInfo");
            System.out.println(response.getErrorCode());
            JSObject result = new JSObject();

            if (response.getUserInfo() != null) {
                String userInfoJson = response.getJson();
                result.put("userInfoJson", userInfoJson);

                resultCallback.success(result);
            } else {
                String errorMessage = response.getDeveloperErrorMessage();
                resultCallback.error(errorMessage);
            }
        });
    }

    /**
     * Calls success for every response because the response is never inspected. A null callback is
     * accepted and the logout request still runs.
     */
    public void logout(CustomCallback logoutCallback) {
        SwissPassLoginClient.getInstance().requestLogout(response -> {
            System.out.println("logout");

            if (logoutCallback != null) {
                logoutCallback.success();
            }
        });
    }

    /**
     * Serializes the object with Gson, so every field Gson reaches becomes a key, then parses that
     * text into a JSObject. A JSONException is rethrown as a RuntimeException.
     */
    private JSObject toJSObject(Object object) {
        Gson gson = new Gson();
        String json = gson.toJson(object);

        try {
            return new JSObject(json);
        } catch (JSONException err) {
            // This should never happen
            throw new RuntimeException(err);
        }
    }

    /**
     * Matching is exact: test gives DEVELOPMENT, inte gives INTEGRATION and prod gives PRODUCTION.
     * Any other string, including a case variant such as Prod, throws with the value in the
     * message.
     */
    private Environment getEnvironment(String environment) {
        switch (environment) {
            case "test":
                return Environment.DEVELOPMENT;
            case "inte":
                return Environment.INTEGRATION;
            case "prod":
                return Environment.PRODUCTION;
            default:
                throw new RuntimeException(String.format("Unknown environment: %s", environment));
        }
    }

    /**
     * Maps eight known codes to SPC_ERROR names. Any other code, such as 60001, falls through to
     * an empty string, which callers pass on as the error message. The code is also printed first.
     */
    private String responseCodeToString(Response response) {
        System.out.println("responseCodeToString");
        System.out.println(response.getErrorCode());
        switch (response.getErrorCode()) {
            case 0:
                return "SPC_ERROR_NO_ERROR";
            case 20000:
                return "SPC_ERROR_IO";
            case 20001:
                return "SPC_ERROR_ACCESS_DENIED";
            case 20002:
                return "SPC_ERROR_CANCELLED";
            case 20003:
                return "SPC_ERROR_NO_WEB_BROWSER_FOUND";
            case 20004:
                return "SPC_ERROR_USER_LOGGED_IN";
            case 30002:
                return "SPC_ERROR_INVALID_TOKEN";
            case 50000:
                return "SPC_ERROR_TERMS_NOT_ACCEPTED";
        }

        return "";
    }
}
