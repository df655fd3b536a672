/*
 * Shows an HTML page read from the app's assets on a web view screen. A caller passes markup to
 * show, which stores it in a static field and starts this activity. onCreate then loads that field
 * into the view, so show must run in the same process before the screen opens. getText reads a
 * whole asset into a UTF-8 string. The two description helpers pair getText with show for fixed
 * asset paths.
 */
package com.braladex.taxi.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.braladex.taxi.R;
import app.util.Dialogs;

import java.io.InputStream;

@SuppressLint("DefaultLocale")
public class HtmlHelp extends TaxiBaseActivity
{
    private WebView webView;
    
    /**
     * Shared between show and onCreate because the markup is not put into the intent; it holds the
     * last page shown.
     */
    private static String pageHtml;
    
    public static String getText(String assetName, Context context)
    {
        // Stays empty if opening or reading throws, so callers still get a non-null string after
        // the error is reported.
        String str = "";
        try (InputStream is = context.getAssets().open(assetName))
        {
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            str = new String(buffer, "utf-8");
        } catch (Exception e)
        {
            Dialogs.handleError(e);
        }
        return str;
    }
    
    public static void show(Context context, String html)
    {
        pageHtml = html;
        Intent intent = new Intent(context, HtmlHelp.class);
        context.startActivity(intent);
    }
    
    public static void showSberbankDesc(Context thisContext)
    {
        String html = getText("html/SberbankAcquiringDesc.html", thisContext);
        show(thisContext, html);
    }
    
    public static void showYookassaDesc(Context thisContext)
    {
        String html = getText("html/YookassaAcquiringDesc.html", thisContext);
        show(thisContext, html);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.html_help);
        
        webView = (WebView) findViewById(R.id.web_view);
        // If show has not run in this process there is nothing to display, so the screen closes
        // at once.
        if (pageHtml == null)
        {
            onBackPressed();
            return;
        }
        
        // Using the asset folder as the base URL lets relative links and images in the page
        // resolve against html/ in the assets.
        webView.loadDataWithBaseURL("file:///android_asset/html/", pageHtml,
                "text/html", "utf-8", null);
        
    }
    
}
