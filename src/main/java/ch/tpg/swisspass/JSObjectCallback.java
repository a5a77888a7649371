/*
 * Completion callback that delivers a JSObject on success, or an error message.
 */
package ch.tpg.swisspass;

import com.getcapacitor.JSObject;

public interface JSObjectCallback {
    void success(JSObject token);
    void error(String errorMessage);
}
