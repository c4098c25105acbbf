package jp.melnozo.superslidepuzzle00;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Turns the score server's answer into its body as UTF-8 text. Any status but 200 throws, so the
 * task that posted takes it as a failure.
 */
public final class ScoreResponseHandler implements ResponseHandler<String> {

    public ScoreResponseHandler(AsyncTask<?, ?, ?> task) {
    }

    @Override
    public String handleResponse(HttpResponse response) throws IOException {
        int status = response.getStatusLine().getStatusCode();
        if (status != 200) {
            throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
        }
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
}
