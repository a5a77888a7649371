/*
 * Login outcome callback whose two paths carry no data.
 */
package ch.tpg.swisspass;

public interface LoginCallback {
    void loginSuccess();
    void loginFailed();
}
