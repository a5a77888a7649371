/*
 * Completion callback with no result: success, or error with a message.
 */
package ch.tpg.swisspass;

public interface CustomCallback {
    void success();
    void error(String errorMessage);
}
