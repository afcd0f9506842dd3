/*
 * Stand-in for the image store's Android upload SDK's completion callback (the SDK is served by no registry here).
 */
package listener;

import okhttp3.Response;

public interface CompletionListener {
    void onComplete(boolean isSuccess, Response response, Exception error);
}
