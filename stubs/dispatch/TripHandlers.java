// Stand-in for the taximeter: the tariff zones of an order in status 3 (cmd 67), loaded from
// stubs/data/zones.txt. The fare the client sends (66), its trip data (82) and the final cost
// (16) are kept as the requests it got.
package dispatch;

final class TripHandlers {
  private TripHandlers() {}

  /** zones.txt: [name] with the tariff's prices and free part; polygon = lon lat, lon lat, ... */
  static void load(DispatchState s, DataLoader.Section sec) {
    StringBuilder x = new StringBuilder("<TariffZone Name=\"").append(sec.name())
        .append("\" MinimumMinutes=\"").append(sec.get("free_minutes", "0"))
        .append("\" MinimumKilometers=\"").append(sec.get("free_km", "0"))
        .append("\" MinuteCost=\"").append(sec.get("minute_cost", "0"))
        .append("\" KilometerCost=\"").append(sec.get("km_cost", "0"))
        .append("\" TaximeterType=\"").append(sec.get("type", "0"))
        .append("\" SpeedLimitKmH=\"").append(sec.get("speed_limit", "0"))
        .append("\" DowntimeDelaySeconds=\"").append(sec.get("downtime_delay", "0"))
        .append("\" RoundEnabled=\"").append(sec.get("round", "false"))
        .append("\" CarriageRoundStep=\"").append(sec.get("round_step", "0"))
        .append("\" CarriageRoundTreshold=\"").append(sec.get("round_threshold", "0")).append("\"><Zone>");
    for (String p : sec.get("polygon", "").split(",")) {
      String[] lonLat = p.trim().split("\\s+");
      if (lonLat.length == 2)
        x.append("<Node lat=\"").append(lonLat[1]).append("\" lon=\"").append(lonLat[0]).append("\"/>");
    }
    s.tariffZones.add(x.append("</Zone></TariffZone>").toString());
  }

  // cmd 67 (order id in 23) -> TariffZoneResponse: node(0){135 <Tariff><TariffZones>...</TariffZones></Tariff>}.
  static Wire.Body zones(DispatchState s) {
    return new Wire.Body().node(0, 0, 135, "<Tariff><TariffZones>" + String.join("", s.tariffZones) + "</TariffZones></Tariff>");
  }
}
