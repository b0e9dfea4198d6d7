/*
 * A checked exception that always carries both a message and a cause.
 */
package josf.test;

public class ApplicationUnderTestException extends Exception {
    public ApplicationUnderTestException(String message, Throwable cause) {
        super(message, cause);
    }
}
