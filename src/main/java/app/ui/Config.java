package app.ui;

import java.util.Hashtable;

/**
 * Forms whose fields wait for the form's own submit instead of sending each changed value, and
 * the form-input flags.
 */
final class Config {
    /** Form ids, as decimal strings, of the forms that send their fields only on submit. */
    static Hashtable forms = new Hashtable();
    /** Bit 2: a form field value has been sent to the gateway. */
    static int flags;

    static boolean contains(String formId) {
        return forms.containsKey(formId);
    }
}
