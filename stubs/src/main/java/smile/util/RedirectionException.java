// Replacement of the SDK redirection exception: the server asks to do the operation elsewhere.
package smile.util;

public class RedirectionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String location;

    public RedirectionException(String location) {
        super("Redirected to " + location);
        this.location = location;
    }

    /** Where the operation has to be done instead (a URL). */
    public String getLocation() {
        return location;
    }
}
