// Stand-in for the dispatch server's handling of the driver's own settings: the custom settings
// the app saves (cmd 91, sent back in reply 1 as driver_custom_settings) and the work regions the
// driver chooses (cmd 42 asks for them, cmd 43 sets them; none = all regions).
package dispatch;

import dispatch.DispatchState.Account;
import java.util.Arrays;

final class SettingsHandlers {
  private SettingsHandlers() {}

  // cmd 91: attr 40 = <DriverCustomSettings SberOnlinePhone="..."/>; reply: empty body.
  static Wire.Body saveDriverSettings(Account a, Wire.Request r) throws Handlers.Failure {
    String xml = r.root.str(40);
    if (xml == null || !xml.contains("<DriverCustomSettings"))
      throw new Handlers.Failure(Handlers.ERR_FAILED, "Неверные настройки водителя");
    a.driverSettings = xml;
    return null;
  }

  // cmd 42 -> IntArrayResponse: node(0){62 ids of the driver's work regions}.
  static Wire.Body areas(Account a) {
    return new Wire.Body().node(0, 0, 62, a.areas);
  }

  // cmd 43 (attr 62 = region ids, empty = all): regions the server doesn't know are left out.
  static Wire.Body setAreas(DispatchState state, Account a, Wire.Request r) {
    a.areas = Arrays.stream(r.root.ints(62)).filter(id -> state.region(id) != null).toArray();
    return null;
  }
}
