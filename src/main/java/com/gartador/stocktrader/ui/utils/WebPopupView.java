/*
 * Popup view that shows web content in a WebView with a title header, back/forward/close buttons
 * and a loading spinner. The public constructors choose a `LoadMode`: POST the parameters and
 * render the reply, load a URL with extra headers, or render an HTML string held in `localHtml`.
 * Any PDF address is handed to `openPdf` instead of the WebView. `openPdf` runs on the worker
 * handler: `downloadPdf` checks storage permission, downloads the file with a blocking call and
 * writes it through `saveStream`. A viewer intent then opens the result, using a `FileProvider`
 * URI or the MediaStore URI that `saveStream` left in `savedFileUri`.
 */
package com.gartador.stocktrader.ui.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.core.LanguageManager;
import app.core.WatchListItem;
import app.core.Utility;
import app.network.HttpController;
import app.network.ResponseCallback;

import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import sg.com.utrade.androidapp.R;

public class WebPopupView extends RelativeLayout
{
    /**
     * How the main constructor treats `address`: POST sends it a request, LOAD_ONLINE loads it as
     * a URL, and LOAD_LOCAL renders it as HTML text.
     */
    public enum LoadMode
    {
        POST,
        LOAD_LOCAL,
        LOAD_ONLINE
    }

    private WebView webView;
    private TextView header;
    private ImageButton nextButton, prevButton;
    private Button closeButton;
    private ProgressBar progressBar;
    private WebSettings webSettings;
    /**
     * MediaStore entry from the latest `saveStream` on API 30+, or null. `openPdf` reads it right
     * after `downloadPdf` returns on the same handler thread, so it belongs to that download.
     */
    private static Uri savedFileUri;

    /**
     * HTML text from LOAD_LOCAL mode; while set, the back button re-renders it instead of stepping
     * through history.
     */
    private String localHtml;

    /**
     * Posts to `address` with no parameters and no title.
     */
    public WebPopupView(String address)
    {
        this(address, null, null, LoadMode.POST);
    }

    /**
     * Here `address` is the HTML itself, not a URL, because the mode is LOAD_LOCAL.
     */
    public WebPopupView(String address, String title)
    {
        this(address, null, title, LoadMode.LOAD_LOCAL);
    }

    public WebPopupView(String address, Map<String, String> param, String title)
    {
        this(address, param, title, LoadMode.POST);
    }

    public static boolean isPdf(String address)
    {
        return address.contains(".") && address.substring(address.lastIndexOf(".") + 1).equalsIgnoreCase("pdf");
    }

    /**
     * The PDF check comes before the mode switch, so a PDF address is never loaded into the
     * WebView whatever the mode; the popup still appears with an empty page.
     */
    public WebPopupView(final String address, Map<String, String> param, String title, LoadMode mode)
    {
        this();
        if (title != null)
            header.setText(title);
        if (isPdf(address))
        {
            openPdf(address);
        }
        else
        {
            switch (mode)
            {
                case POST:
                    // Both callbacks render the body, so an error page from the server is
                    // displayed just as a normal reply would be.
                    HttpController.getInstance().sendRequest(address, new ResponseCallback() {
                                @Override
                                protected void run(String finalStr) {
                                    webView.loadData(Utility.getInstance().base64Encode(finalStr), "text/html", "base64");
                                }
                            },
                            new ResponseCallback() {
                                @Override
                                protected void run(String finalStr) {
                                    webView.loadData(Utility.getInstance().base64Encode(finalStr), "text/html", "base64");
                                }
                            },
                            param, null, WatchListItem.getMainHandler()
                    );
                    break;
                case LOAD_ONLINE:
                    // In `loadUrl(String, Map)` the map is sent as extra HTTP request headers, not
                    // as form parameters.
                    webView.loadUrl(address, param);
                    break;
                case LOAD_LOCAL:
                    // Empty base and history URLs; `localHtml` keeps the markup so the back button
                    // can restore it after the user follows a link.
                    localHtml = address;
                    webView.loadDataWithBaseURL("", address, "text/html", "utf-8", "");
                    break;
            }
        }
    }

    /**
     * Builds the shared chrome that every public constructor starts from; no content is loaded
     * here.
     */
    private WebPopupView()
    {
        super(WatchListItem.getInstance().getAppContext());
        inflate(WatchListItem.getInstance().getAppContext(), R.layout.view_web, this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //Do nothing but to prevent click through to below viewlayer
            }
        });
        header = findViewById(R.id.web_header);
        header.setSingleLine();
        closeButton = findViewById(R.id.web_btn_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                removeSelf();
            }
        });
        nextButton= findViewById(R.id.web_btn_next);
        prevButton= findViewById(R.id.web_btn_prev);
        // Both start disabled and are re-evaluated on every page finish and every link tap.
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With local HTML there is no history entry to return to, so the markup is
                // reloaded as base64 data instead.
                if (localHtml != null)
                    webView.loadData(Utility.getInstance().base64Encode(localHtml), "text/html", "base64");
                else if (webView.canGoBack())
                    webView.goBack();
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoForward())
                    webView.goForward();
            }
        });

        progressBar= findViewById(R.id.web_progressBar);
        webView= findViewById(R.id.web_web);
        webView.setOverScrollMode(WebView.OVER_SCROLL_IF_CONTENT_SCROLLS);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url)
            {
                // Back stays enabled for local content even without history, matching the back
                // handler above.
                prevButton.setEnabled(webView.canGoBack() || localHtml != null);
                nextButton.setEnabled(webView.canGoForward());
                progressBar.setVisibility(GONE);
                super.onPageFinished(view, url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Brought to the front so the spinner draws over the WebView.
                progressBar.setVisibility(VISIBLE);
                progressBar.bringToFront();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns true on every path: PDFs go to `openPdf`, and all other links go to an
                // external activity, so the WebView itself never navigates to a link.
                prevButton.setEnabled(webView.canGoBack() || localHtml != null);
                nextButton.setEnabled(webView.canGoForward());
                if (isPdf(url))
                {
                    openPdf(url);
                    return true;
                }
                Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    WatchListItem.getInstance().getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app opens this link, so the tap does nothing
                }
                return true;
            }
        });
        // Overview mode and wide viewport fit the page to the screen width. Built-in zoom with
        // hidden controls leaves pinch-zoom only.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        localHtml = null;
    }

    /**
     * Needs the view to still have a `ViewGroup` parent.
     */
    private void removeSelf(){
        ((ViewGroup)getParent()).removeView(this);
    }

    /**
     * Must run off the main thread: the download uses a blocking `execute()`. Returns the saved
     * file; null after an `IOException`; or a `File` named "NO_PERMISSION" when storage permission
     * is missing, which tells `openPdf` to stop without showing the failure alert.
     */
    private static File downloadPdf(String downloadUrl, Activity activity)
    {
        // Write permission is checked only from API 23 through 32; outside that range the download
        // goes ahead directly.
        if (Build.VERSION.SDK_INT>=23 && Build.VERSION.SDK_INT<33)
        {
            int permissionCheck = ContextCompat.checkSelfPermission(
                    WatchListItem.getInstance().getAppContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            );
            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            {
                AlertViewDialog.getInstance().showCenterButton(
                        LanguageManager.getInstance().translate("FILE_ACCESS_MSG"),
                        WatchListItem.getInstance().getAppContext().getResources().getText(R.string.button_ok).toString(),
                        new Runnable() {
                            @Override
                            public void run() {
                                AlertViewDialog.getInstance().dismissOnUiThread();
                                // The OK action asks for both storage permissions. Nothing retries
                                // the download afterwards, so the user has to tap the link again.
                                ActivityCompat.requestPermissions(
                                        WatchListItem.getInstance().getActivity(),
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.READ_EXTERNAL_STORAGE
                                        },
                                        111
                                );
                            }
                        },
                        WatchListItem.getMainHandler()
                );
                return new File("NO_PERMISSION");
            }
        }
        try {
            LoadSpinnerDialog.getInstance().showMessage(LanguageManager.getInstance().translate("LOADING_DEFAULT"));
            // Synchronous OkHttp call on the shared client; the response status is not checked
            // before the body is saved.
            Response response = HttpController.getInstance().getClient().newCall(HttpController.buildRequest(downloadUrl, null)).execute();
            String contentDisposition = response.header("Content-Disposition");
            String filename = "";
            // `URLUtil.guessFileName` takes the name from the Content-Disposition header when it
            // carries one, otherwise from the URL.
            if (contentDisposition != null && !"".equals(contentDisposition)) {
                filename = URLUtil.guessFileName(downloadUrl, contentDisposition, contentDisposition.split(";")[0]);
            }
            if (filename.equals(""))
                filename = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
            // Saved straight into Downloads; the empty subfolder adds no extra directory.
            File downloadedFile = saveStream(
                    activity,
                    new BufferedInputStream(response.body().byteStream()),
                    "application/pdf",
                    filename,
                    ""
            );
            LoadSpinnerDialog.getInstance().dismiss();
            return downloadedFile;
        } catch (IOException e) {
            // Hides the spinner on failure too; the caller shows the download-failed alert when it
            // gets null.
            LoadSpinnerDialog.getInstance().dismiss();
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Static so both popup and terms links can open PDFs without a view instance.
     */
    public static void openPdf(final String downloadUrl)
    {
        // Posted to the worker handler because `downloadPdf` blocks on network and disk.
        WatchListItem.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Activity activity = WatchListItem.getInstance().getActivity();
                    File file = downloadPdf(downloadUrl, activity);
                    // Null means the download or save threw `IOException`.
                    if (file == null) {
                        AlertViewDialog.getInstance().showCenterButton(
                                LanguageManager.getInstance().translate("DOWNLOAD_FAILED"),
                                WatchListItem.getInstance().getAppContext().getResources().getText(R.string.button_ok).toString(),
                                null,
                                WatchListItem.getMainHandler()
                        );
                        return;
                    }
                    if (file.getPath().equals("NO_PERMISSION"))
                        return;
                    Uri path;
                    if (file.getPath().contains("content:/"))
                        path = savedFileUri;
                    else
                        path = FileProvider.getUriForFile(activity, "sg.com.utrade.androidapp.provider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The viewer app needs read access to the content or `FileProvider` URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                }
                catch(ActivityNotFoundException e)
                {
                    // Shown when no installed app handles `application/pdf`.
                    AlertViewDialog.getInstance().showCenterButton(
                            LanguageManager.getInstance().translate("NO_PDF_READER"),
                            WatchListItem.getInstance().getAppContext().getResources().getText(R.string.button_ok).toString(),
                            null,
                            WatchListItem.getMainHandler()
                    );
                }
            }
        });
    }

    /**
     * Writes `input` into the Downloads collection and returns a `File` for it. API 30+ goes
     * through MediaStore, wraps the content URI string in the `File` and leaves the URI in
     * `savedFileUri`. Older versions write a real file into the public Downloads folder. Write
     * failures are raised as `IOException`.
     */
    private static File saveStream(@NonNull final Context context, @NonNull final InputStream input, @NonNull final String mimeType, @NonNull final String displayName, @Nullable final String subFolder) throws IOException
    {
        // An empty or null `subFolder` keeps the plain Downloads directory.
        String relativeLocation = Environment.DIRECTORY_DOWNLOADS;
        if (!TextUtils.isEmpty(subFolder))
        {
            relativeLocation = relativeLocation + File.separator + subFolder;
        }
        // Save the file differently depending on the android version
        savedFileUri = null;
        // Build.VERSION_CODES.Q is API 29, so this branch covers API 30 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
        {
            ContentValues contentValues = new ContentValues();

            // Creates the app-specific external Downloads directory, while the bytes go to the
            // MediaStore entry inserted below.
            String dow_loadsFolderL = context.getExternalFilesDir(relativeLocation).toString();

            File f = new File(dow_loadsFolderL);
            f.mkdirs();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);

            contentValues.put(MediaStore.MediaColumns.TITLE, "name");
            contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            final ContentResolver resolver = context.getContentResolver();
            OutputStream stream = null;
            try {
                // Inserts the entry into the external Files collection with the display name, MIME
                // type and relative path set above.
                savedFileUri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
                try {
                    ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(savedFileUri, "w");
                    FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                    byte[] buf = new byte[1024*4];
                    int len;
                    // Copies in 4 KB chunks until `read` returns no bytes.
                    while ((len = input.read(buf)) > 0) {
                        fileOutputStream.write(buf, 0, len);
                    }
                    fileOutputStream.close();
                    input.close();
                    pfd.close();
                }
                catch (Exception e)
                {
                    // A failed read or write leaves a partial file, so the entry goes and the
                    // download counts as failed.
                    resolver.delete(savedFileUri, null, null);
                    throw new IOException(e);
                }

                try{
                    contentValues.clear();
                    // Clears the pending flag so other apps, including the PDF viewer, can see the
                    // finished entry.
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                    context.getContentResolver().update(savedFileUri, contentValues, null, null);
                    // Append mode opens the saved file without truncating it.
                    stream = resolver.openOutputStream(savedFileUri, "wa");
                    if (stream == null) {
                        throw new IOException("Failed to get output stream.");
                    }
                    // The `File` only carries the URI text; `openPdf` recognises it by its
                    // "content:/" path and uses `savedFileUri` instead.
                    File file = new File(savedFileUri.toString());
                    return file;
                } catch (IOException e) {
                    // Clean up Uri if writing failed.
                    resolver.delete(savedFileUri, null, null);
                    throw e;
                }
            } finally {
                // Closes the check stream on both the return and the exception path.
                if (stream != null) {
                    stream.close();
                }
            }
        }
        else
        {
            File file;
            // Older versions write directly into shared storage; `downloadPdf` asks for write
            // permission on API 23–32 before reaching here.
            File downloadsFolder = Environment.getExternalStoragePublicDirectory(relativeLocation);
            String path = downloadsFolder.toString();
            file = new File(path + "/" + displayName);
            File f = new File (path);
            f.mkdirs();
            //Then save it
            FileOutputStream fos = new FileOutputStream(file, false);
            // 1 KB chunks; opened with append false, so an existing file of the same name is
            // overwritten.
            byte[] data = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                fos.write(data, 0, count);
            }
            fos.flush();
            fos.close();
            //Return the file
            return file;
        }
    }

    /**
     * Returns only what `setWebSettings` stored, null until then; it is not read from this popup's
     * WebView.
     */
    public WebSettings getWebSettings() {
        return webSettings;
    }

    public void setButtonBackground(Drawable d) {
        closeButton.setBackgroundDrawable(d);
    }

    public void setHeaderBackground(Drawable d) {
        header.setBackgroundDrawable(d);
    }

    public void setTitle(String title) {
        header.setText(title);
    }

    /**
     * Applies a default fixed-width font size of 30 to whichever WebView is passed in, not
     * necessarily this popup's.
     */
    public void setWebSetting(WebView browser){
        WebSettings websettings = browser.getSettings();
        websettings.setDefaultFixedFontSize(30);
    }

    /**
     * Only stores the reference for `getWebSettings`; nothing is applied to the WebView.
     */
    public void setWebSettings(WebSettings settings) {
        webSettings = settings;
    }
}
