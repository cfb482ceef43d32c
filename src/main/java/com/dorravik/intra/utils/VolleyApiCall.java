/*
 * Wraps Volley to send HTTP requests and reports each outcome to a RequestListener, either as the
 * response text or as a VolleyError plus a user-facing message chosen by the error's type. The
 * constructors check connectivity and then start a string request at once. The call methods build
 * string, JSON object or JSON array requests, switch caching off, take the retry timeout from the
 * static TIMEOUT and add the request to one lazily created static queue. Form-parameter string
 * requests also carry a session id: the response header is stored in default shared preferences
 * and sent back on later requests of that kind. A nested hostname verifier and a socket-factory
 * helper carry certificate checks for HTTPS connections.
 */
package com.dorravik.intra.utils;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance keeps one current listener in mRequestListener. Every call method overwrites it,
 * and all callbacks read the field only when Volley delivers, so a response goes to whichever
 * listener this instance was last given.
 */
public class VolleyApiCall {

    /**
     * These mirror Volley's Request.Method codes; pass one as the method argument of a constructor
     * or call method.
     */
    public static int GET = Request.Method.GET;
    public static int POST = Request.Method.POST;
    public static int PUT = Request.Method.PUT;
    public static int DELETE = Request.Method.DELETE;
    public static int HEAD = Request.Method.HEAD;
    public static int PATCH = Request.Method.PATCH;


    private static final String TAG = "VolleyApiCall";

    /**
     * Timeout in milliseconds, read each time a request is built. A change made through setTIMEOUT
     * therefore affects only requests created afterwards, on every instance.
     */
    public static int TIMEOUT = 20 * 1000; //20 sec

    /**
     * User-facing texts handed to onError. network_message is used when the connectivity check
     * fails before any request exists; the rest are chosen by the VolleyError type in the error
     * listeners.
     */
    private String network_message = "There is no network connection at the moment. Try again later";
    private String connection_message = "Oops!!! Connection is slow, please try again.";
    private String server_connection_message = "Oops!!! Could not connect with server, please try after sometimes.";
    private String time_out_message = "Sorry!!! Connection time out, please try again.";
    private String authentication_message = "You are not authorized user to do this event!";
    private String parsing_message = "Oops!!! error in parsing data, please try again.";
    private String server_message = "Sorry!!! could not get data from server, please try again.";

    private Context mContext;
    private RequestListener mRequestListener;
    // one queue, and its threads, for every call of the app
    private static RequestQueue requestQueue;

    /**
     * Builds an instance without sending anything; use a call method afterwards, which also
     * supplies the listener.
     */
    public VolleyApiCall(Context context) {
        mContext = context;
    }

    public static void setTIMEOUT(int timeout) {
        VolleyApiCall.TIMEOUT = timeout;
    }

    public static int getTIMEOUT() {
        return VolleyApiCall.TIMEOUT;
    }

    /**
     * Gets one callback per request: onComplete with the body as text, where JSON results are
     * converted with toString, or onError. onError receives a null VolleyError when the
     * constructors find no network, so implementations must not assume it is set.
     */
    public interface RequestListener {
        void onComplete(String response);
        void onError(VolleyError volleyError, String message);
    }

    /**
     * Sends a string request without form parameters as soon as the object is built, so when
     * offline the listener is called before the constructor returns. First it replaces the calling
     * thread's StrictMode policy with one that permits everything, and that policy stays on the
     * thread afterwards.
     */
    public VolleyApiCall(Context context, final int method, final String Url, final RequestListener requestListener) {
        mContext = context;
        mRequestListener = requestListener;
        StrictMode.ThreadPolicy policy = new
                StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Both checks must pass: some network in the system list is CONNECTED and there is an
        // active network. Otherwise nothing is queued and onError gets a null error with
        // network_message.
        if (isConnectingToInternet() && isNetworkAvailable()) {
            callVolley(method, Url, null, requestListener);
        } else {
            mRequestListener.onError(null, network_message);
        }
    }

    /**
     * Same as the three-argument form but passes params, which selects the session-carrying
     * request in callVolley. A null map behaves exactly like the constructor without params.
     */
    public VolleyApiCall(Context context, final int method, final String Url, final Map<String, String> params, final RequestListener requestListener) {
        mContext = context;
        mRequestListener = requestListener;
        StrictMode.ThreadPolicy policy = new
                StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if (isConnectingToInternet() && isNetworkAvailable()) {
            callVolley(method, Url, params, requestListener);
        } else {
            mRequestListener.onError(null, network_message);
        }
    }

    /**
     * Creates the shared queue on first use from the application context, so the static reference
     * does not hold the passed Context, such as an Activity. Later instances reuse the same queue.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * True when the system reports an active default network; it does not test whether that
     * network reaches the server.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * Scans every network the system lists and returns true at the first one in state CONNECTED.
     * Returns false if the service or the list is missing, or if none is connected.
     */
    private boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (NetworkInfo networkInfo : info)
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
        }
        return false;
    }

    /**
     * A non-null params map selects a variant that sends the map as form fields and exchanges the
     * session id; null gives a plain request with no extra headers. In both cases caching is off,
     * the timeout is TIMEOUT and there are no retries.
     */
    public void callVolley(int method, String Url, final Map<String, String> params, final RequestListener requestListener) {
        mRequestListener = requestListener;
        StringRequest myReq;
        if (params != null) {
            myReq = new StringRequest(method,
                    Url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            mRequestListener.onComplete(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            e.printStackTrace();
                            // The order matters: in Volley NoConnectionError is a subclass of
                            // NetworkError, so testing NetworkError first would give a refused or
                            // missing connection the slow-connection text. Volley raises
                            // AuthFailureError for status 401 and 403 and ServerError for other
                            // error statuses.
                            if (e instanceof TimeoutError) {
                                mRequestListener.onError(e, time_out_message);
                            } else if (e instanceof NoConnectionError) {
                                mRequestListener.onError(e, server_connection_message);
                            } else if (e instanceof AuthFailureError) {
                                mRequestListener.onError(e, authentication_message);
                            } else if (e instanceof ServerError) {
                                mRequestListener.onError(e, server_message);
                            } else if (e instanceof NetworkError) {
                                mRequestListener.onError(e, connection_message);
                            } else if (e instanceof ParseError) {
                                mRequestListener.onError(e, parsing_message);
                            } else {
                                // Any other VolleyError, including a plain one, falls back to
                                // server_message.
                                mRequestListener.onError(e, server_message);
                            }
                        }
                    }) {
                // Volley encodes this map as a form-urlencoded body only for methods that carry a
                // body, such as POST, PUT and PATCH. For GET it is not appended to the URL, so
                // query values must already be in Url.
                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
                // Runs on a Volley network thread before the response is delivered and stores the
                // response's sessionId header under session_id. If the header is absent the value
                // is null, and putString with null removes the key, so the next request sends
                // "new" again.
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {

                    Log.d(TAG, "parseNetworkResponse" + " incoming session id received");
                    //save session id to shared preferences.
                    SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    myPref.edit().putString("session_id", response.headers.get("sessionId")).apply();


                    return super.parseNetworkResponse(response);
                }

                // Attaches the stored session id as the sessionId header, or the literal new when
                // none is stored. Only this form-parameter variant sends or stores the id; the
                // plain variant and the JSON calls do neither.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Log.d(TAG, "getHeaders" + " outgoing session id attached");
                    Map<String, String> headers = new HashMap<>();
                    headers.put("sessionId", PreferenceManager.getDefaultSharedPreferences(mContext).getString("session_id", "new"));
                    return headers;
                }
            };
        } else {
            // Plain variant with no form body and no session header; the error mapping is the same
            // as above.
            myReq = new StringRequest(method,
                    Url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            mRequestListener.onComplete(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            e.printStackTrace();
                            if (e instanceof TimeoutError) {
                                mRequestListener.onError(e, time_out_message);
                            } else if (e instanceof NoConnectionError) {
                                mRequestListener.onError(e, server_connection_message);
                            } else if (e instanceof AuthFailureError) {
                                mRequestListener.onError(e, authentication_message);
                            } else if (e instanceof ServerError) {
                                mRequestListener.onError(e, server_message);
                            } else if (e instanceof NetworkError) {
                                mRequestListener.onError(e, connection_message);
                            } else if (e instanceof ParseError) {
                                mRequestListener.onError(e, parsing_message);
                            } else {
                                mRequestListener.onError(e, server_message);
                            }
                        }
                    });
        }
        // With caching off, every call reaches the server and no stored response is replayed.
        myReq.setShouldCache(false);
        // Zero retries means a single attempt, which ends in TimeoutError once TIMEOUT
        // milliseconds pass without an answer.
        myReq.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        // Queuing returns at once. The listeners run later on the main thread, which is the
        // delivery thread of a queue made by Volley.newRequestQueue.
        getRequestQueue().add(myReq);

    }

    /**
     * Sends params as a JSON object body whose values are all strings; for example a map with id
     * mapped to 7 becomes {"id":"7"}. This overload and the JSONObject one are chosen by the
     * argument's static type, so a literal null for params does not compile without a cast.
     */
    public void callJsonObjectVolley(final int method, String Url, Map<String, String> params, final RequestListener requestListener) {
        mRequestListener = requestListener;
        JsonObjectRequest myReq = new JsonObjectRequest(method,
                Url,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The parsed JSON is turned back into text so that every call reports
                        // through the same onComplete(String).
                        mRequestListener.onComplete(response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        e.printStackTrace();
                        if (e instanceof TimeoutError) {
                            mRequestListener.onError(e, time_out_message);
                        } else if (e instanceof NoConnectionError) {
                            mRequestListener.onError(e, server_connection_message);
                        } else if (e instanceof AuthFailureError) {
                        /*Handle 401*/
                            mRequestListener.onError(e, authentication_message);
                        } else if (e instanceof ServerError) {
                        /*Handle 4xx 5xx*/
                            mRequestListener.onError(e, server_message);
                        } else if (e instanceof NetworkError) {
                            mRequestListener.onError(e, connection_message);
                        } else if (e instanceof ParseError) {
                            mRequestListener.onError(e, parsing_message);
                        } else {
                            mRequestListener.onError(e, server_message);
                        }
                    }
                });

        myReq.setShouldCache(false);
        // One retry. DefaultRetryPolicy grows the timeout by the backoff multiplier, which is 1 by
        // default, so with TIMEOUT 20000 the first try waits 20 s and the retry 40 s before
        // TimeoutError reaches the listener.
        myReq.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        getRequestQueue().add(myReq);

    }

    /**
     * Sends params unchanged as the request body; otherwise identical to the Map overload,
     * including the single retry.
     */
    public void callJsonObjectVolley(final int method, String Url, JSONObject params, final RequestListener requestListener) {
        mRequestListener = requestListener;
        JsonObjectRequest myReq = new JsonObjectRequest(method,
                Url,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mRequestListener.onComplete(response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        e.printStackTrace();
                        if (e instanceof TimeoutError) {
                            mRequestListener.onError(e, time_out_message);
                        } else if (e instanceof NoConnectionError) {
                            mRequestListener.onError(e, server_connection_message);
                        } else if (e instanceof AuthFailureError) {
                        /*Handle 401*/
                            mRequestListener.onError(e, authentication_message);
                        } else if (e instanceof ServerError) {
                        /*Handle 4xx 5xx*/
                            mRequestListener.onError(e, server_message);
                        } else if (e instanceof NetworkError) {
                            mRequestListener.onError(e, connection_message);
                        } else if (e instanceof ParseError) {
                            mRequestListener.onError(e, parsing_message);
                        } else {
                            mRequestListener.onError(e, server_message);
                        }
                    }
                });

        myReq.setShouldCache(false);
        myReq.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        getRequestQueue().add(myReq);

    }

    /**
     * Same flow for endpoints that take and return a JSON array: params is the body and the
     * response array is passed on as text.
     */
    public void callJsonArrayVolley(final int method, String Url, final JSONArray params, final RequestListener requestListener) {
        mRequestListener = requestListener;
        JsonArrayRequest myReq = new JsonArrayRequest(method, Url, params,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        mRequestListener.onComplete(response.toString());

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        e.printStackTrace();
                        if (e instanceof TimeoutError) {
                            mRequestListener.onError(e, time_out_message);
                        } else if (e instanceof NoConnectionError) {
                            mRequestListener.onError(e, server_connection_message);
                        } else if (e instanceof AuthFailureError) {
                        /*Handle 401*/
                            mRequestListener.onError(e, authentication_message);
                        } else if (e instanceof ServerError) {
                        /*Handle 4xx 5xx*/
                            mRequestListener.onError(e, server_message);
                        } else if (e instanceof NetworkError) {
                            mRequestListener.onError(e, connection_message);
                        } else if (e instanceof ParseError) {
                            mRequestListener.onError(e, parsing_message);
                        } else {
                            mRequestListener.onError(e, server_message);
                        }
                    }
                });

        myReq.setShouldCache(false);
        myReq.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        getRequestQueue().add(myReq);

    }


    /**
     * Builds a TLS socket factory whose only trust manager is a PubKeyManager made from the
     * literal below. Both null init arguments mean no key managers and default randomness. Returns
     * null when TLS is unavailable or init fails, so a caller must check the result before
     * installing it.
     */
    private SSLSocketFactory pinnedSSLSocketFactory(Context context) {
        String publicKey = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100b118063ac454432ba65616c42788530eedcc0e7f9d1d8682e51f5880b4a45c42f939cb1c9203ad5b23a3dde116a0e7d06181a16433ee7b97a661366446ce6a862487e273376c5867e06bbd5cd0944ca717a0e1b5d23f4dc46b53f58b6e8cf0890ea892c379ffdd45b82f497ca97a780c054356b4898a6740ca3eadc7034d97a2b6d7fd03c26889a69b64616effd35081665e0fe1f211f51a0aa228d3f3065807a2fef08b2093a618f29a752922316f54732a1ff28488eeb003ed0bbd4d3d1fb5577969b9d432c3cc29c7b5d156092382b5b2a52988a6fb2746fd7077bdbcb84625e41512bfe928e21a6b92ad4cda3cafc177d7b11ef264c7df375ece73fc46f30203010001";
        PubKeyManager trustManager = new PubKeyManager(context, publicKey);
        TrustManager[] trustManagers = {trustManager};
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            return sslContext.getSocketFactory();
        } catch (KeyManagementException e) {
            Log.e(TAG, "pinnedSSLSocketFactory: ", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "pinnedSSLSocketFactory: ", e);
        }
        return null;
    }

    /**
     * Runs a delegate's normal hostname check and then requires one certificate of the peer's
     * chain to match a pin set. Its constructor is private, so instances can only be created
     * inside VolleyApiCall.
     */
    public static class PinningHostnameVerifier implements HostnameVerifier {
        private final HostnameVerifier delegate;
        private HttpsURLConnection conn;
        private Context mContext;

        private PinningHostnameVerifier(Context context, HostnameVerifier delegate, HttpsURLConnection conn) {
            Toast.makeText(context, "PinningHostnameVerifier constructor", Toast.LENGTH_SHORT).show();
            this.delegate = delegate;
            this.conn = conn;
            mContext = context;
        }

        /**
         * Returns false at once if the delegate rejects the host, without reading any certificate.
         * Otherwise it copies the peer chain into a list, casting each entry to X509Certificate,
         * and returns true only if validatePinning finds a match. Any SSLException, including a
         * failed pin or getPeerCertificates finding no verified peer, is rethrown as a
         * RuntimeException, because verify cannot declare checked exceptions.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public boolean verify(final String hostname, final SSLSession session) {
            Toast.makeText(mContext, "PinningHostnameVerifier verify", Toast.LENGTH_SHORT).show();
            if (delegate.verify(hostname, session)) {
                Toast.makeText(mContext, "PinningHostnameVerifier verify if", Toast.LENGTH_SHORT).show();
                try {
                    Set<String> pins = Collections.singleton("30820122300d06092a864886f70d01010105000382010f003082010a0282010100b118063ac454432ba65616c42788530eedcc0e7f9d1d8682e51f5880b4a45c42f939cb1c9203ad5b23a3dde116a0e7d06181a16433ee7b97a661366446ce6a862487e273376c5867e06bbd5cd0944ca717a0e1b5d23f4dc46b53f58b6e8cf0890ea892c379ffdd45b82f497ca97a780c054356b4898a6740ca3eadc7034d97a2b6d7fd03c26889a69b64616effd35081665e0fe1f211f51a0aa228d3f3065807a2fef08b2093a618f29a752922316f54732a1ff28488eeb003ed0bbd4d3d1fb5577969b9d432c3cc29c7b5d156092382b5b2a52988a6fb2746fd7077bdbcb84625e41512bfe928e21a6b92ad4cda3cafc177d7b11ef264c7df375ece73fc46f30203010001");
                    Certificate[] chain = session.getPeerCertificates();
                    List<X509Certificate> l = new ArrayList<>();
                    for (Certificate c : chain) {
                        l.add((X509Certificate) c);
                    }

                    validatePinning(l, conn, pins);

                    return true;
                } catch (SSLException e) {

                    throw new RuntimeException(e);
                }
            } else {
                return false;
            }
        }

        /**
         * Hashes each certificate's encoded public key with SHA-256, encodes the hash as Base64
         * without line wraps, and returns at the first pin found in pins. digest() resets the
         * MessageDigest, so each certificate is hashed on its own. If nothing matches, or the
         * chain is empty, it throws SSLPeerUnverifiedException listing every computed pin and
         * certificate.
         */
        private void validatePinning(List<X509Certificate> chain, HttpsURLConnection conn, Set<String> pins) throws SSLException {
            Toast.makeText(mContext, "PinningHostnameVerifier validate pinning", Toast.LENGTH_SHORT).show();

            MessageDigest digest;
            String info = "";
            try {
                digest = MessageDigest.getInstance("SHA-256");
                for (Certificate cert : chain) {
                    byte[] publicKey = cert.getPublicKey().getEncoded();
                    digest.update(publicKey, 0, publicKey.length);
                    String pin = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
                    Toast.makeText(mContext, "PinningHostnameVerifier pin " + pin, Toast.LENGTH_SHORT).show();
                    // info gains one line per certificate checked and is copied to the clipboard
                    // after each one. The clipboard therefore ends with the text for every
                    // certificate up to the match, or for the whole chain.
                    info += (" sha256/" + pin + " : " + cert.toString() + "\n");
                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text", info);
                    clipboard.setPrimaryClip(clip);
                    if (pins.contains(pin)) {
                        return;

                    }

                }
            } catch (NoSuchAlgorithmException e) {
                // Reached only when SHA-256 is unavailable; wrapping it lets callers handle a
                // single exception type.
                throw new SSLException(e);
            }

            throw new SSLPeerUnverifiedException("Certificate pinning failure\n" +
                    " Peer certificate chain:\n" + info);
        }

        /**
         * Asks the platform trust store, through X509TrustManagerExtensions, to validate the
         * connection's server chain for its host with auth type RSA, and returns the chain it
         * accepts. The connection must already have finished its handshake for
         * getServerCertificates to work. Arrays.copyOf with X509Certificate[].class throws
         * ArrayStoreException if any certificate is not X509, and a rejected chain surfaces as
         * SSLException.
         */
        private List<X509Certificate> trustedChain(X509TrustManagerExtensions extensions,
                                                   HttpsURLConnection conn) throws SSLException {
            Certificate[] serverCerts = conn.getServerCertificates();
            X509Certificate[] untrustedCerts = Arrays.copyOf(serverCerts, serverCerts.length,
                    X509Certificate[].class);
            String host = conn.getURL().getHost();
            try {
                return extensions.checkServerTrusted(untrustedCerts, "RSA", host);
            } catch (CertificateException e) {
                throw new SSLException(e);
            }

        }
    }
}
