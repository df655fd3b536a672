// Stand-in for the dispatch server's chat with the dispatcher (cmd 78, 79, 83 and the chat part of
// the cmd 9 reply) and the dispatcher messages list (cmd 14). Each driver has a chat log, loaded
// from stubs/data/chat.txt and grown by cmd 83; the dispatcher messages come from accounts.txt.
package dispatch;

import dispatch.DispatchState.Account;
import dispatch.DispatchState.ChatLine;
import dispatch.DispatchState.Notice;
import java.util.ArrayList;
import java.util.List;

final class ChatHandlers {
  private ChatHandlers() {}

  /** chat.txt: [login] with message = id | time (epoch ms) | sender | text; sender "driver" = the driver's own. */
  static void load(DispatchState s, DataLoader.Section sec) {
    Account a = s.accounts.get(sec.name());
    if (a == null) throw new IllegalArgumentException("chat.txt: no account " + sec.name());
    for (String m : sec.all("message")) {
      String[] f = m.split("\\|", 4);
      if (f.length < 4) throw new IllegalArgumentException("chat.txt: expected id | time | sender | text: " + m);
      boolean mine = f[2].trim().equals("driver");
      a.chat.add(new ChatLine(Integer.parseInt(f[0].trim()), Long.parseLong(f[1].trim()),
          mine ? a.name : f[2].trim(), f[3].trim(), mine));
    }
    a.chat.sort((x, y) -> Integer.compare(x.id(), y.id()));
  }

  /** The newest chat id of the driver's log (cmd 9 attr 124), 0 if the log is empty. */
  static int newest(Account a) {
    return a.chat.isEmpty() ? 0 : a.chat.get(a.chat.size() - 1).id();
  }

  /**
   * Unread dispatcher lines (cmd 9 attr 149). The request's attr 124 is the newest id the client
   * has shown; it becomes the driver's read mark (sent back at login as lastChatMessageId).
   */
  static int unread(Account a, Wire.Request r) {
    a.lastChatId = Math.max(a.lastChatId, r.root.integer(124, 0));
    int n = 0;
    for (ChatLine c : a.chat) if (c.id() > a.lastChatId && !c.mine()) n++;
    return n;
  }

  // cmd 78 (attr 124: 0 = the newest page, else the lines after that id) -> StringFieldResponse(127).
  static Wire.Body history(DispatchState s, Account a, Wire.Request r) {
    int after = r.root.integer(124, 0);
    List<ChatLine> out = new ArrayList<>();
    for (ChatLine c : a.chat) if (c.id() > after) out.add(c);
    if (after == 0 && out.size() > s.chatPage) out = out.subList(out.size() - s.chatPage, out.size());
    return xml(out);
  }

  // cmd 79 (attr 124 = the oldest id the client holds) -> the page of lines just before it.
  static Wire.Body older(DispatchState s, Account a, Wire.Request r) {
    int before = r.root.integer(124, 0);
    List<ChatLine> out = new ArrayList<>();
    for (ChatLine c : a.chat) if (c.id() < before) out.add(c);
    if (out.size() > s.chatPage) out = out.subList(out.size() - s.chatPage, out.size());
    return xml(out);
  }

  // cmd 83 with attr 40 = 1 (34 = message answered, 22 = text): a chat line from the driver. Empty reply.
  static Wire.Body send(Account a, Wire.Request r) {
    if (r.root.integer(40, 0) == 1 && r.root.has(22))
      a.chat.add(new ChatLine(newest(a) + 1, System.currentTimeMillis(), a.name, r.root.str(22), true));
    return null;
  }

  // cmd 14 (25 first, 26 count) -> ListNode: node(0){17 message count}+N x node(6){1 id; 20 title;
  // 21 alert; 10 time text; 22 text; 77 event type; 23 status}, oldest first.
  static Wire.Body messages(Account a, Wire.Request r) {
    int from = Math.min(Math.max(r.root.integer(25, 0), 0), a.messages.size());
    int to = Math.min(from + Math.max(r.root.integer(26, a.messages.size()), 0), a.messages.size());
    Wire.Body b = new Wire.Body().node(0, to - from, 17, a.messages.size());
    for (Notice n : a.messages.subList(from, to))
      b.node(6, 0, 1, n.orderId, 20, n.title, 21, n.alert, 10, n.details, 22, n.text, 77, n.eventType, 23, n.status);
    return b;
  }

  /** node(0){127 <ChatMessages><ChatMessage Id Sender Text Time Mine/>...</ChatMessages>}. */
  private static Wire.Body xml(List<ChatLine> lines) {
    StringBuilder x = new StringBuilder("<ChatMessages>");
    for (ChatLine c : lines)
      x.append("<ChatMessage Id=\"").append(c.id()).append("\" Sender=\"").append(esc(c.sender()))
          .append("\" Text=\"").append(esc(c.text())).append("\" Time=\"").append(c.time())
          .append("\" Mine=\"").append(c.mine()).append("\"/>");
    return new Wire.Body().node(0, 0, 127, x.append("</ChatMessages>").toString());
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        .replace("\n", "&#10;");
  }
}
