// The HTTPS stand-in's hiring methods (HiringActivity): a new driver's request, found by the
// bearer uuid (dispatch.HiringHandlers.HiringRequest, stubs/data/hiring.txt). createHiringRequest
// answers the photo template and moves the request to 3; setHiringRequestPhoto stores a template
// photo and, once all are in, moves it to 4; cancelHiringRequest drops it. A uuid it doesn't know
// is a new driver's: its first status check makes a request in state 2 with the [new] template.
package https;

import dispatch.HiringHandlers.HiringRequest;
import https.JsonServer.Call;
import https.JsonServer.Fault;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class HiringMethods {
  private HiringMethods() {}

  static void register(JsonServer s) {
    // {} -> {status, message}
    s.method("getHiringRequestStatus", c -> {
      HiringRequest h = c.state.hiringRequests.computeIfAbsent(c.token, t -> {
        HiringRequest n = new HiringRequest();
        n.status = 2;
        n.template.addAll(c.state.hiringRequests.get("new").template);
        return n;
      });
      return Map.of("status", h.status, "message", h.status == 5 ? h.message : "");
    });
    // {uuid} -> {hiringRequestTemplate: [{photo: {id, name}}]}
    s.method("createHiringRequest", c -> {
      HiringRequest h = request(c);
      if (!c.token.equals(c.str("uuid"))) throw new Fault(1, "Неверный идентификатор заявки", true);
      if (h.status != 2 && h.status != 3) throw new Fault(1, "Заявка уже подана", false);
      h.status = 3;
      h.photos.clear();
      List<Object> template = new ArrayList<>();
      for (String[] p : h.template) template.add(Map.of("photo", Map.of("id", p[0], "name", p.length > 1 ? p[1] : "")));
      return Map.of("hiringRequestTemplate", template);
    });
    // {photo: {id, data (base64)}} -> {error: ""}
    s.method("setHiringRequestPhoto", c -> {
      HiringRequest h = request(c);
      if (h.status != 3) throw new Fault(1, "Заявка не ожидает фото", true);
      Map<?, ?> photo = c.params.get("photo") instanceof Map<?, ?> m ? m : Map.of();
      String id = String.valueOf(photo.get("id"));
      if (h.template.stream().noneMatch(p -> p[0].equals(id))) return Map.of("error", "Неизвестное фото " + id);
      h.photos.put(id, Base64.getDecoder().decode(String.valueOf(photo.get("data"))));
      if (h.photos.size() == h.template.size()) h.status = 4;
      return Map.of("error", "");
    });
    // {} -> {}
    s.method("cancelHiringRequest", c -> {
      request(c);
      c.state.hiringRequests.remove(c.token);
      return null;
    });
  }

  private static HiringRequest request(Call c) throws Fault {
    HiringRequest h = c.state.hiringRequests.get(c.token);
    if (h == null) throw new Fault(3, "Заявка не найдена", true);
    return h;
  }
}
