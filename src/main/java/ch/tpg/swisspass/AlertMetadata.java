/*
 * Holds the three texts of the logout confirmation dialog: the message, the confirm button label
 * and the cancel button label, all set once in the constructor.
 */
package ch.tpg.swisspass;

public class AlertMetadata {
    private String description;
    private String confirm;
    private String cancel;

    public AlertMetadata(String description, String confirm, String cancel) {
        this.description = description;
        this.confirm = confirm;
        this.cancel = cancel;
    }

    public String getDescription() {
        return description;
    }

    public String getConfirm() {
        return confirm;
    }

    public String getCancel() {
        return cancel;
    }
}
