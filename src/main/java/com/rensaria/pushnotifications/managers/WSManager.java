/*
 * Talks to the push server over HTTP(S) for token registration, configuration fetch and event
 * upload. Each public call builds its URL from the stored server environment and the organization
 * id and adds the shared time and device-context fields. It then goes through
 * sendToServerWithAuth, which makes sure a non-expired token is held in the preferences manager
 * before sendToServer makes the request. sendToServer returns the parsed JSON reply, marks non-200
 * replies with an "http_error_code" key, and returns null when offline or when sending or parsing
 * fails. The stored auth token is the state shared across calls; the auth endpoint fills it and
 * every authenticated request reads it.
 */
package com.rensaria.pushnotifications.managers;

import android.content.Context;
import android.util.Base64;

import com.rensaria.pushnotifications.factory.Factory;
import com.rensaria.pushnotifications.models.Conf;
import com.rensaria.pushnotifications.models.DeviceContext;
import com.rensaria.pushnotifications.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebServices messenger
 */
public class WSManager{

    /**
     * Used for preference lookups, device context and connectivity checks in every request.
     */
    Context context;

    public WSManager(Context context){
        this.context = context;
    }

    /**
     * Returns true when the server accepts the token, and also when it answers HTTP 400 with body
     * code 2000; any other error, a null reply or a failed auth yields false.
     */
    public boolean registerToken(String organizationId, String apiKey, String token){
        String urlServer = Factory.getPreferencesManager(context).getServerEnvironment();
        String url = "[%URL_SERVER%]/pushnotifications/api/[%ORGANIZATION_ID%]/registerToken".replace("[%URL_SERVER%]", urlServer).replace("[%ORGANIZATION_ID%]", organizationId);

        // Starts from the shared time and device-context fields, then adds the OS code and the
        // push token.
        JSONObject params = getCommonParams();
        try {
            params.put("osCode", 1);
            params.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sent as POST, so the encoded params go in the body, not the query string.
        JSONObject dataJson = sendToServerWithAuth(organizationId, apiKey, url, params.toString(), true);
        boolean status = false;
        if(dataJson != null) {
            if (!dataJson.has("http_error_code")) {
                status = true;
            }  else {
                try {
                    // Reading "code" throws if the 400 body lacks it; the catch then leaves status
                    // false.
                    if(dataJson.has("http_error_code") && dataJson.getInt("http_error_code") == 400) {
                        if(dataJson.getInt("code") == 2000) {
                            status = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return status;
    }

    /**
     * Sent as GET, so the Base64 params travel in the "json" query parameter. Returns null unless
     * the server answers HTTP 200 with a JSON body.
     */
    public Conf getConf(String organizationId, String apiKey) {
        String urlServer = Factory.getPreferencesManager(context).getServerEnvironment();
        String url = "[%URL_SERVER%]/pushnotifications/api/[%ORGANIZATION_ID%]/conf".replace("[%URL_SERVER%]", urlServer).replace("[%ORGANIZATION_ID%]", organizationId);
        JSONObject params = getCommonParams();
        JSONObject dataJson = sendToServerWithAuth(organizationId, apiKey, url, params.toString(), false);
        Conf conf = null;
        if(dataJson != null) {
            if (!dataJson.has("http_error_code")) {
                conf = new Conf(dataJson);
            }
        }
        return conf;
    }

    /**
     * The events array is nested under "events" next to the common fields. TrackerManager deletes
     * its stored events only when this returns true, so any exception here, including a failed URL
     * build, returns false and keeps them for a later attempt.
     */
    public boolean sendLogData(String organizationId, String apiKey, JSONArray array){
        boolean status = false;
        try {
            String urlServer = Factory.getPreferencesManager(context).getServerEnvironment();
            String url = "[%URL_SERVER%]/engine2/api/[%ORGANIZATION_ID%]/logData".replace("[%URL_SERVER%]", urlServer).replace("[%ORGANIZATION_ID%]", organizationId);
            JSONObject params = getCommonParams();
            params.put("events", array);

            JSONObject dataJson = sendToServerWithAuth(organizationId, apiKey, url, params.toString(), true);
            if (dataJson != null) {
                if (!dataJson.has("http_error_code")) {
                    status = true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Time is the current epoch milliseconds; "context" is the device context serialized by its
     * own toJson.
     */
    private JSONObject getCommonParams() {
        DeviceContext deviceContext = Factory.getPreferencesManager(context).getDeviceContext(context);
        JSONObject params = new JSONObject();
        try {
            params.put("time", Calendar.getInstance().getTimeInMillis());
            params.put("context", deviceContext.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * An empty stored token or one whose payload says it has expired counts as unusable.
     */
    private boolean checkAuthToken(){
        boolean result = true;
        String rensariaAuthToken = getAuthToken();
        if("".equals(rensariaAuthToken) || isAuthTokenExpired(rensariaAuthToken)){
            result = false;
        }
        return result;
    }

    /**
     * Reads the "exp" claim from the middle dot-separated part of the token, which is Base64
     * URL-safe JSON.
     */
    private boolean isAuthTokenExpired(String token) {
        boolean result = false;
        try {
            String payload = token.split("\\.")[1];
            byte[] payloadByte = Base64.decode(payload, Base64.URL_SAFE);
            String payLoadJson = new String(payloadByte, "UTF-8");
            JSONObject payLoadJsonObject = new JSONObject(payLoadJson);
            // exp is in seconds, so it is scaled to compare with milliseconds; exp 100 becomes
            // 100000 ms.
            long expired = payLoadJsonObject.getLong("exp")*1000;
            long actual = Calendar.getInstance().getTimeInMillis();

            // result is true while the token is still valid, and the method returns its negation.
            result = expired > actual;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A token that cannot be split, decoded or parsed leaves result false, so it is reported
        // as expired and a new one is requested.
        return !result;
    }

    /**
     * Null or empty values are ignored and the stored token stays unchanged; clearing is done by
     * resetAuthToken.
     */
    private void setAuthToken(String authToken){
        if(authToken != null && !"".equals(authToken)){
            Factory.getPreferencesManager(context).setRensariaAuthToken(authToken);
        }
    }

    private String getAuthToken(){
        return Factory.getPreferencesManager(context).getRensariaAuthToken();
    }

    /**
     * Writing the empty string makes the next checkAuthToken fail, so the next authenticated
     * request first fetches a new token.
     */
    public void resetAuthToken() {
        Factory.getPreferencesManager(context).setRensariaAuthToken("");
    }

    /**
     * Enviar datos al servidor utilizando AUth Token
     * @param url
     * @param params
     * @param post
     * @return
     */
    private JSONObject sendToServerWithAuth(String organizationId, String apiKey, String url, String params, boolean post){
        JSONObject resultJson = null;

        // Fetches a new token at most once per request and checks it again; if it is still
        // unusable no request is made and null is returned.
        boolean authTokenCorrect = checkAuthToken();
        if(!authTokenCorrect){
            getAuthTokenFromServer(organizationId, apiKey);
            authTokenCorrect = checkAuthToken();
        }

        if(authTokenCorrect){
            resultJson = sendToServer(url, null, params, post, true);
        }
        return resultJson;
    }

    /**
     * Obtener del servidor el token de autenticacion para realizar peticiones
     */
    private void getAuthTokenFromServer(String organization, String api_key){
        setAuthToken("");
        // When offline nothing is fetched and the stored token is left as it was.
        if(Utils.isOnline(context)){
            URL url = null;
            try {
                String urlServer = Factory.getPreferencesManager(context).getServerEnvironment();
                url = new URL("[%URL_SERVER%]/pushnotifications/api/auth".replace("[%URL_SERVER%]", urlServer));
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                con.setSSLSocketFactory(getSSLSocketFactory());
                // Basic credentials are organization:apiKey in Base64; NO_WRAP keeps line breaks
                // out of the header value.
                String userpassword = organization + ":" + api_key;
                byte[] encodedAuthorization = Base64.encode(userpassword.getBytes("UTF-8"), Base64.NO_WRAP);
                con.setRequestProperty("Authorization", "Basic " + new String(encodedAuthorization));

                int responseCode = con.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    // The token comes back in the "auth" response header and is stored only if it
                    // has exactly three dot-separated parts.
                    String jsonWebToken = con.getHeaderField("auth");
                    if (jsonWebToken != null && jsonWebToken.split("\\.").length == 3) {
                        setAuthToken(jsonWebToken);
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enviar datos al servisor
     * @param url
     * @param path
     * @param params
     * @param post
     * @return
     */
    private JSONObject sendToServer(String url, String path, String params, boolean post, boolean withAuth){
        JSONObject jSON = null;
        String inputStreamString = "";
        boolean isOnline = Utils.isOnline(context);
        String encodedParam = "";

        try{
            if(isOnline){
                // The request log includes the raw, unencoded params.
                Utils.printErrorLog(getClass().getName(), "REQUEST: " + url + "\nParams: " + params);

                if (params != null) {
                    // Params are always sent Base64-encoded: as the POST body, or as the "json"
                    // query value for GET.
                    encodedParam = new String(Base64.encode(params.getBytes("UTF-8"), Base64.NO_WRAP));
                }

                URL u = null;
                // A POST, or a GET with no params, uses the URL as given.
                if(post || params == null) {
                    u = new URL(url);
                } else {
                    // URL-encoding is needed because Base64 output can contain '+', '/' and '='.
                    u = new URL(url + "?json=" + URLEncoder.encode(encodedParam, "UTF-8"));
                }
                // The protocol of the final URL decides whether the TLS socket factory is applied.
                boolean https = "https".equals(u.getProtocol());
                URLConnection conexion = null;
                if(https){
                    conexion = u.openConnection();
                    ((HttpsURLConnection)conexion).setSSLSocketFactory(getSSLSocketFactory());
                    if(post){
                        ((HttpsURLConnection)conexion).setRequestMethod("POST");
                    }
                }else{
                    conexion = u.openConnection();
                    if(post){
                        ((HttpURLConnection)conexion).setRequestMethod("POST");
                    }
                }

                // The body is plain Base64 text, not JSON.
                conexion.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                // Read and connect each time out after 15 seconds; a timeout is caught below and
                // the method returns null.
                conexion.setReadTimeout(15000);
                conexion.setConnectTimeout(15000);
                if(withAuth) {
                    // Sends the stored token in the same "auth" header the auth endpoint uses to
                    // return it.
                    conexion.setRequestProperty("auth", getAuthToken());
                }

                if(post){
                    //USE OUTPUT STREAM
                    conexion.setDoInput(true);
                    // setDoOutput must come before getOutputStream, or the connection refuses to
                    // open a body stream.
                    conexion.setDoOutput(true);
                    if (params != null) {
                        OutputStream os = conexion.getOutputStream();
                        BufferedWriter  writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(encodedParam);
                        writer.flush();
                        writer.close();
                        os.close();
                    }
                }

                InputStream inputStream = null;
                int responseCode = 0;
                if(https){
                    responseCode = ((HttpsURLConnection)conexion).getResponseCode();
                }else{
                    responseCode = ((HttpURLConnection)conexion).getResponseCode();
                }

                // A non-200 reply still has its body read from the error stream, so server error
                // details reach the caller.
                if(responseCode == HttpsURLConnection.HTTP_OK){
                    inputStream = conexion.getInputStream();
                } else if(conexion instanceof HttpURLConnection){
                    inputStream = ((HttpURLConnection)conexion).getErrorStream();
                } else {
                    inputStream = ((HttpsURLConnection)conexion).getErrorStream();
                }
                try {
                    // If the stream is null or unreadable, the exception is caught here and the
                    // body stays empty.
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    String read = null;

                    while((read=br.readLine())!=null) {
                        inputStreamString += read;
                    }
                    br.close();
                }catch (Exception e) {
                    e.printStackTrace();
                }

                // An empty body becomes an empty object so the error code can still be attached.
                if(inputStreamString != null && !"".equals(inputStreamString)){
                    jSON = new JSONObject(inputStreamString);
                }else{
                    jSON = new JSONObject();
                }
                // Callers rely on this key alone to tell failed replies from successful ones.
                if(responseCode != HttpsURLConnection.HTTP_OK){
                    jSON.put("http_error_code", responseCode);
                    Utils.printErrorLog(getClass().getName(), " RESPONSE ERROR: ******** " + responseCode + " ******* " + url );
                }else{
                    Utils.printErrorLog(getClass().getName(), " RESPONSE : " + jSON.toString());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return jSON;
    }

    /**
     * Passing null key and trust managers to init makes the TLS context use the platform defaults.
     * If TLS is unavailable or init fails, null is returned.
     */
    private SSLSocketFactory getSSLSocketFactory() {

        SSLSocketFactory sf = null;
        try {
            // Platform default trust managers validate the server certificate chain
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new java.security.SecureRandom());
            sf = sc.getSocketFactory();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sf;
    }
}
