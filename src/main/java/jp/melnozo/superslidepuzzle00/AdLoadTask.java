package jp.melnozo.superslidepuzzle00;

import android.os.AsyncTask;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * Asks the banner for a new ad on the UI thread.
 */
public final class AdLoadTask extends AsyncTask<Integer, Integer, Integer> {
    private AdView adView;

    public AdLoadTask(AdView adView) {
        this.adView = adView;
    }

    @Override
    protected Integer doInBackground(Integer... integers) {
        return integers[0];
    }

    @Override
    protected void onPostExecute(Integer result) {
        adView.loadAd(new AdRequest());
    }
}
