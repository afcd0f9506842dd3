/*
 * Stand-in for the image store's Android upload SDK's progress callback (the SDK is served by no registry here).
 */
package listener;

public interface ProgressListener {
    void onProgress(long bytesWritten, long contentLength);
}
