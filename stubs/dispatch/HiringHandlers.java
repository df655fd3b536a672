// Stand-in for the dispatch server's photo reports: the report demand carried by reply 9
// (attr 132, PhotoReport.parse) and the photo chunks of cmd 81, reassembled per photo.
package dispatch;

import dispatch.DispatchState.Account;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;

public final class HiringHandlers {
  private HiringHandlers() {}

  /** A photo report (photo_reports.txt); state 1 = waiting for photos, 2 = all photos received. */
  public static final class Report {
    final int id;
    final String login, name, desc, comment;
    final List<String[]> photos = new ArrayList<>();
    /** The bytes received so far per photo number; the declared size per photo number. */
    final Map<Integer, ByteArrayOutputStream> received = new LinkedHashMap<>();
    final Map<Integer, Integer> sizes = new LinkedHashMap<>();
    public boolean asked;
    public int state = 1;
    Report(int id, String login, String name, String desc, String comment) {
      this.id = id; this.login = login; this.name = name; this.desc = desc; this.comment = comment;
    }
    /** The photo's bytes as received (null: none yet). */
    public byte[] photo(int num) { ByteArrayOutputStream b = received.get(num); return b == null ? null : b.toByteArray(); }
  }

  /** A new driver's hiring request (hiring.txt) by uuid: status, template and the photos received by id. */
  public static final class HiringRequest {
    public int status;
    public String message;
    public final List<String[]> template = new ArrayList<>();
    public final Map<String, byte[]> photos = new LinkedHashMap<>();
  }

  static void load(DispatchState s, Path dir) throws IOException {
    for (DataLoader.Section sec : DataLoader.read(dir.resolve("hiring.txt"))) {
      HiringRequest h = new HiringRequest();
      h.status = sec.getInt("status", 2);
      h.message = sec.get("message", "");
      for (String p : sec.all("photo")) h.template.add(p.split("\\s*\\|\\s*", 2));
      s.hiringRequests.put(sec.name(), h);
    }
    for (DataLoader.Section sec : DataLoader.read(dir.resolve("photo_reports.txt"))) {
      Report r = new Report(Integer.parseInt(sec.name()), sec.get("login", ""), sec.get("name", ""),
          sec.get("desc", ""), sec.get("comment", ""));
      r.asked = sec.getInt("asked", 0) != 0;
      for (String p : sec.all("photo")) r.photos.add(p.split("\\s*\\|\\s*", 2));
      s.photoReports.put(r.id, r);
    }
  }

  /** The report demand of reply 9's attr 132 (null: the driver is asked for none). */
  static String reportXml(DispatchState s, Account a) {
    for (Report r : s.photoReports.values()) {
      if (!r.asked || !r.login.equals(a.login)) continue;
      StringBuilder x = new StringBuilder("<DriverPhotoReport Id=\"" + r.id + "\" Name=\"" + esc(r.name) + "\" Desc=\""
          + esc(r.desc) + "\" Comment=\"" + esc(r.comment) + "\" ReportState=\"" + r.state + "\"><Photos>");
      for (String[] p : r.photos) x.append("<Photo Name=\"").append(esc(p[0])).append("\" Desc=\"").append(esc(p.length > 1 ? p[1] : "")).append("\"/>");
      return x.append("</Photos></DriverPhotoReport>").toString();
    }
    return null;
  }

  // cmd 81 (attr 40: <Photo ReportId PhotoNum PhotoSize Offset>base64</Photo>) -> StringFieldResponse(40):
  // the chunk's ReportId, PhotoNum and Offset. A chunk must start where the photo's bytes end.
  static Wire.Body chunk(DispatchState s, Account a, Wire.Request r) throws Handlers.Failure {
    Element e;
    try {
      e = Handlers.parseXml(r.root.str(40));
    } catch (Exception ex) {
      throw new Handlers.Failure(Handlers.ERR_FAILED, "Неверный фрагмент фото");
    }
    int id = Integer.parseInt(e.getAttribute("ReportId")), num = Integer.parseInt(e.getAttribute("PhotoNum"));
    int size = Integer.parseInt(e.getAttribute("PhotoSize")), offset = Integer.parseInt(e.getAttribute("Offset"));
    Report rep = s.photoReports.get(id);
    if (rep == null || !rep.asked || !rep.login.equals(a.login) || num < 0 || num >= rep.photos.size())
      throw new Handlers.Failure(Handlers.ERR_NOT_FOUND, "Отчет не найден");
    if (offset == 0) rep.received.put(num, new ByteArrayOutputStream());
    ByteArrayOutputStream got = rep.received.get(num);
    byte[] data = Base64.getDecoder().decode(e.getTextContent().trim());
    if (got == null || got.size() != offset || offset + data.length > size)
      throw new Handlers.Failure(Handlers.ERR_FAILED, "Фрагмент фото не по порядку");
    got.write(data, 0, data.length);
    rep.sizes.put(num, size);
    boolean complete = true;
    for (int i = 0; i < rep.photos.size(); i++) {
      ByteArrayOutputStream b = rep.received.get(i);
      complete &= b != null && b.size() == rep.sizes.get(i);
    }
    if (complete) rep.state = 2;
    return new Wire.Body().node(0, 0, 40, "<Photo ReportId=\"" + id + "\" PhotoNum=\"" + num + "\" Offset=\"" + offset + "\"/>");
  }

  private static String esc(String v) {
    return v.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
  }
}
