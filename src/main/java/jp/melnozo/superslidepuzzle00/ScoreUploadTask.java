/*
 * AsyncTask that posts a score and a minutes value to a remote scoring script and shows the
 * activity's dialog 0 when the reply equals the expected text. onPreExecute shows a non-cancelable
 * spinner on the UI thread, doInBackground sends the POST on a worker thread, and onPostExecute
 * closes the spinner and acts on the result. execute needs at least two Integers, score first and
 * minutes second.
 */
package jp.melnozo.superslidepuzzle00;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public final class ScoreUploadTask extends AsyncTask<Integer, Integer, Boolean> {
    private Activity activity;
    Resources resources;
    private ProgressDialog progressDialog;
    
    public ScoreUploadTask(Activity activity) {
        this.activity = activity;
        this.resources = this.activity.getResources();
    }
    
    //バックグラウンドでの処理。処理中にプログレス更新したい場合は、適宜 publishProgress() を呼ぶ。
    @Override
    protected Boolean doInBackground(Integer... integers) {
        return postScore(integers);
    }
    
    //バックグラウンドでの処理が完了したら呼び出される。ここで戻り値の判定などを行う。
    @Override
    protected void onPostExecute(Boolean result) {
        // The spinner from onPreExecute is closed whatever the result; a false result shows
        // nothing further.
        progressDialog.dismiss();
        if (result) {
            activity.showDialog(0);
        }
    }
    
    //doInBackground 処理前に呼び出される
    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Please wait.");
        String str = resources.getString(jp.melnozo.superslidepuzzle00.R.string.checking_score);
        progressDialog.setMessage(str);
        progressDialog.show();
    }
    
    //publishProgress() で値が渡されたら呼ばれる。ここでプログレスバー更新などの GUI 処理を行う例が多い。
    @Override
    protected void onProgressUpdate(Integer... values) {
        progressDialog.incrementProgressBy(values[0]);
    }
    
    /***バックグラウンドでの処理*/
    private Boolean postScore(Integer... scores) {
        // With fewer than two arguments this throws ArrayIndexOutOfBoundsException on the worker
        // thread.
        String scoreString = Integer.toString(scores[0]);
        String minuteString = Integer.toString(scores[1]);
        
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost("http://scores.example/slidepuzzle/check_score.php");
        
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(2);
        params.add(new BasicNameValuePair("score", scoreString));
        params.add(new BasicNameValuePair("minutes", minuteString));
        
        // The two fields are form-encoded as UTF-8 in the request body.
        try {
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        try {
            // ScoreResponseHandler returns the reply as a String; a network failure lands in the
            // IOException catch and the method returns false.
            String response = client.execute(post, new ScoreResponseHandler(this));
            if (response.equals("成功")) return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, so the client's connections are freed after success and failure
            // alike.
            client.getConnectionManager().shutdown();
        }
        return false;
    }
}
