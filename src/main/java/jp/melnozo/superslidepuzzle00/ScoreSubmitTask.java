/*
 * Sends a finished score to the score server and, if the server answers with an id, hands that id
 * to the puzzle view and opens the ranking for those minutes. The request runs on a background
 * thread. The minutes are kept in a field so that onPostExecute, on the UI thread, can pass them
 * to showRanking. Any failure gives null, and then nothing on screen changes.
 */
package jp.melnozo.superslidepuzzle00;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Submits a ranked score under the player's name, keeps the id the server answers and opens the
 * ranking of those minutes.
 */
public final class ScoreSubmitTask extends AsyncTask<Integer, Integer, Integer> {
    private SuperSlidePuzzle activity;
    private String userName;
    private PuzzleView puzzleView;
    private int minutes;

    public ScoreSubmitTask(SuperSlidePuzzle activity, String userName, PuzzleView puzzleView) {
        this.activity = activity;
        this.userName = userName;
        this.puzzleView = puzzleView;
    }

    // [0] score, [1] minutes, [2] pieces, [3] the player's id (0 before the first entry)
    @Override
    protected Integer doInBackground(Integer... integers) {
        // Saved before the request because onPostExecute only receives the id.
        minutes = integers[1];
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost("http://scores.example/slidepuzzle/save_score.php");

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(5);
        params.add(new BasicNameValuePair("name", userName));
        params.add(new BasicNameValuePair("score", Integer.toString(integers[0])));
        params.add(new BasicNameValuePair("minutes", Integer.toString(integers[1])));
        params.add(new BasicNameValuePair("pieces", Integer.toString(integers[2])));
        params.add(new BasicNameValuePair("id", Integer.toString(integers[3])));

        try {
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            String response = client.execute(post, new ScoreResponseHandler(this));
            // A body of " 42\n" is trimmed to "42" and gives 42. Text that is not a number throws
            // NumberFormatException, which is caught below and gives null.
            return Integer.valueOf(response.trim());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including both catches, so the connection manager is always shut
            // down.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    // Nothing changes when the entry was not stored.
    @Override
    protected void onPostExecute(Integer id) {
        // A null id covers both a failed request and an answer that was not a number.
        if (id != null) {
            puzzleView.setPlayerId(id);
            activity.showRanking(minutes, id);
        }
    }
}
