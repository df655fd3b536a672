/*
 * Holds one taxi order as public fields that other code fills, and derives status checks, route
 * texts, price labels and map points from them. The route lives in points: index 0 is the pickup,
 * index 1 the first destination, and indexes up to 4 feed the extra-stop text. Stopover start and
 * end times on the points drive the waiting checks. Price visibility, extra-stop visibility,
 * submit validity and the currency symbol all read the shared TaxiApplication.orderState together
 * with serviceType.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.download.DrawableCache;
import com.braladex.taxi.R;
import app.util.AddressFormat;
import geo.GeoPoint;

import java.util.Iterator;

public class City
{
  public String comment;
  public String clientPhone;
  public int reservPrice;
  public int completeTime;
  public int waitMinutes;
  public boolean isActive;
  public boolean isCancelled;
  public boolean isSelected;
  public String orderNumber;
  public int transferCount;
  public int id;
  public int cityId;
  public String reqTime;
  public boolean cashless;
  public int serviceType;
  public String title;
  public String extID;
  /**
   * Boxed, so it must be non-null before getEarliestTime, getLatestTime or OrderTimeComparator
   * unbox it.
   */
  public Long createTime;
  public long pickupTime;
  public long arrivalTime;
  public long terminalUpdateTime;
  public int intermediateStops;
  public int additionalStops;
  public boolean isRoundTrip;
  /**
   * -1 marks an order with no price: getTotalPrice returns it unchanged and isPriceVisible hides
   * it, while 0 makes the labels show the tariff text instead of a sum.
   */
  public int priceIn = -1;
  public int extTime = 0;
  public int extPrice = 0;
  public String unitRequestId = "";
  public int showTotal = 0;
  public String tariffCode = "";
  public String colorHex = "";
  public int discount = 0;
  public Long updateOrderTime = 0L;
  public RouteList points = new RouteList();
  /**
   * Starts at -1, which none of the status checks match.
   */
  public int status = -1;
  public int extPartner = -1;
  public boolean isSyncServer = false;
  public int abRequestId = -1;
  public int useBonus = -1;
  public int isUpdated = -1;
  public boolean isMine;
  public int revision;
  public String announcement;
  public int sortIndex;
  public int group;
  public String tag;
  public int weight;
  public int level;
  public String rawColor;
  public boolean shared;
  public boolean tariffHidden;
  public String paymentIconUrl;
  public int bidAmount;
  public int minCode;
  public int maxCode;
  public long endTime;
  public boolean paid;
  public int rating;
  public int sortKey;
  public int stage;
  public int stageIndex;
  public boolean urgent;
  public String extra;
  public int score;
  public int rideClass;
  public int extraFee;
  public int clientFlag;
  public int tariffId;
  public int waitClientCost;
  public boolean stopoversEnabled;
  public boolean addStopEnabled;
  public String addressPrefix;
  public int commission;
  public boolean hasTime;
  public int mainMark;
  public int flagCount;
  public String iconName;

  /** The order the trip meter runs for: the client is in the car (status 3). */
  public boolean isFree()
  {
    return status == 3;
  }

  /** On place (2) or driving (3, 24, 25). */
  public boolean isInProgress()
  {
    return status == 2 || status == 3 || status == 24 || status == 25;
  }

  /** Completed (4, 26) or cancelled. */
  public boolean isFinished()
  {
    return status == 4 || status == 26 || isCancelled;
  }

  public boolean isCarOnSite()
  {
    return status == 2;
  }

  public long getRealStartTime()
  {
    return arrivalTime;
  }

  public boolean hasExtra()
  {
    return !TextUtils.isEmpty(getExtraPriceLabel());
  }
  
  public boolean isValidForSubmit()
  {
    // Rejects an order whose formatted title and comment together come out empty.
    if (TextUtils.isEmpty(getFormattedTitle())) {
      return false;
    }
    // When showComment is 1, only service types 1 to 5 and 26 can be submitted.
    if ((TaxiApplication.orderState.showComment == 1) && (this.serviceType != 1) && (this.serviceType != 2) && (this.serviceType != 3) && (this.serviceType != 4) && (this.serviceType != 5) && (this.serviceType != 26)) {
      return false;
    }
    return true;
  }
  
  public boolean isPriceVisible()
  {
    if (this.priceIn < 0) {
      return false;
    }
    // showCost narrows the service types: 1 allows 1-5 and 26, 2 allows 2-5 and 26, 3 allows 3-5
    // and 26, and any other value shows all of them. Example: showCost 2 with serviceType 1 hides
    // the price.
    if (TaxiApplication.orderState.showCost == 1) {
      return (this.serviceType == 1) || (this.serviceType == 2) || (this.serviceType == 3) || (this.serviceType == 4) || (this.serviceType == 5) || (this.serviceType == 26);
    }
    if (TaxiApplication.orderState.showCost == 2) {
      return (this.serviceType == 2) || (this.serviceType == 3) || (this.serviceType == 4) || (this.serviceType == 5) || (this.serviceType == 26);
    }
    if ((TaxiApplication.orderState.showCost == 3) && (this.serviceType != 3) && (this.serviceType != 4) && (this.serviceType != 5) && (this.serviceType != 26)) {
      return false;
    }
    return true;
  }
  
  public boolean hasExtraStops()
  {
    // A route holding only the pickup point has no stops to show.
    if (this.points.size() <= 1) {
      return false;
    }
    // showToAddress 1 allows types 1-5 and 26, 2 allows 2-5 and 26, and any other value allows all
    // of them.
    if (TaxiApplication.orderState.showToAddress == 1) {
      return (this.serviceType == 1) || (this.serviceType == 2) || (this.serviceType == 3) || (this.serviceType == 4) || (this.serviceType == 5) || (this.serviceType == 26);
    }
    if (TaxiApplication.orderState.showToAddress == 2) {
      return (this.serviceType == 2) || (this.serviceType == 3) || (this.serviceType == 4) || (this.serviceType == 5) || (this.serviceType == 26);
    }
    return true;
  }
  
  public boolean hasPendingStop()
  {
    return findActiveStopIndex() >= 0;
  }
  
  public boolean needsWaiting()
  {
    // Only states 0 and 1 can need waiting. For type 3 with no stopover in progress, state 0
    // always needs it, and state 1 needs it only once some point has a stopover end time.
    if ((this.status != 0) && (this.status != 1)) {
      return false;
    }
    if ((this.serviceType == 3) && (!hasPendingStop()))
    {
      if (this.status == 1) {
        return hasWaitingPay();
      }
      return true;
    }
    return false;
  }
  
  public boolean isActiveWaiting()
  {
    return ((this.status == 0) || (this.status == 1)) && (this.serviceType == 3) && (hasPendingStop());
  }
  
  public String getDestinationText()
  {
    return getPointText(1);
  }
  
  public boolean hasWaitingPay()
  {
    return getWaitingTime() > 0L;
  }
  
  long getWaitingTime()
  {
    // Scans from the end and returns the end time of the last point whose stopover ended, so the
    // result is a timestamp, not a duration; 0 means no stopover has ended.
    for (int i = this.points.size() - 1; i >= 0; i--) {
      if (this.points.get(i).stopoverEndTime > 0L) {
        return this.points.get(i).stopoverEndTime;
      }
    }
    return 0L;
  }
  
  public String getRouteSummary()
  {
    String text = "С " + getStartPointText();
    String extraPoints = getExtraPointsText();
    // The destination block is added only when extra stops may be shown and points 1 to 4 give
    // some text.
    if ((hasExtraStops()) && (extraPoints != null) && (extraPoints != "")) {
      return text + "\r\n\r\nдо " + extraPoints;
    }
    return text;
  }
  
  public String getRouteSummaryWithPrice()
  {
    String text = "С " + getStartPointText();
    String extraPoints = getExtraPointsText();
    if ((hasExtraStops()) && (extraPoints != null) && (extraPoints != "")) {
      text = text + "\r\n\r\nдо " + extraPoints;
    }
    if (isPriceVisible()) {
      return text + "\r\n\r\nцена " + getPriceLabel();
    }
    return text;
  }
  
  public String getStartPointText()
  {
    return getPointText(0);
  }
  
  public int getTotalExtraStops()
  {
    return this.intermediateStops + this.additionalStops;
  }
  
  public String getStopsSummary()
  {
    String str = getBonusLabel();
    int i = getTotalExtraStops();
    if (i > 0) {
      // Example: discount 0 with one intermediate and one additional stop gives "+2" and the
      // currency symbol, and the result is then wrapped in parentheses.
      str = str + (str.length() > 0 ? "," : "") + "+" + i + TaxiApplication.orderState.currencySymbol;
    }
    if (str.length() > 0) {
      return "(" + str + ")";
    }
    return str;
  }
  
  public String getPointText(int index)
  {
    // An out-of-range index gives an empty string instead of an exception.
    if (this.points.size() > index) {
      return this.points.get(index).addressName;
    }
    return "";
  }
  
  public int countFilledPoints()
  {
    int i = 0;
    Iterator<RouteList.RoutePoint> iterator = this.points.iterator();
    while (iterator.hasNext()) {
      if (!TextUtils.isEmpty(iterator.next().addressName)) {
        i += 1;
      }
    }
    return i;
  }
  
  public String getBonusLabel()
  {
    if (this.discount > 0) {
      return "+" + this.discount + "$";
    }
    return "";
  }
  
  public String getFormattedTitle()
  {
    return AddressFormat.format(this.title, this.comment, "\n\n");
  }
  
  public GeoPoint getPoint(int index)
  {
    // An out-of-range index gives a fresh default GeoPoint.
    if (this.points.size() <= index) {
      return new GeoPoint();
    }
    return this.points.get(index).position;
  }
  
  public String getIncludedKmLabel()
  {
    if (this.priceIn <= 0) {
      return "По тарифу";
    }
    return Integer.toString(this.priceIn) + " " + TaxiApplication.orderState.currencySymbol;
  }
  
  public String getExtraPriceLabel()
  {
    if (this.extPrice <= 0) {
      return "Без доплаты";
    }
    return "+" + Integer.toString(this.extPrice) + " " + TaxiApplication.orderState.currencySymbol;
  }
  
  public GeoPoint getStartPoint()
  {
    return getPoint(0);
  }
  
  public String getLastPointText()
  {
    int i = countFilledPoints();
    // Needs at least two filled addresses. The count, not the list size, picks the index, so with
    // addresses filled at 0, 1 and 2 this returns point 2.
    if (i < 2) {
      return "";
    }
    return getPointText(i - 1);
  }
  
  public GeoPoint getLastPoint()
  {
    int i = countFilledPoints();
    if (i < 2) {
      return new GeoPoint();
    }
    return getPoint(i - 1);
  }
  
  public long getEarliestTime()
  {
    return Math.max(this.pickupTime, this.createTime.longValue());
  }
  
  public long getLatestTime()
  {
    return Math.max(this.pickupTime, this.createTime.longValue());
  }
  
  public String getRequestTime()
  {
    try
    {
      String str = this.reqTime;
      if (str != null) {
        return str;
      }
    }
    catch (Exception e)
    {
      AppLog.error(this, "Error format order reqTime. " + e.getMessage());
    }
    return "";
  }
  
  // Index of the last started stopover that has not ended yet, or -1
  public int findActiveStopIndex()
  {
    // Skips back past points whose stopover never started, and the first started point decides the
    // result. Example: start/end pairs (5,9), (12,0), (0,0) give 1, while (5,9), (12,20) give -1.
    int i = this.points.size() - 1;
    while (i >= 0)
    {
      if (this.points.get(i).stopoverStartTime == 0L)
      {
        i--;
        continue;
      }
      if (this.points.get(i).stopoverEndTime == 0L) {
        return i;
      }
      break;
    }
    return -1;
  }
  
  public Drawable getTariffDrawable(Context context)
  {
    // getIdentifier returns 0 when no drawable named tariff_ plus tariffCode exists, and the
    // default tariff icon is used then.
    int i = context.getResources().getIdentifier("tariff_" + this.tariffCode, "drawable", context.getPackageName());
    if (i == 0) {
      i = R.drawable.defaultTariff;
    }
    return DrawableCache.getTintedDrawable(i, Color.parseColor(this.colorHex));
  }
  
  public String getExtraPointsText()
  {
    String text = "";
    int i = 1;
    // Joins only points 1 to 4, putting "; " between non-empty addresses. Example: point 1 "A",
    // point 2 empty and point 3 "B" give "A; B".
    while (i <= 4)
    {
      String joined = text;
      if (hasPointText(i)) {
        joined = text + (TextUtils.isEmpty(text) ? "" : "; ") + getPointText(i);
      }
      i += 1;
      text = joined;
    }
    return text;
  }
  
  public GeoPoint getDestinationPoint()
  {
    return getPoint(1);
  }
  
  public int getTotalPrice()
  {
    // A negative priceIn is returned as is, so -1 stays a no-price marker. Otherwise the parts are
    // added, for example 300 + 50 = 350.
    if (this.priceIn < 0) {
      return this.priceIn;
    }
    return this.priceIn + this.extPrice;
  }
  
  public String getPriceLabel()
  {
    // A priceIn of zero or less shows the tariff text. Otherwise it shows the sum from
    // getTotalPrice with the currency symbol.
    if (this.priceIn <= 0) {
      return "По тарифу";
    }
    return Integer.toString(getTotalPrice()) + " " + TaxiApplication.orderState.currencySymbol;
  }
  
  public boolean hasPointText(int index)
  {
    return (this.points.size() > index) && (!TextUtils.isEmpty(this.points.get(index).addressName));
  }
  
  public boolean hasPointCoords(int index)
  {
    // Coordinates count only when the point exists and its position is not invalid.
    return (this.points.size() > index) && (!this.points.get(index).position.isInvalid());
  }
}
