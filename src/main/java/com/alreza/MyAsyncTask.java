/*
 * Runs one HTTP GET off the main thread and hands the body to an OnTaskCompletedListener. execute
 * takes the URL and, optionally, connect and read timeouts in milliseconds as strings; the
 * callback fires only when setListener gave a task number above 0.
 */
package com.alreza;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;

class MyAsyncTask extends AsyncTask<String, String, String> {

    private OnTaskCompletedListener listener;
    private int task;
    InputStream inputStream = null;
    /**
     * Starts empty, so any failure other than a timeout returns an empty string.
     */
    String result = "";


    public void setListener(OnTaskCompletedListener listener, int task){
        this.listener = listener;
        this.task = task;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            URL url = new URL(params[0]);
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            // Timeouts apply only when exactly three arguments are given, such as execute(url,
            // "5000", "10000").
            if(params.length == 3){
                con.setConnectTimeout(Integer.parseInt(params[1]));
                con.setReadTimeout(Integer.parseInt(params[2]));
            }
            this.inputStream = new BufferedInputStream(con.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing newline, so a non-empty body ends with one.
                sb.append(line + "\n");
            }
            inputStream.close();
            this.result = sb.toString();

        }catch(SocketTimeoutException ex){
            // A timeout returns this literal text instead of a body, so listeners must check for
            // it.
            this.result = "SocketTimeoutException";
        } catch (Exception ee) {}

        return this.result;
    }

    @Override
    protected void onPostExecute(String result) {
        if(result != null){
            try{ if(this.task > 0)
            {
                this.listener.onTaskCompleted(result, this.task);
            }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
