/*
 * Sends a form-encoded POST on a background thread and reports the outcome through a
 * ResponseListener. doInBackground calls postRequest, which writes the constructor's parameter map
 * as the body and reads the whole response on HTTP 200. On a non-200 status or an exception,
 * postRequest calls onFailure directly from the worker thread and returns null. onPostExecute then
 * skips delivery, so only a non-null result reaches onSuccess, on the main thread through
 * deliverResult.
 */
package com.fendavel.common;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpPostTask extends AsyncTask<String, Void, String> {

    private final String url;
    private final HashMap<String,String> params;
    public ResponseListener listener = null;

    public HttpPostTask(String url,HashMap<String,String> params,ResponseListener listener) {
        this.url = url;
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The varargs passed to execute are ignored; the body always comes from the params map given
     * to the constructor.
     */
    protected String postRequest(String... params) {
        String response = "";
        HttpURLConnection conn = null;
        try {
            URL url = new URL(this.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodeParams(this.params));
            writer.flush();
            writer.close();
            os.close();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                response = "";
                // readLine drops line breaks, so multi-line responses are joined with no
                // separator.
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                br.close();
            } else {
                // When no listener is set, the non-200 case returns an empty string instead of
                // null, so it still flows to deliverResult.
                response = "";
                if (this.listener != null) {
                    this.listener.onFailure(responseCode,null);
                    response = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (this.listener != null) {
                // 9999 stands for any exception, such as a timeout after 15 s to connect or 10 s
                // to read, with the exception message passed as the result.
                this.listener.onFailure(9999,e.getMessage());
                response = null;
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * Builds key=value pairs joined by '&', each side URL-encoded in UTF-8. For example, {q: "a
     * b"} becomes "q=a+b". HashMap iteration order is unspecified, so the pair order can vary.
     */
    private String encodeParams(HashMap<String,String> params) throws UnsupportedEncodingException {
        StringBuilder _result = new StringBuilder();
        boolean _first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (_first) {
                _first = false;
            } else {
                _result.append("&");
            }
            _result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            _result.append("=");
            _result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return _result.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // A null result means onFailure has already been called.
        if (result != null) {
            deliverResult(result);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return postRequest(params);
    }

    /**
     * Protected so subclasses can change how a successful body is handled; by default it passes
     * the body straight to onSuccess.
     */
    protected void deliverResult(String result) {
        listener.onSuccess(result);
    }

    public interface ResponseListener {
        public void onSuccess(String result);
        public void onFailure(int statusCode,String result);
    }
}
