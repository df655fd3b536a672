/*
 * Shows a map of driver positions that refreshes on a timer. onResume sets the map up once and
 * starts a 7000 ms loop asking orderManager for driver locations; type 90 replies reach
 * updatePlacemarks through visit, which keeps one PlacemarkOverlay per driver number. The state
 * field blocks placemark updates and map moves until setup finishes, and onPause cancels pending
 * refreshes.
 */
package com.braladex.taxi.activity

import app.core.AppLog
import app.core.CityItem
import app.core.TaxiApplication
import app.messages.BaseNode
import app.messages.StringFieldResponse
import app.xml.XmlUtils
import geo.GeoPoint
import geo.LocationTracker
import app.util.Dialogs
import com.braladex.taxi.R
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.views.overlay.Marker
import org.osmdroid.util.GeoPoint as OsmGeoPoint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import org.w3c.dom.Element
import kotlin.math.abs

class DriverMonitoring : TaxiBaseActivity() {

	private lateinit var mapView: MapView

	private val defaultZoom = 12
	/**
	 * Built longitude first, matching the GeoPoint(longitude, latitude) order used in centerMap.
	 */
	private var defaultPoint = GeoPoint(37.613027, 55.751274)

	private var zoom = defaultZoom
	private var currentPoint = defaultPoint
	/**
	 * Changes only in initMap, going from None through Initing to Inited.
	 */
	private var state = MonitoringState.None

	private val handler = Handler()
	private val placemarks = HashMap<String, PlacemarkOverlay>()

	override fun onCreate(savedInstanceState: Bundle?) {
		setContentView(R.layout.driverMonitoring)
		super.onCreate(savedInstanceState)
		currentPoint = TaxiApplication.locationTracker.getLocation()
		if (currentPoint.isInvalid()) {
			currentPoint = defaultPoint
		}
		mapView = findViewById(R.id.mapView)!!
		mapView.setTileSource(TileSourceFactory.MAPNIK)
	}

	override fun onPause() {
		// Removes the pending refresh, so the request loop stops until the next onResume.
		handler.removeCallbacksAndMessages(null)
		super.onPause()
	}

	override fun onResume() {
		super.onResume()
		// initMap returns at once unless state is None, so setup runs once per instance while the
		// refresh loop restarts on every resume.
		initMap()
		scheduleRefresh()
	}

	fun setZoom(zoom: Double) {
		// For example, a current zoom of 12.05 against a target of 12 differs by 0.05, so the
		// controller is not called.
		if (abs(mapView.getZoomLevelDouble() - zoom) < 0.1) {
			return  //уже правильное
		}
		mapView.getController().setZoom(zoom)
	}

	fun scheduleRefresh() {
		// Periodically requests driver positions and re-schedules itself
		handler.postDelayed({
			TaxiApplication.orderManager.requestDriversLocations()
			scheduleRefresh()
		}, 7000L)
	}

	/**
	 * Reconciles the map with the reply: new numbers get an overlay, known numbers get new data
	 * (which rebuilds their icon), and overlays whose number is missing from this reply are
	 * removed.
	 */
	fun updatePlacemarks(response: BaseNode) {
		try {
			if (state != MonitoringState.Inited) {
				return
			}
			// A reply of another class throws here, and the catch shows it as an error dialog.
			val placemarkData = Placemark.parseList((response as StringFieldResponse).value)
			val actualNumbers = HashSet<String>()
			for (placemark in placemarkData) {
				actualNumbers.add(placemark.number)
				var overlay = placemarks[placemark.number]
				if (overlay == null) {
					overlay = PlacemarkOverlay(mapView, placemark)
					placemarks[placemark.number] = overlay
					mapView.getOverlays().add(overlay)
				} else {
					overlay.placemark = placemark
				}
			}
			//Удаляем лишние
			for (overlay in placemarks.values.toList()) {
				if (!actualNumbers.contains(overlay.placemark.number)) {
					mapView.getOverlays().remove(overlay)
					placemarks.remove(overlay.placemark.number)
				}
			}
			mapView.invalidate()
		} catch (ex: Exception) {
			Dialogs.showError(ex.message)
		}
	}

	/**
	 * Центрировать карту относительно заданной точки
	 * @param xy точка центра; null или некорректная точка игнорируется
	 * @param zoom масштаб карты
	 * @param immediately учитывается, если точка ближе 5000 от текущего центра карты
	 */
	protected fun centerMap(xy: GeoPoint?, zoom: Int, immediately: Boolean) {
		try {
			if (xy == null || xy.isInvalid()) {
				return
			}
			// Stored even before setup, so initMap later centers on this point.
			currentPoint = xy
			if (state != MonitoringState.Inited) {
				return
			}
			val controller = mapView.getController()
			var currentCenter = mapView.getMapCenter()

			val distance = LocationTracker.distance(GeoPoint(currentCenter.longitude, currentCenter.latitude), currentPoint)
			// Under 1 only the zoom changes; under 5000 with immediately set, the map animates
			// there; otherwise it jumps. A target 3000 away with immediately false takes the jump
			// branch.
			if (distance < 1) {
				//Тот же самый центр карты.
				setZoom(zoom.toDouble())
			} else if (distance < 5000 && immediately) {
				// Passing true ends any running animation at its target before the new one starts.
				controller.stopAnimation(true)
				controller.animateTo(OsmGeoPoint(currentPoint.latitude, currentPoint.longitude))
				setZoom(zoom.toDouble())
			} else {
				controller.setCenter(OsmGeoPoint(currentPoint.latitude, currentPoint.longitude))
				setZoom(zoom.toDouble())
			}
		} catch (ex: Exception) {
			Dialogs.showError(ex.message)
		}
	}

	fun initMap() {
		if (state != MonitoringState.None) {
			return
		}
		// If a call below throws, state stays Initing, and later onResume calls skip setup.
		state = MonitoringState.Initing
		try {
			mapView.setTilesScaledToDpi(true)
			val zoomControl = mapView.getZoomController()
			zoomControl.setVisibility(CustomZoomButtonsController.Visibility.NEVER)

			mapView.setMultiTouchControls(true)
			mapView.setZoomRounding(true)

			// Set before centerMap, which returns early unless state is Inited.
			state = MonitoringState.Inited
			centerMap(if (currentPoint.isInvalid()) defaultPoint else currentPoint, defaultZoom, false)
			TaxiApplication.orderManager.requestDriversLocations()
		} catch (ex: Exception) {
			Dialogs.showError(ex.message)
		}
	}

	override fun visit(response: BaseNode) {
		super.visit(response)
		when (response.type) {
			90 -> {
				updatePlacemarks(response)
			}
		}
	}

	class Placemark {
		var point: GeoPoint = GeoPoint()
		var number = ""
		var color: Int = Color.BLACK

		companion object {
			/**
			 * Reads each l element's pos, number and color, defaulting to empty strings and black;
			 * on a parse error it logs and returns the entries read so far.
			 */
			fun parseList(xml: String): ArrayList<Placemark> {
				val result = ArrayList<Placemark>()
				try {
					val doc = XmlUtils.parseRootElement(xml)
					val placemarks = doc.getElementsByTagName("l")
					val count = placemarks.length
					for (i in 0 until count) {
						val data = Placemark()
						val el = placemarks.item(i) as Element
						data.point = GeoPoint.parse(XmlUtils.getStringAttribute(el, "pos", ""))
						data.number = XmlUtils.getStringAttribute(el, "number", "")
						data.color = XmlUtils.getIntAttribute(el, "color", Color.BLACK)
						result.add(data)
					}
				} catch (ex: Exception) {
					AppLog.error(CityItem(), "Ошибка при разборе списка городов")
				}
				return result
			}
		}
	}

	/**
	 * Marker whose icon is a bitmap of the driver number; assigning placemark moves the marker and
	 * redraws its icon.
	 */
	class PlacemarkOverlay(view: MapView?, placemark: Placemark) : Marker(view) {

		var placemark: Placemark = placemark
			set(value) {
				field = value
				buildIcon()
			}

		init {
			buildIcon()
			setInfoWindow(null)
		}

		private fun buildIcon() {
			setAnchor(0.5F, 0.5F)

			val text: String = placemark.number

			position = OsmGeoPoint(placemark.point.latitude, placemark.point.longitude)

			// Framed rectangle
			val backgroundPaint = Paint()
			backgroundPaint.setColor(mTextLabelBackgroundColor)
			// Border rectangle
			val borderPaint = Paint()
			borderPaint.setColor(placemark.color)

			val density = mResources.getDisplayMetrics().density
			val lineWidth = 1 * density
			// text line
			val textPaint = Paint()
			textPaint.setTextSize(density * 12)
			textPaint.setColor(mTextLabelForegroundColor)
			textPaint.setAntiAlias(true)
			textPaint.setTypeface(Typeface.DEFAULT)
			textPaint.setTextAlign(Paint.Align.LEFT)
			val textWidth = textPaint.measureText(text) + 0.5f
			// At density 2 the border is 2 px and the padding 4 px, so a 40 px label gives a width
			// of (40.5 + 4 + 4).toInt() = 48.
			val padding = 2 * lineWidth
			val bitmapWidth = (textWidth + padding + padding).toInt()
			// ascent is negative, so its negation is the height from the top of the text to the
			// baseline.
			val baseline = -textPaint.ascent() + 0.5f
			val bitmapHeight = (textPaint.descent() + baseline + 0.5f + padding + padding).toInt()

			val bitmap: Bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
			val canvas = Canvas(bitmap)
			// Fills the bitmap with the driver color, then the inset rectangle covers everything
			// except a lineWidth-wide frame.
			canvas.drawPaint(borderPaint)
			canvas.drawRect(lineWidth,
				lineWidth,
				bitmapWidth - lineWidth,
				bitmapHeight - lineWidth,
				backgroundPaint)

			canvas.drawText(text,
				lineWidth + lineWidth,
				baseline + lineWidth + lineWidth,
				textPaint)

			setIcon(BitmapDrawable(mResources, bitmap))
		}
	}

	enum class MonitoringState {
		None,
		Initing,
		Inited
	}
}
