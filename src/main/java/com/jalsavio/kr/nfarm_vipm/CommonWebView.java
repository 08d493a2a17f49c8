/*
 * Shows a web page whose title, URL and ad flag arrive as intent extras, with a close button that
 * finishes the activity. onCreate configures the WebView and installs two clients.
 * UrlLoadingClient decides which navigations stay in the view and which go to other apps. An
 * anonymous WebChromeClient turns JavaScript alerts and confirms into native dialogs and answers
 * the page's file-input requests. A file request stores the page's callback in filePathCallback
 * and starts a chooser under request code 10001; onActivityResult later hands either the camera
 * photo or the picked content to that callback and clears it.
 */
package com.jalsavio.kr.nfarm_vipm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class CommonWebView extends Activity implements View.OnClickListener{

    /**
     * Kept from onCreate so the launch extras can be read; the launcher must supply mTitle and
     * mUrl.
     */
    protected Intent launchIntent;
    private WebView webView;
    private TextView titleView;
    private ImageView closeButton;
    
    /**
     * Set by launchFileChooser and cleared after the matching result for request 10001, so it is
     * non-null only while a page is waiting for a file.
     */
    private ValueCallback<Uri> filePathCallback;
    /**
     * Passed to camera apps as EXTRA_OUTPUT; whether it exists afterwards is how a camera shot is
     * told apart from a gallery pick.
     */
    public File photoFile;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10001 is the request code launchFileChooser uses; results for any other code pass
        // through untouched.
        if (requestCode == 10001) {

            // With no pending callback, no page is waiting, for example after a repeated or stray
            // result.
            if (filePathCallback == null)
                return;

            // A gallery pick gives its content URI only on RESULT_OK with data; a cancel yields
            // null, so the page's input receives no file.
            final Uri uri = (data != null && resultCode == RESULT_OK) ? data.getData() : null;
            // A camera app writes into photoFile and may return no data, so an existing file takes
            // priority over the returned URI.
            if (photoFile.exists()) {
                filePathCallback.onReceiveValue(Uri.fromFile(photoFile));
            } else 
                filePathCallback.onReceiveValue(uri);
            // Clearing it keeps the same callback from being answered twice and lets the next file
            // request start fresh.
            filePathCallback = null;
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) { 
        
            case R.id.btn_close: 
                finish();
                break; 
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commonview);
        launchIntent = getIntent();
        
        // getExtras() is used without a null check, so the activity must always be started with
        // extras; isAd defaults to false when absent.
        String mTitle = launchIntent.getExtras().getString("mTitle");
        String mUrl = launchIntent.getExtras().getString("mUrl");
        boolean bAd = launchIntent.getExtras().getBoolean("isAd", false);

        titleView = (TextView) findViewById(R.id.text_top);
        titleView.setText(mTitle);

        TextView makeView = (TextView) findViewById(R.id.text_make);
        makeView.setVisibility(View.GONE);
        // Ad mode shows the extra text view, sets both texts to size 25 with empty content, turns
        // the title black and paints the bar light grey.
        if (bAd == true) {
            makeView.setVisibility(View.VISIBLE);
            makeView.setText("");
            makeView.setTextSize(25);
            titleView.setTextSize(25);
            titleView.setText("");
            titleView.setTextColor(Color.BLACK);
            RelativeLayout bar = (RelativeLayout) findViewById(R.id.navigationbar);
            bar.setBackgroundColor(Color.parseColor("#E8E8E8"));
        }
        webView = (WebView) findViewById(R.id.common_webview);
        webView.loadUrl(mUrl);

        closeButton = (ImageView) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);
        
        // Scripts may run, while pages loaded from file URLs cannot read other file URLs or
        // content from other origins.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // Together with the wide viewport, the page is laid out at its declared viewport width and
        // zoomed out to fit the screen at first.
        webView.getSettings().setLoadWithOverviewMode( true );
        webView.getSettings().setUseWideViewPort( true );
        webView.getSettings().setSupportMultipleWindows( true );
        // window.open from script is allowed without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
        
        webView.setWebViewClient( new UrlLoadingClient() );
        webView.setWebChromeClient(new WebChromeClient() {
            
            // Offers camera apps and an image picker; a camera shot is written to photoFile.
            private void launchFileChooser(final ValueCallback<Uri> callback) {
                // Kept for onActivityResult; a second request before the result arrives replaces
                // the first callback.
                filePathCallback = callback;
                // Photos go into a "test" folder at the external storage root; mkdir creates only
                // that last level.
                File path = new File(Environment.getExternalStorageDirectory() + File.separator + "test");
                if (!path.exists()) {
                    path.mkdir();
                }
                // The millisecond timestamp gives each capture its own name in the form
                // photo_<millis>.jpg.
                photoFile = new File(path , "photo_" + new Date().getTime() + ".jpg");
                List<Intent> intentList = new ArrayList<Intent>();

                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // One explicit copy of the capture intent is made per installed camera activity,
                // each told to write to photoFile, so every camera shows as its own entry.
                List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(cameraIntent, 0);
                ResolveInfo res;
                Intent intentCam;
                for(Iterator<ResolveInfo> it = listCam.iterator(); it.hasNext();){
                    res = it.next();
                    String packageName = res.activityInfo.packageName;
                    intentCam = new Intent(cameraIntent);
                    // Component and package pin each copy to exactly that camera activity.
                    intentCam.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intentCam.setPackage(packageName);
                    intentCam.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    intentList.add(intentCam);
                }

                Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                galleryIntent.setType("image/*");
                // The image picker is the chooser's main entry; EXTRA_INITIAL_INTENTS adds the
                // camera entries alongside it.
                Intent chooserIntent = Intent.createChooser(galleryIntent, "File Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));


                startActivityForResult(chooserIntent, 10001);
            }

            // These overloads carry no @Override because they are not in the public
            // WebChromeClient API and are matched by signature; acceptType and capture are
            // ignored, so every request gets the same image chooser.
            public void openFileChooser( ValueCallback<Uri> callback, String acceptType )
            {
                launchFileChooser(callback);
            }
        
            public void openFileChooser( ValueCallback<Uri> callback, String acceptType, String capture )
            {
                launchFileChooser(callback);
            }
            
            // Returning true tells WebView the app handles the alert; the script stays paused
            // until result.confirm(), and the dialog cannot be cancelled, so OK is the only way
            // out.
            @Override
            public boolean onJsAlert( WebView view, String url, String message, final JsResult result )
            {
                new AlertDialog.Builder( CommonWebView.this )
                        .setMessage( message )
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,
                                            int which)
                                    {
                                        result.confirm();
                                    }
                                } )
                        .setCancelable( false )
                        .create()
                        .show();

                return true;
            };

            // OK maps to confirm() and both Cancel and back-press map to cancel(), so the script's
            // confirm() returns true or false and every exit path resolves the result exactly
            // once.
            @Override
            public boolean onJsConfirm( WebView view, String url, String message,
                    final JsResult result )
            {
                new AlertDialog.Builder( CommonWebView.this )
                        .setMessage( message )
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,
                                            int which)
                                    {
                                        result.confirm();
                                    }
                                } )
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,
                                            int which)
                                    {
                                        result.cancel();
                                    }
                                } )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        result.cancel();
                                    }
                                } )
                        .create()
                        .show();
                return true;
            };
        } );        
        
        

    }
    
    /**
     * Sorts navigations by URL scheme, either keeping them in this WebView or handing them to
     * another app.
     */
    private class UrlLoadingClient extends WebViewClient {
        
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
        /**
         * Returning true means the app dealt with the URL and the WebView does not navigate; false
         * lets the WebView load it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url )
        {
            
            if ( url.startsWith( "powerappad://powerappAD" ) )
            {
                Uri uri = Uri.parse(url);
                String load_url = uri.getQueryParameter("load_url");
                Intent in = new Intent( Intent.ACTION_VIEW );
                in.setData(Uri.parse(load_url));
                startActivity( in );
                
            
            } else if ( url.startsWith( "http://" ) || url.startsWith( "https://" ) || url.startsWith( "javascript:" ) )
            {
                // Web and javascript: URLs are loaded into this same view explicitly and reported
                // as handled.
                view.loadUrl( url );
                return true;
            }
            else
            {
                // Any other scheme is passed to whichever app claims it through ACTION_VIEW.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try
                {
                    startActivity(intent);
                    if (url.startsWith( "ispmobile://" ))
                    {
                        finish();
                        return false;
                    }
                } catch (ActivityNotFoundException e)
                {
                    if (url.startsWith( "ispmobile://" ))
                        return false;
                }
            }
            
            return true;
        }
    }

}
