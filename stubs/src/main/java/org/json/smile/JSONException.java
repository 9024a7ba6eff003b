// Replacement of the SDK's checked JSON exception.
package org.json.smile;

public class JSONException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
