/*
 * Keeps one shared OkHttpClient.Builder and CookieManager, which initClient sets up when
 * getInstance first creates the instance and which last until reset drops it. sendRequest runs
 * each call on its own new thread. On that thread it checks connectivity, builds the request with
 * buildRequest (which copies every stored cookie into a Cookie header), runs it on a new client
 * from the builder, and passes either the body or a translated error message to the callbacks. A
 * callback runs on the activity's UI thread when an activity is given, otherwise through the
 * handler; with neither it is filled in but not run. initClient loads the certificates named in
 * Trading.tokenPrefix and pins them for the base URL host, and outside production it also adds a
 * trust manager that accepts them.
 */
package app.network;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gartador.stocktrader.error.SLException;
import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.utils.AlertViewDialog;
import com.gartador.stocktrader.user.SLEnvironment;

import app.core.WatchListItem;
import app.core.Trading;
import app.core.LanguageManager;
import app.core.Utility;

import okhttp3.CertificatePinner;
import okhttp3.FormBody;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import sg.com.utrade.androidapp.R;

/**
 *  Singleton HTTP Controller used to maintain the HTTP Client and store cookies.
 */
public class HttpController {
    /**
     CookieManager for managing cookies of HTTP requests
    */
    private CookieManager cookieManager;
    /**
     * Set once in initClient. Each getClient and sendRequest call builds a new client from it, so
     * every client gets the same timeouts, cookie jar, socket factory and pinner.
     */
    private OkHttpClient.Builder clientBuilder;
    /**
     * Null until the first getInstance and again after reset; the next getInstance then runs
     * initClient anew.
     */
    private static HttpController instance;

    /**
     * If initClient throws, the error is only printed and the constructor still returns, so any
     * field initClient had not yet set stays null.
     */
    private HttpController() {
        try {
            initClient();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * build a HTTP request, a POST with form body when params are given
     * @param url URL of the requested
     * @param params params to be passed in request
     * @return HTTP request object
     */
    public static Request buildRequest(String url, Map<String, String> params) {

        // Calling getInstance here means building a request also creates the singleton if it does
        // not exist yet. getCookies returns the cookies stored for every host, not only those for
        // url.
        List<HttpCookie> cookies = getInstance().cookieManager.getCookieStore().getCookies();

        // Each cookie is appended as name=value; so cookies a=1 and b=2 give "a=1;b=2;", and with
        // no cookies the header value is empty.
        String cookie = "";
        for (ListIterator iter = cookies.listIterator(); iter.hasNext(); ) {
            HttpCookie hcookie = (HttpCookie) iter.next();
            cookie += hcookie.getName() + "=" + hcookie.getValue() + ";";

        }

        FormBody.Builder requestBodyBuilder = new FormBody.Builder();
        Request request;
        // Null or empty params skip builder.post, so no form body is attached. Both branches add
        // the same Cookie header.
        if (params != null && params.size() != 0) {
            // FormBody.Builder URL-encodes each key and value, and they are added in the map's
            // iteration order.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestBodyBuilder.add(entry.getKey(), entry.getValue());

            }


            Request.Builder builder = new Request.Builder();
            builder.url(url);
            // Giving the builder a body makes OkHttp send a POST; the else branch keeps the
            // default GET.
            builder.post(requestBodyBuilder.build());
            builder.addHeader("Cookie", cookie);
            request = builder.build();

        } else {
            Request.Builder builder = new Request.Builder();
            builder.url(url);

            builder.addHeader("Cookie", cookie);
            request = builder.build();
        }


        return request;
    }


    /**
     * Used to get singleton instance of the HTTP controller
     *
     * @return Instance of HTTP Controller
     */
    public static synchronized HttpController getInstance() {

        // Because the method is synchronized, two threads cannot each create an instance with its
        // own client and cookie store.
        if (instance == null) {
            instance = new HttpController();
        }

        return instance;
    }


    /**
     * Stores the message in onError and shows it in a one-button dialog. onError is dispatched
     * only after the button is tapped, and only after the dialog is dismissed. If showing the
     * dialog throws, the exception is logged only when Trading.debugEnabled is set, and onError
     * never runs.
     */
    private void showError(final String error, final ResponseCallback onError, final Activity activity, final Handler handler) {
        onError.setData(error);

        try {
            AlertViewDialog.getInstance().showCenterButton(error,
                    WatchListItem.getInstance().getAppContext().getResources().getText(R.string.button_ok).toString(),
                    new Runnable() {
                        @Override
                        public void run() {
                            AlertViewDialog.getInstance().dismissOnUiThread();
                            if (activity != null) {
                                activity.runOnUiThread(onError);
                            } else if(handler!=null){
                                handler.post(onError);
                            }

                        }
                    }, WatchListItem.getMainHandler());
        } catch (Exception e) {
            if (Trading.debugEnabled)
                Log.e("HTTPController", "Exception while trying to show error message" + e.getMessage());
        }
    }


    /**
     * This method resets all setting in HTTP controller
     */
    public static synchronized void reset() {
        // Dropping the instance makes the next getInstance build a new client and an empty
        // CookieManager. Code that still holds the old instance keeps using it.
        instance = null;
    }

    /**
     * Builds a fresh OkHttpClient from the shared builder on every call.
     */
    public OkHttpClient getClient() {
        return clientBuilder.build();
    }

    /**
     * Starts a new thread for each task. Concurrent sendRequest calls therefore run in parallel,
     * and their callbacks can arrive in any order.
     */
    private Executor executor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            new Thread(runnable).start();
        }
    };

    /**
     * This method sends request to the server
     *
     * @param url   URL for HTTP POST
     * @param onSuccess   Callback to be called after getting response for HTTP request
     * @param onError   Callback to be called with the error message when the request fails
     * @param params Params to be used for the HTTP request
     */
    public void sendRequest(final String url, final ResponseCallback onSuccess, final ResponseCallback onError, final Map<String, String> params, final Activity activity, final Handler handler) {
        // Returns at once. All the work, including the connectivity check, happens on the new
        // thread, and results reach the caller only through the callbacks.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                if (Trading.debugEnabled) {

                    Log.i("HTTPController", "URL--> " + url);
                    if (params != null) {
                        Log.i("HTTPController", "Param--> " + params.toString());
                    }
                }

                String finalError;
                // Without a network the request is never built or sent, and only the translated
                // E_NO_NETWORK message reaches onError.
                if (!Utility.isNetworkAvailable()) {
                    finalError = LanguageManager.getInstance().translate("E_NO_NETWORK");
                    HttpController.this.showError(finalError, onError, activity, handler);
                    return;
                }

                Request request = buildRequest(url, params);

                try {
                    String result;
                    Response response;
                    // execute blocks this worker thread until a response arrives or the connect or
                    // read timeout set in initClient runs out.
                    response = HttpController.this.clientBuilder.build().newCall(request).execute();
                    // When response.isSuccessful() is false, the number from response.code()
                    // becomes the SLException message. The generic catch turns it into a key, so 42
                    // looks up "ERR_42".
                    if (!response.isSuccessful()) {
                        // The response is closed before throwing to release the connection;
                        // response.code() can still be read after close.
                        response.close();
                        throw new SLException(Integer.toString(response.code()));
                    } else {
                        // string() reads the whole body into memory and closes it.
                        result = response.body().string();
                        // indexOf(1) searches for the character with code 1, not the digit '1'.
                        int indexValue = result.indexOf(1);
                        result = indexValue != -1 ? result.replaceAll("<D>" + ((char) 1), "<D><").replaceAll(((char) 1) + "</D>", "></D>").replaceAll("" + ((char) 1), "><") : result;
                        onSuccess.setData(result);
                        if (activity != null) {
                            activity.runOnUiThread(onSuccess);
                        } else if(handler!=null){
                            handler.post(onSuccess);
                        }
                    }
                } catch (UnknownHostException | SSLException | ConnectException | SocketTimeoutException ioe) {
                    if (Trading.debugEnabled)
                        Log.e("HTTPController", ioe.getMessage());
                    finalError = LanguageManager.getInstance().translate("E_NO_NETWORK");
                    FirebaseCrashlytics.getInstance().log(finalError);
                    FirebaseCrashlytics.getInstance().log(ioe.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(ioe);
                    HttpController.this.showError(finalError, onError, activity, handler);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (Trading.debugEnabled)
                        Log.e("HTTPController", e.getMessage());
                    String error;

                    // A message that ServerError.isTimeoutCode accepts is reported the same way as
                    // the connection failures above.
                    if (ServerError.isTimeoutCode(e.getMessage())) {
                        error = LanguageManager.getInstance().translate("E_NO_NETWORK");
                        FirebaseCrashlytics.getInstance().log(error);
                        FirebaseCrashlytics.getInstance().log(e.getMessage());
                        FirebaseCrashlytics.getInstance().recordException(e);

                    } else {
                        // If translate returns the key itself, it counts as untranslated and
                        // ERR_GENERAL is used instead, with <xxx> replaced by the message in
                        // parentheses. For example, code 503 with no ERR_503 text shows the
                        // ERR_GENERAL text containing "(503)". A null message gives the key
                        // "ERR_null".
                        error = LanguageManager.getInstance().translate("ERR_" + e.getMessage());
                        if (error.equals("ERR_" + e.getMessage())) {
                            error = LanguageManager.getInstance().translate("ERR_GENERAL").replace("<xxx>", "(" + e.getMessage() + ")");
                        }
                    }
                    finalError = error;
                    HttpController.this.showError(finalError, onError, activity, handler);

                }


            }
        });

    }


    /**
     * Trading.tokenPrefix is split on colons into raw resource names, so "a:b" loads resources a
     * and b; an empty prefix loads none and skips pinning.
     */
    protected void initClient() throws KeyManagementException, NoSuchAlgorithmException {
        List<Certificate> trustedCertificates = new ArrayList<>();
        Certificate certificate;
        if (Trading.tokenPrefix.length() != 0) {
            for (String certificateString : Trading.tokenPrefix.split(":")) {
                // Load the certificate from a raw resource
                certificate = null;
                // getIdentifier returns 0 for an unknown name, so openRawResource throws and the
                // catch drops that entry. Try-with-resources closes the stream either way.
                try (InputStream caInput = WatchListItem.getInstance().getAppContext().getResources().openRawResource(WatchListItem.getInstance().getAppContext().getResources().getIdentifier(
                            certificateString, "raw", WatchListItem.getInstance().getAppContext().getPackageName()))) {

                    // Generate the certificate from the input stream
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    certificate = cf.generateCertificate(caInput);
                } catch (Exception ex) {
                    // missing or unreadable certificates are skipped
                }
                if (certificate != null) {
                    trustedCertificates.add(certificate);
                }
            }
        }

        // Only the non-production branch builds an SSLContext from buildTrustManager. Both
        // branches pass three times getHbInterval(), in seconds, to connectTimeout and
        // readTimeout, so an interval of 10 gives 30.
        if (Trading.environment2 != Trading.Environment.PRODUCTION) {

            this.clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(SLEnvironment.getInstance().getHbInterval().intValue() * 3, TimeUnit.SECONDS);
            clientBuilder.readTimeout(SLEnvironment.getInstance().getHbInterval().intValue() * 3, TimeUnit.SECONDS);

            final SSLContext sc = SSLContext.getInstance("SSL");
            // The same trustManager goes into both the context and sslSocketFactory, so OkHttp
            // checks chains with the manager the sockets actually use.
            final X509TrustManager trustManager = buildTrustManager(trustedCertificates);
            final TrustManager[] trustManagers = new TrustManager[]{trustManager};

            sc.init(null, trustManagers, null);
            clientBuilder.sslSocketFactory(sc.getSocketFactory(), trustManager);

                cookieManager = new CookieManager();
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                // The cookie jar saves Set-Cookie headers into cookieManager under ACCEPT_ALL.
                // buildRequest reads from this same store when it builds its Cookie header.
                clientBuilder.cookieJar(new JavaNetCookieJar(cookieManager));
        } else {
            // This branch keeps OkHttp's default platform trust; the pinner below is the only
            // extra check.
            this.clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(SLEnvironment.getInstance().getHbInterval().intValue() * 3, TimeUnit.SECONDS);
            clientBuilder.readTimeout(SLEnvironment.getInstance().getHbInterval().intValue() * 3, TimeUnit.SECONDS);
                cookieManager = new CookieManager();
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                clientBuilder.cookieJar(new JavaNetCookieJar(cookieManager));

        }
        if(trustedCertificates.size()!=0) {
            CertificatePinner.Builder certificatePinner = new CertificatePinner.Builder();
            for (Certificate certificateCN : trustedCertificates) {
                certificatePinner.add(
                        Trading.baseUrl2.replace("http://", "").replace("https://", ""),
                        CertificatePinner.pin(certificateCN));
            }

            clientBuilder.certificatePinner(certificatePinner.build());
        }
    }

    /**
     * Initializes a TrustManagerFactory with the given key store, where null means the platform's
     * default CAs, and returns its first X509TrustManager. A KeyStoreException is rewrapped so
     * that callers see only the declared exceptions.
     */
    private static X509TrustManager platformTrustManager(KeyStore keyStore) throws KeyManagementException, NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            factory.init(keyStore);
        } catch (KeyStoreException e) {
            throw new KeyManagementException(e);
        }
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new KeyManagementException("No X509TrustManager available");
    }

    /**
     * With no certificates, the platform manager is returned unchanged. Otherwise the certificates
     * go into an empty in-memory key store under the aliases certificate0, certificate1 and so on,
     * and a second manager is built over that store.
     */
    private static X509TrustManager buildTrustManager(List<Certificate> certificates) throws KeyManagementException, NoSuchAlgorithmException {
        final X509TrustManager defaultManager = platformTrustManager(null);
        if (certificates.isEmpty()) {
            return defaultManager;
        }
        final X509TrustManager certificateManager;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            int index = 0;
            for (Certificate certificate : certificates) {
                keyStore.setCertificateEntry("certificate" + index++, certificate);
            }
            certificateManager = platformTrustManager(keyStore);
        } catch (KeyStoreException | IOException | CertificateException e) {
            throw new KeyManagementException(e);
        }
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain,
                                           final String authType) throws CertificateException {
                // Client chains are checked only against the platform CAs.
                defaultManager.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain,
                                           final String authType) throws CertificateException {
                // The platform check runs first. Only if it rejects the chain is the chain tried
                // against the loaded certificates, and an exception from that second check is the
                // one that propagates.
                try {
                    defaultManager.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    certificateManager.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Returns one array with the platform issuers first and the loaded certificates
                // after them.
                X509Certificate[] platformIssuers = defaultManager.getAcceptedIssuers();
                X509Certificate[] ownIssuers = certificateManager.getAcceptedIssuers();
                X509Certificate[] issuers = new X509Certificate[platformIssuers.length + ownIssuers.length];
                System.arraycopy(platformIssuers, 0, issuers, 0, platformIssuers.length);
                System.arraycopy(ownIssuers, 0, issuers, platformIssuers.length, ownIssuers.length);
                return issuers;
            }
        };
    }

}
