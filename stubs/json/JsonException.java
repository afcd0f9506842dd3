/*
 * Stand-in for the image store SDK's JSON exception (the SDK is served by no registry here).
 */
package json;

public class JsonException extends Exception {
    JsonException(Throwable cause) {
        super(cause);
    }
}
