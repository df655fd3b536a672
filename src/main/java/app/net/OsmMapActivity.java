/*
 * Base class for map screens that show an OpenStreetMap page from the app's assets in a WebView.
 * Each resume looks up the views and reloads the page, and the map counts as not ready until the
 * page finishes; then the stored center is applied at zoom 15 and the onTilesReady hook runs. Map
 * commands are sent as javascript: URLs, and the page calls back through JsBridge to show or hide
 * the progress overlay.
 */
package app.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braladex.taxi.activity.TaxiBaseActivity;
import com.braladex.taxi.R;
import app.base.AppContext;
import app.util.Dialogs;
import geo.GeoPoint;

import java.io.InputStream;
import java.util.Locale;

public abstract class OsmMapActivity extends TaxiBaseActivity {

	private WebView webView;
	private View overlayView;
	private GeoPoint mapCenter;
	private JsBridge bridge;
	boolean mapReady = false;

	/**
	 * Reads the whole asset into one UTF-8 string; any failure is shown as an error and returns an
	 * empty string, which buildHtml passes on unchanged.
	 */
	static String readAsset(String pageUrl, Context context) {
		try (InputStream fis = context.getAssets().open(pageUrl)) {
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
			return new String(buffer, "utf-8");
		}
		catch (Exception ex) {
			Dialogs.showError(ex);
			return "";
		}
	}

	/**
	 * JavaScript interface calls arrive on a WebView background thread, so view changes are posted
	 * to the UI thread.
	 */
	private void runSafely(Runnable runnable) {
		try {
			runOnUiThread(runnable);
		}
		catch (Exception e) {
			Dialogs.showMessage(e.getMessage());
		}
	}

	public void setOverlayVisible(final boolean visible) {
		runSafely(new Runnable() {
			@Override
			public void run() {
				try {
					if (overlayView != null) {
						overlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
					}
				}
				catch (Exception e) {
					Dialogs.showError(e);
				}
			}
		});
	}

	String buildHtml() {
		String rootUrl = "file:///android_asset/osm/";
		String html = OsmMapActivity.readAsset("osm/osm.html", AppContext.get());
		html = html.replace("osm_data/", rootUrl + "osm_data/");
		return html;
	}

	protected void onTilesReady() {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView = (WebView) findViewById(R.id.mapWebView);
		overlayView = findViewById(R.id.mapProgress);
		setupWebView();
	}

	protected void centerMap(GeoPoint point, int zoom) {
		try {
			if (point == null || point.isInvalid()) {
				return;
			}
			// The center is stored before the readiness check, so a call made while the page is
			// loading is applied later by onPageFinished.
			mapCenter = point;
			if (!isMapReady())
				return;
			// Locale.ENGLISH keeps a dot as the decimal separator; in a locale using commas, 55.75
			// would print as 55,75000000 and split into two JavaScript arguments. Longitude is
			// passed before latitude.
			webView.loadUrl(String.format(Locale.ENGLISH, "javascript:setMapCenter(%.8f, %.8f, %d)", mapCenter.longitude, mapCenter.latitude, zoom));
		}
		catch (Exception e) {
			Dialogs.showMessage(e.getMessage());
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	void setupWebView() {
		try {
			// Readiness is cleared before reloading, so map commands are dropped, and only the
			// center is kept, until the new page has finished.
			mapReady = false;
			bridge = new JsBridge();
			String html = buildHtml();
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			webView.addJavascriptInterface(bridge, "android");
			webView.loadDataWithBaseURL("file:///android_asset/osm", html, "text/html", "utf-8", null);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				@SuppressLint("JavascriptInterface")
				public void onPageFinished(WebView webView, String url) {
					mapReady = true;
					centerMap(mapCenter, 15);
					onTilesReady();
				}
			});
		}
		catch (Exception e) {
			Dialogs.showMessage(e.getMessage());
		}
	}

	protected void showAddress(GeoPoint point, int zoom, String address) {
		try {
			if (!isMapReady())
				return;
			if (point.isInvalid())
				return;
			// Экранирование для вставки в строку JavaScript
			String safeAddress = address == null ? null : address.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
			String script = String.format(Locale.ENGLISH, "javascript:setAddress( %.8f, %.8f, %d, \"%s\" )", point.longitude, point.latitude, zoom, safeAddress);
			webView.loadUrl(script);
		}
		catch (Exception e) {
			Dialogs.showMessage(e.getLocalizedMessage());
		}
	}

	protected void showDriverPos(GeoPoint point) {
		if (point == null)
			return;
		try {
			if (!isMapReady())
				return;

			String s = String.format(Locale.ENGLISH, "javascript:setDriverPos( %.8f, %.8f )", point.longitude, point.latitude);
			webView.loadUrl(s);
		}
		catch (Exception e) {
			Dialogs.showMessage(e.getLocalizedMessage());
		}
	}

	protected void fitBounds(GeoPoint pmin, GeoPoint pmax) {
		try {
			if (!isMapReady())
				return;
			String s = String.format(Locale.ENGLISH, "javascript:fitto( %.8f, %.8f, %.8f, %.8f)", pmin.longitude, pmin.latitude, pmax.longitude, pmax.latitude);
			webView.loadUrl(s);
		}
		catch (Exception e) {
			Dialogs.showMessage(e.getLocalizedMessage());
		}
	}

	/**
	 * Для обратного вызова из JavaScript
	 */
	class JsBridge {
		@JavascriptInterface
		public void OnTileLoadProcess(boolean isProcessing) {
			setOverlayVisible(isProcessing);
		}
	}

	/**
	 * Проверка готовности Web-View с картой
	 * @return Готов ли
	 */
	protected boolean isMapReady() {
		return this.webView != null && this.mapReady;
	}

}
