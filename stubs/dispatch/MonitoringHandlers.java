// Stand-in for the dispatch server's driver map (cmd 90): the positions of the other drivers,
// loaded from stubs/data/monitoring.txt; a test moves a driver by changing its position.
package dispatch;

import dispatch.DispatchState.MapDriver;

final class MonitoringHandlers {
  private MonitoringHandlers() {}

  /** monitoring.txt: [number] with pos = lon lat and color = ARGB int. */
  static void load(DispatchState s, DataLoader.Section sec) {
    s.mapDrivers.add(new MapDriver(sec.name(), sec.get("pos", ""), sec.getInt("color", 0xFF000000)));
  }

  // cmd 90 -> StringFieldResponse(135): node(0){135 <Drivers><l pos="lon lat" number color/>...</Drivers>}.
  static Wire.Body positions(DispatchState s) {
    StringBuilder x = new StringBuilder("<Drivers>");
    for (MapDriver d : s.mapDrivers)
      x.append("<l pos=\"").append(d.pos).append("\" number=\"").append(d.number)
          .append("\" color=\"").append(d.color).append("\"/>");
    return new Wire.Body().node(0, 0, 135, x.append("</Drivers>").toString());
  }
}
