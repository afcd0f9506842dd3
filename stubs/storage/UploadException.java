/*
 * Stand-in for the image store SDK's exception (the SDK is served by no registry here).
 */
package storage;

public class UploadException extends Exception {
    public UploadException(String message) {
        super(message);
    }
}
