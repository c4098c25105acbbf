/*
 * Fetches the ranking for a number of minutes and shows it as a list on screen. doInBackground
 * runs off the UI thread: it posts the minutes to the score server and keeps each answer line that
 * splits into exactly three tab-separated fields. onPostExecute then runs on the UI thread. It
 * turns each entry into a numbered row sized for the screen's text density, puts the list view
 * into listLayout, and adds that layout to the frame below a scaled top margin.
 */
package jp.melnozo.superslidepuzzle00;

import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Loads the ranking of the given minutes and lists it between the tab bar and the close bar, the
 * player's own entries in pink.
 */
public final class RecordLoadTask extends AsyncTask<Integer, Integer, List<String[]>> {
    private SuperSlidePuzzle activity;
    private FrameLayout layout;
    private LinearLayout listLayout;
    private ListView listView;
    /**
     * Compared as text with each entry's first field, so rows with the same id are drawn pink and
     * all other rows black.
     */
    private int playerId;
    /**
     * scale multiplies the design sizes 448 and 192, and scaledDensity multiplies the text size
     * 18, so both follow the device's screen.
     */
    private float scale;
    private float scaledDensity;

    public RecordLoadTask(SuperSlidePuzzle activity, FrameLayout layout, LinearLayout listLayout,
            ListView listView, int playerId, float scale, float scaledDensity) {
        this.activity = activity;
        this.layout = layout;
        this.listLayout = listLayout;
        this.listView = listView;
        this.playerId = playerId;
        this.scale = scale;
        this.scaledDensity = scaledDensity;
    }

    // Each entry is {id, name, score}, best first; an unreachable server gives none.
    @Override
    protected List<String[]> doInBackground(Integer... integers) {
        // Starts empty, so when the request fails onPostExecute still gets a list, not null, and
        // shows no rows.
        List<String[]> entries = new ArrayList<String[]>();
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost("http://scores.example/slidepuzzle/ranking.php");
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(1);
        // integers[0] is the minutes, so the task must be executed with at least one argument.
        params.add(new BasicNameValuePair("minutes", Integer.toString(integers[0])));
        try {
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            // The handler throws on any status other than 200, and that exception is an
            // IOException, so the catch below handles it and nothing is parsed.
            String response = client.execute(post, new ScoreResponseHandler(this));
            for (String line : response.split("\n")) {
                // A line such as "7\tguest\t1234" gives {7, guest, 1234}. Lines with fewer or more
                // fields, blank ones among them, are skipped.
                String[] entry = line.split("\t");
                if (entry.length == 3) entries.add(entry);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so the client's connections are always released.
            client.getConnectionManager().shutdown();
        }
        return entries;
    }

    @Override
    protected void onPostExecute(List<String[]> entries) {
        // The adapter holds CharSequence rather than String, so the colour and size spans set
        // below stay on each row.
        ArrayAdapter<CharSequence> rows = new ArrayAdapter<CharSequence>(activity,
                android.R.layout.simple_list_item_1);
        int pink = activity.getResources().getColor(R.color.PINK);
        int black = activity.getResources().getColor(R.color.BLACK);
        for (int i = 0; i < entries.size(); i++) {
            String[] entry = entries.get(i);
            // The rank is the position in the server's order plus one. For example, the third
            // entry {7, guest, 1234} reads "3.  guest  1234 pt.".
            SpannableString row = new SpannableString((i + 1) + ".  " + entry[1] + "  " + entry[2] + " pt.");
            int color = entry[0].equals(Integer.toString(playerId)) ? pink : black;
            row.setSpan(new ForegroundColorSpan(color), 0, row.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            row.setSpan(new AbsoluteSizeSpan((int) (18 * scaledDensity)), 0, row.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            rows.add(row);
        }
        listView.setAdapter(rows);
        // The list sits in listLayout, which is then added 448 units tall and 192 from the top,
        // both scaled. With scale 1.5 that is 672 pixels tall at 288.
        listLayout.addView(listView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (int) (448 * scale));
        params.topMargin = (int) (192 * scale);
        layout.addView(listLayout, params);
    }
}
