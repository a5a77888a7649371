package ch.tpg.boldor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import standin.AndroidKeyStoreStandIn;

/**
 * Starts what the device and the servers would give the app: the keystore stand-in in this JVM
 * and the server stand-in as its own process (once per JVM; it ends with this JVM).
 */
public final class StandIns {
    private static final String STARTED = "standin.server.started";

    private StandIns() {
    }

    private static final OkHttpClient HTTP = new OkHttpClient();

    /** Another party revokes a refresh token at the login stand-in's revocation endpoint. */
    public static void revoke(String clientId, String refreshToken) throws Exception {
        Request request = new Request.Builder()
                .url("https://login-test.travelcard.example/v3/oev-oauth/rest/oauth2/authorization-servers/" + clientId + "/revoke")
                .post(new FormBody.Builder().add("token", refreshToken).add("client_id", clientId).build())
                .build();
        HTTP.newCall(request).execute().close();
    }

    /** Whether the login stand-in still grants tokens for this refresh token. */
    public static boolean refreshes(String clientId, String refreshToken) throws Exception {
        Request request = new Request.Builder()
                .url("https://login-test.travelcard.example/v3/oev-oauth/rest/oauth2/authorization-servers/" + clientId + "/token")
                .post(new FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", refreshToken)
                        .add("client_id", clientId).build())
                .build();
        try (Response response = HTTP.newCall(request).execute()) {
            return response.code() == 200;
        }
    }

    public static synchronized void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        // A system property, not a static field: Robolectric may load this class more than once.
        if (System.getProperty(STARTED) != null) {
            return;
        }
        Process server = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", "target/test-classes", "standin.ServerStandIn",
                "443", "target/stubs/standin.p12", "standin", "stubs/users.properties")
                .redirectErrorStream(true)
                .start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String first = output.readLine();
        if (first == null || !first.contains("listening")) {
            server.destroy();
            throw new IllegalStateException("server stand-in did not start: " + first);
        }
        Thread drain = new Thread(() -> output.lines().forEach(line -> System.out.println("[stand-in] " + line)));
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        System.setProperty(STARTED, "true");
    }
}
