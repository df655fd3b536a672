/*
 * Runs a background thread that keeps one TCP connection to a dispatch server, sends it binary
 * requests one at a time and passes each decoded reply to the UI thread through a Handler. The
 * public methods build a NodeWriter from a command number and the login flags, usually add
 * attribute 14 with queuePos, and pass it to enqueueRequest, which drops, dedupes or queues it.
 * About every 100 ms, run handles a pending reset, reconnects through ServerFailover, posts a
 * status poll once the ping interval has passed, and then either sends the next queued request or
 * reads incoming data and checks the 30 second timeout. Only one request is in flight at a time:
 * currentRequest is set when it is sent and cleared in handleResponse, and replies are matched to
 * it by request id.
 */
package app.messages;

import app.core.AppLog;
import app.core.City;
import app.core.DriverSettings;
import app.core.DriverState;
import app.core.OrderEvent;
import app.core.ParcelData;
import app.core.RouteData;
import app.core.Tariff;
import app.core.TaxiApplication;
import app.net.OrderFilter;
import app.xml.XmlWriter;
import app.util.AddressFormat;
import app.util.Endpoint;
import geo.GeoPoint;
import net.renvatec.PacketBuffer;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.util.Pair;
import java.io.IOException;
import java.util.List;
import java.util.ArrayList;
import java.util.Vector;

public class TcpClient implements Runnable, ServerFailover.ServerListener {
	/**
	 * Time of the last status enqueue or successful connect, read by sendPingIfDue; setting it to
	 * 0 makes the next loop pass post a status poll.
	 */
	private static long lastSentTime;

	/**
	 * Requests waiting to be sent, oldest first; it is filled from the caller's thread and drained
	 * by the network thread, and holds at most one request per type except for commands 13, 15, 81
	 * and 84.
	 */
	private Vector<NodeWriter> requestQueue = new Vector<NodeWriter>();
	/**
	 * The request that was sent and is awaiting its reply; while it is non-null, sendNextRequest
	 * sends nothing more.
	 */
	private NodeWriter currentRequest = null;
	private Vector<NodeVisitor> listeners = new Vector<NodeVisitor>();
	/**
	 * Set to true only by a successful reply of type 2; until then enqueueRequest accepts only
	 * commands 2, 25, 34 and 35.
	 */
	private boolean loggedIn = false;
	/**
	 * Set by error codes 50 and 201; it makes the next loop pass sleep 2000 ms instead of 100 and
	 * is cleared after a pass that has no reset pending.
	 */
	private boolean restartRequested = false;
	private boolean resetPending = false; //нужно закрыть соединение ( из-за проблемы, например)
	/**
	 * True when the server build reported in reply 25 compares at or above 7.0.0.2273; it is
	 * passed to every new NodeWriter and picks narrow or wide strings for XML payloads.
	 */
	private boolean newProtocol = false;

	private boolean stopped = false;

	/**
	 * The next server address, set only in onServer and consumed by reconnectIfNeeded.
	 */
	private String address;
	private Thread thread;
	/**
	 * When currentRequest was sent; checkTimeout measures the 30 second limit from here.
	 */
	private long requestTime = 0;

	// передача событий сети в поток интерфейса
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The what codes are: 1 for a decoded reply or a synthesized error node, 2 for
			// connected, 3 for disconnected, 4 for a message to show, and 5 for a status poll that
			// the network thread asks the UI thread to send.
			switch (msg.what) {
				case 1: // OnPacket
					handleResponse((BaseNode)msg.obj);
					break;
				case 2: // Connected
					for (NodeVisitor listener: listeners) {
						listener.begin();
					}
					break;
				case 3: //onDisconnect
					for (NodeVisitor listener: listeners) {
						listener.end();
					}
					break;
				case 4: //set error message
					TaxiApplication.showMessage((String)msg.obj);
					break;
				// Posted by sendPingIfDue so that sendStatus, and its update of lastSentTime, runs
				// on the UI thread.
				case 5:
					sendStatus(true);
					break;
			}
		}
	};

	/**
	 * Null whenever there is no connection; isConnected checks both that it exists and that it is
	 * connected.
	 */
	private SocketConnection socket;

	/**
	 * The nested finally blocks make sure the driver state is reset, listeners get end() and the
	 * queue is cleared even if closing the socket throws.
	 */
	private void disconnect() {
		try {
			AppLog.info(this, "Do disconnect");

			loggedIn = false;
			newProtocol = false;
			if (socket != null) {
				socket.disconnect();
			}
			socket = null;
		} catch (Exception e) {
			AppLog.errorWithException(this, "Disconnect error.", e);
		} finally {
			try	{
				// Zeroing loginFlags and queuePos means every request built after this carries 0
				// in those values until the next login sets them again.
				DriverState orderState = TaxiApplication.orderState;
				orderState.loginFlags = 0;
				orderState.queuePos = 0;
				orderState.isOnline = false;
				loggedIn = false;
			} finally {
				try {
					Message msg = handler.obtainMessage(3);
					handler.sendMessage(msg);
				} finally {
					// This also drops currentRequest, so a request waiting for its reply is never
					// answered after a disconnect.
					clearRequests();
				}
			}
		}
		AppLog.info(this, "Server disconnected");
	}

	private void requestReconnect() {
		resetPending = true;
	}

	/**
	 * Skips 5 header bytes and reads the request id as an int; the byte at index 9 is logged as
	 * the command. A packet that arrives with no request in flight is dropped. A packet whose id
	 * differs from the request in flight throws, and the catch below disconnects. The node is
	 * decoded on the network thread by the request's own decodeNode and posted as code 1.
	 */
	private void handlePacket(byte[] packet) {
		try {
			PacketBuffer buffer = new PacketBuffer(packet);
			buffer.skip(5);
			int requestId = buffer.readInt();
			NodeWriter request = currentRequest;

			String message = "Receive response command=" + packet[9] + ", requestId=" + requestId
							+ ", currentId =" + ( request == null ? "null" : Integer.toString(request.getId()));
			AppLog.debugBytes(this, message, packet);

			if (request == null) {
				return;
			}
			if (requestId != request.getId()) {
				throw new Exception("Unknown requestId, command=" + packet[9] + ", requestId="+requestId
								+ ", currentId ="+ Integer.toString(request.getId()));
			}
			Message msg = handler.obtainMessage(1, request.decodeNode(buffer));
			handler.sendMessage(msg);
		} catch (Exception e) {
			AppLog.errorWithException(this, "OnPacket", e);
			disconnect();
		}
	}

	/**
	 * The writer renders XML that goes into attribute contentNodeId, as a narrow string on the new
	 * protocol and a wide string otherwise. Returns true once the request reaches enqueueRequest,
	 * even if it is dropped there. Returns false only if building the request throws.
	 */
	private boolean sendRequest(int command, int contentNodeId, RequestWriter writer) {
		try {
			NodeWriter request = createRequest(command, TaxiApplication.orderState.loginFlags);
			XmlWriter xmlWriter = new XmlWriter();
			writer.write(xmlWriter);
			if (newProtocol) {
				request.writeStringAttr(contentNodeId, xmlWriter.getResult());
			} else {
				request.writeWideStringAttr(contentNodeId, xmlWriter.getResult());
			}
			request.writeIntAttr(14, TaxiApplication.orderState.queuePos);

			enqueueRequest(request);
			return true;
		} catch (Exception ex) {
			AppLog.error(this, String.format("Ошибка при посылке XML-команды id=%d: %s", command, ex.getMessage()));
			return false;
		}
	}

	/**
	 * Sends the XML in attribute 40, the slot most XML commands use; getBestAddresses and
	 * sendInvoice pass 112 and 113 instead.
	 */
	private boolean sendXmlRequest(int command, RequestWriter writer) {
		return sendRequest(command, 40, writer);
	}

	private void findServers() {
		addressFinder.setServers(TaxiApplication.serverConnection.getServerList());
	}

	/**
	 * For example, a request sent at time T is given up at the first pass at or after T+30000 ms.
	 * The local copy keeps the request after disconnect clears currentRequest, so an error node
	 * can still be built. Only dirty requests get this error reply; non-dirty ones get theirs in
	 * enqueueRequest when there is no connection.
	 */
	private void checkTimeout() {
		NodeWriter request = currentRequest;
		if (request == null) return;
		if (System.currentTimeMillis() - requestTime < 30000) { //таймаут ожидания
			return;
		}
		AppLog.error(this, "TIMEOUT!!! id = " + request.getId() + ", command="+request.type);
		disconnect();
		requestTime  = System.currentTimeMillis();
		if (request != null && request.dirty) {
			BaseNode msg = request.makeErrorNode("Сервер не отвечает");
			Message message = handler.obtainMessage(1, msg);
			handler.sendMessage(message);
		}
	}

	/**
	 * With a ping interval of 30 seconds, a poll is posted once 30000 ms have passed since
	 * lastSentTime. It posts nothing before login or while loginFlags is 0.
	 */
	private void sendPingIfDue() {
		if (!loggedIn) {
			return;
		}
		if (TaxiApplication.orderState.loginFlags == 0) {
			return;
		}

		if (System.currentTimeMillis() - lastSentTime < TaxiApplication.serverConnection.getPingInterval()*1000) {
			return;
		}
		handler.sendMessage(handler.obtainMessage(5, null));
	}

	/**
	 * Created with this object as its listener; start gives it the server list through
	 * findServers, and it reports chosen addresses back through onServer.
	 */
	private ServerFailover addressFinder = new ServerFailover(this);

	private NodeWriter createRequest(int command, int queueId) {
		return new NodeWriter(command, queueId, newProtocol);
	}

	/**
	 * Before login, only commands 2, 25, 34 and 35 are accepted. Commands 13, 15, 81 and 84 are
	 * always appended, so every status template, acknowledgement, photo chunk and card command
	 * goes out. A dirty request of the same type as the one in flight is dropped, and for 35 this
	 * also zeroes lastSentTime to force a poll. A queued 35 is replaced by the new one. Any other
	 * type that is already queued is dropped. Command 83 serves checkPayment, sendChat and
	 * createPayment alike, so a second 83 of any kind is dropped while one is queued.
	 */
	private void enqueueRequest(NodeWriter request) {
		if (isConnected()) {
			if (!loggedIn && request.type != 2 && request.type != 25 && request.type != 34
							&& request.type != 35) {
				return;
			}

			final int cmd = request.type;
			if (cmd == 13 || cmd == 15 || cmd == 81 || cmd == 84) {
				//посылаем установку статуса, все отчеты и фотографии сразу
				requestQueue.addElement(request);
				return;
			}

			//если такой же запрос уже выполняется, новый не добавляем
			if (currentRequest != null && currentRequest.type == cmd) {
				//future bug: завязка на dirty
				if (request.dirty) {
					if (cmd != 35) {
						return;
					}
					lastSentTime = 0;
					return;
				}
			}

			synchronized(requestQueue) {
				if (request.type == 35) {
					for (NodeWriter req : requestQueue) {
						if (req.type == 35) {
							//заменяем старый запрос на новый
							requestQueue.remove(req);
							break;
						}
					}
				} else {
					//если уже есть такой в очереди - не добавляем
					for (NodeWriter req : requestQueue) {
						if (req.type == request.type) {
							return;
						}
					}
				}
				requestQueue.addElement(request);
			}
		} else {
			// With no connection, a non-dirty request gets an immediate error reply through code
			// 1, while a dirty request is dropped without any notice.
			if (!request.dirty) {
				BaseNode msg = request.makeErrorNode("Отсутствует связь с сервером");
				Message message = handler.obtainMessage(1, msg);
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Runs on the UI thread. An error reply goes to the listeners in order until one of them
	 * matches it. A success reply goes to every listener after this class has handled types 2 and
	 * 25. currentRequest is cleared at the end so the network thread can send the next request. If
	 * anything throws, a reset is requested, and the disconnect that follows clears
	 * currentRequest.
	 */
	private void handleResponse(BaseNode response) {
		try {
			if (response.hasError()) {
				switch (response.code) {
					case 50:
					case 201:
						restartRequested = true;
						requestReconnect();
						break;
					// Error 12 wipes the stored user name, password, driver id and uuid before the
					// reconnect, so automatic login after reply 25 does not happen again.
					case 12:
						TaxiApplication.serverConnection.setUserName("");
						TaxiApplication.serverConnection.setPassword("");
						TaxiApplication.serverConnection.setDriverId(0);
						TaxiApplication.serverConnection.setUuid("");

						requestReconnect();
						break;
				}

				for (NodeVisitor listener : listeners) {
					if (listener.matches(response)) {
						break;
					}
				}
			} else {
				switch (response.type) {
					case 2:
						loggedIn = true;
						break;
					// Reply 25 answers sendLoginInfo. After storing the server build, it chooses
					// the protocol and, if no update is required and credentials are stored, sends
					// the login through orderManager. This is how a fresh connection gets logged
					// in.
					case 25: {
						NameNode node = (NameNode)response;
						TaxiApplication.orderState.tariffName = node.name;
						TaxiApplication.orderState.serverBuild = node.url;
						newProtocol = (AddressFormat.compareVersions(TaxiApplication.orderState.serverBuild, "7.0.0.2273") >= 0);
						if (!TaxiApplication.isUpdateRequired(TaxiApplication.orderState.tariffName) && TaxiApplication.serverConnection.isLoggedIn()) {
							TaxiApplication.orderManager.sendLogin(TaxiApplication.serverConnection.getUserName(), TaxiApplication.serverConnection.getPassword(), TaxiApplication.serverConnection.getUuid());
						}
						break;
					}
				}
				for (NodeVisitor listener : listeners) {
					listener.visit(response);
				}
			}
			currentRequest = null;
		} catch (Exception e) {
			AppLog.errorWithException(this, "OnResponse", e);
			requestReconnect();
		}
	}

	/**
	 * readAvailable returning null means nothing arrived; any exception here drops the connection.
	 */
	private void receiveData() {
		try {
			if (!isConnected()) {
				return;
			}
			byte[] data = socket.readAvailable();
			if (data != null) {
				handlePacket(data);
			}
		} catch (Exception e) {
			AppLog.errorWithException(this, "Receive unexpected error.", e);
			disconnect();
		}
	}

	/**
	 * When there is no connection, this is done in two passes. The first pass finds address null,
	 * calls connectNext and returns. A later pass connects to the address that onServer stored.
	 * Each stored address is used once, because address is cleared before connectNext asks for the
	 * next one. On success it queues command 25, which is allowed before login.
	 */
	private void reconnectIfNeeded() {
		if (isConnected())	{
			return;
		}

		AppLog.info(this, "Do Reconnect");

		String taxi = TaxiApplication.serverConnection.getServerId();
		if (taxi == null || taxi.trim().isEmpty()) {
			AppLog.debug(this, "Не задан идентификатор такси.");
			return;
		}

		if (TaxiApplication.orderState.offlineMode) {
			return;
		}

		// Clearing address before connectNext means a failed connect moves on to another address
		// instead of retrying the same one.
		String old = address;
		address = null;
		addressFinder.connectNext();
		if (old == null) {
			AppLog.info(this, "Next address is null");
			return;
		}

		if (!connectTo(old)) {
			return;
		}

		sendLoginInfo();
	}

	/**
	 * Returns false when nothing was sent, so run then reads data and checks the timeout. It
	 * returns true after a successful send, and also when there is no connection, which skips
	 * reading that pass. requestTime is stamped only after socket.send succeeds.
	 */
	private boolean sendNextRequest() {
		try {
			if (isConnected()) {
				if (currentRequest != null) {
					return false;
				}
				NodeWriter request;
				synchronized(requestQueue) {
					if (requestQueue.isEmpty()) {
						return false;
					}
					request = requestQueue.firstElement();
					requestQueue.removeElementAt(0);
				}
				byte[] buffer = request.toBytes();
				AppLog.debugBytes(this, "Send request command=" + request.type + ", requestId=" + request.getId(), buffer);
				currentRequest = request;
				if (!socket.send(buffer)) {
					return false;
				}
				requestTime = System.currentTimeMillis();
				return true;
			}
			return true;
		} catch (Exception e) {
			AppLog.errorWithException(this, "Send request unexpected error.", e);
			requestReconnect();
			return false;
		}
	}

	/**
	 * Command 95 carries the order id in 23 and the payment method in 151.
	 */
	public void changeOrderState(int orderId, int paymentMethod) {
		DriverState ordState = TaxiApplication.orderState;
		NodeWriter request = createRequest(95, ordState.loginFlags);
		request.writeIntAttr(14, ordState.queuePos); //трубка
		request.writeIntAttr(23, orderId);
		request.writeIntAttr(151, paymentMethod);
		enqueueRequest(request);
	}

	//Отправляет статус водителя и различную информацию
	public void sendStatus(boolean force) {
		DriverState orderState = TaxiApplication.orderState;
		RouteData rd = orderState.selectedGroup;
		int routeId = rd != null ? rd.routeId : 0;
		OrderFilter filter = orderState.orderFilter;

		NodeWriter request = createRequest(9, orderState.loginFlags);
		request.dirty = true;
		request.writeIntAttr(14, orderState.queuePos);
		request.writeIntAttr(12, orderState.driverStatus);
		request.writeIntAttr(13, orderState.orderPhase);
		request.writeIntAttr(52, filter.ordinal());
		if (routeId > 0) {
			request.writeIntAttr(28, routeId);
		}
		request.writeIntArrayAttr(55, orderState.getOrderIds());

		GeoPoint point = TaxiApplication.locationTracker.getLocation();
		request.writeStringAttr(41, point.formatCoords());
		request.writeDoubleAttr(131, point.speed.floatValue());
		request.writeDoubleAttr(130, point.accuracy.floatValue());

		// последнее сброшенное заказ
		request.writeIntAttr(126, orderState.lastRemovedMessageId);
		request.writeIntAttr(124, orderState.initialMessageId); // последний принятый заказ из базы
		if (TaxiApplication.modeIndex > 0) {
			request.writeIntAttr(23, TaxiApplication.modeIndex);
		} else if (orderState.lastOrder != null) {
			request.writeIntAttr(23, orderState.lastOrder.id); // последний MacroIndex
		}

		request.writeIntAttr(161, orderState.maxPrelimOrderId);
		enqueueRequest(request);
		lastSentTime = System.currentTimeMillis();
	}

	public void sendNote(String notes) {
		NodeWriter request = createRequest(80, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeStringAttr(22, notes);
		enqueueRequest(request);
	}

	/**
	 * Reuses command 4 with id as its operation code, a zero time, no services and no balance use.
	 */
	public void requestOrder(int id) {
		sendWorkEnd(id, 0, null, false);
	}

	// Запрос на выдачу данных по всем заказам водителя
	public void takeCredit() {
		NodeWriter request = createRequest(49, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		enqueueRequest(request);
	}

	//put into (queue) order Command
	public void sendWorkEnd(int command, long soonTime, int[] services, boolean useBalance) {
		NodeWriter request = createRequest(4, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos); //трубка
		//операция изменения состояния заказа или запрос
		request.writeIntAttr(3, command);
		request.writeLongAttr(150, soonTime);
		request.writeBoolAttr(160, useBalance);
		if (services != null && services.length > 0) {
			request.writeIntArrayAttr(157, services);
		}
		enqueueRequest(request);
	}

	public void cancelOrder(int orderId, int command) {
		NodeWriter request = createRequest(89, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(23, orderId);
		request.writeIntAttr(140, command); //WORK_STATUS
		enqueueRequest(request);
	}

	// установить соединение (open socket) с сервером.
	boolean connectTo(String addr) {
		try {
			AppLog.info(this, "Connecting to " + addr);
			socket = new SocketConnection();
			Endpoint endpoint = Endpoint.parse(addr, 4747);

			socket.connect(endpoint.host, endpoint.port);
			lastSentTime = System.currentTimeMillis();
			Message msg = handler.obtainMessage(2);
			handler.sendMessage(msg);

			return true;
		} catch (Exception e) {
			disconnect();
			AppLog.errorWithException(this, "TcpClient Connect error.", e);
			return false;
		}
	}

	//Команда на синхронизацию всех списков и массивов
	public void loadHistory() {
		NodeWriter request = createRequest(48, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos); //трубка
		enqueueRequest(request);
	}

	//запрос улиц
	public boolean getBestAddresses(final int cityId, final String partOfAddress, final String phone) {
		return sendRequest(73, 112, new RequestWriter() {
			@Override
			public void write(XmlWriter writer) throws IOException {
				writer.startTag("GetBestAddresses");
				writer.writeIntAttribute("CityId", cityId);
				writer.writeAttribute("PartOfAddress", partOfAddress);
				writer.writeAttribute("Phone", phone);
				writer.endTag();
				writer.finish();
			}
		});
	}

	/**
	 * For example, with 30 messages stored, 124 is 0 and the server sends everything; with 120
	 * stored, it is the max or initial message id, depending on loadHistory.
	 */
	public void requestChatHistory(boolean loadHistory) {//запрос на загрузку всех заказов
		NodeWriter request = createRequest(78, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos); //трубка
		int messageId = loadHistory ? TaxiApplication.orderState.getMaxMessageId() : TaxiApplication.orderState.initialMessageId;
		// при менее чем 50 заказах запрашиваем с начала
		request.writeIntAttr(124, TaxiApplication.orderState.messagesById.size() < 50 ? 0 : messageId);
		enqueueRequest(request);
	}

	//команда запрос платежей и штрафов
	public void requestOlderMessages() {
		NodeWriter request = createRequest(79, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(124, TaxiApplication.orderState.getMinMessageId());
		enqueueRequest(request);
	}

	//Запрос уведомлений состояния и статуса водителя: для ShiftState
	public void createOrder() {
		NodeWriter request = createRequest(72, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		enqueueRequest(request);
	}

	public void requestCorpInfoSection(String phone) {
		NodeWriter request = createRequest(86, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeStringAttr(2, phone);
		enqueueRequest(request);
	}

	//Запрос номеров банковских карт водителя
	public void requestCreditInfo() {
		NodeWriter request = createRequest(50, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos); //трубка
		enqueueRequest(request);
	}

	//запрос на останов обмена данными с водителем
	public void requestWorkParams() {
		NodeWriter request = createRequest(106, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos); //трубка
		enqueueRequest(request);
	}

	public void sendPickup(int orderId) {
		NodeWriter request = createRequest(74, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(23, orderId);
		enqueueRequest(request);
	}

	public void requestIncome(long time) {
		NodeWriter request = createRequest(96, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeLongAttr(50, time);
		enqueueRequest(request);
	}

	public void requestDriverByPhone(String phone) {
		NodeWriter request = createRequest(46, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeStringAttr(4, phone);
		enqueueRequest(request);
	}

	/**
	 * Dirty, so a second call while one is in flight is dropped, and with no connection it is
	 * dropped without an error reply.
	 */
	public void requestDriversAtSubareas() {
		NodeWriter request = createRequest(62, TaxiApplication.orderState.loginFlags);
		request.dirty = true;
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		enqueueRequest(request);
	}

	// The screens from another version (README, "Request types"): referrals, timetables, the wanted
	// address and the foreman's statistics.

	/** Invites a client (cmd 59) or a driver (cmd 60): 2 name, 4 phone; reply empty. */
	public void addClient(String name, String phone) {
		sendInvite(59, name, phone);
	}

	public void addDriver(String name, String phone) {
		sendInvite(60, name, phone);
	}

	/**
	 * Shared by commands 59 and 60: name in 2 and phone in 4.
	 */
	private void sendInvite(int command, String name, String phone) {
		NodeWriter request = createRequest(command, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeStringAttr(2, name);
		request.writeStringAttr(4, phone);
		enqueueRequest(request);
	}

	/** The driver's own timetable (cmd 52, reply BalanceItemsResponse = its rows). */
	public void requestTimeTable() {
		NodeWriter request = createRequest(52, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		enqueueRequest(request);
	}

	/** Saves the timetable (cmd 53): 65 = the rows' counts in the order of reply 52; reply empty. */
	public void saveTimeTable(ArrayList<ParcelData> timeTable) {
		int[] counts = new int[timeTable.size()];
		for (int i = 0; i < counts.length; i++)
			counts[i] = timeTable.get(i).count;
		NodeWriter request = createRequest(53, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntArrayAttr(65, counts);
		enqueueRequest(request);
	}

	/** Referral statistics (58), the drivers' timetable (57), the foreman's statistics (44): "title|value" lines like 62. */
	public void requestRelationStatistics() {
		requestInfoLines(58);
	}

	public void requestTimetable() {
		requestInfoLines(57);
	}

	public void requestForemanStatistics() {
		requestInfoLines(44);
	}

	/**
	 * Dirty, so the server is not asked again while the same command is in flight, and nothing is
	 * reported when offline.
	 */
	private void requestInfoLines(int command) {
		NodeWriter request = createRequest(command, TaxiApplication.orderState.loginFlags);
		request.dirty = true;
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		enqueueRequest(request);
	}

	/** Sets ("streetId;house;name") or clears ("") the address the driver wants to go to (cmd 54, 22); reply 2 = the address now set. */
	public void sendWantedAddress(String address) {
		NodeWriter request = createRequest(54, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeStringAttr(22, address);
		enqueueRequest(request);
	}

	public void requestDriverState(boolean force) { sendStatus(force); }

	public void requestDriversLocations() {
		NodeWriter request = createRequest(90, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos); //трубка
		enqueueRequest(request);
	}

	public void requestLeaderboard() {
		NodeWriter request = createRequest(45, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos); //трубка
		enqueueRequest(request);
	}

	public void finishOrder(int orderId) {
		NodeWriter request = createRequest(33, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(23, orderId);
		enqueueRequest(request);
	}

	public void requestPayUrl(int orderId, int paymentMethod) {
		NodeWriter request = createRequest(94, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		//трубка
		request.writeIntAttr(23, orderId);
		request.writeIntAttr(151, paymentMethod);
		enqueueRequest(request);
	}

	public void refreshState() {
		NodeWriter request = createRequest(93, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		enqueueRequest(request);
	}

	/**
	 * Command 5 is dirty, so a repeat while one is in flight is dropped, and with no connection it
	 * fails without an error reply.
	 */
	public void requestPing() {
		NodeWriter request = createRequest(5, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);

		request.dirty = true;
		enqueueRequest(request);
	}

	public void requestRoute() {
		NodeWriter request = createRequest(42, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		enqueueRequest(request);
	}

	public void showOrder(City order) {
		NodeWriter request = createRequest(67, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(23, order.id);
		enqueueRequest(request);
	}

	//запрос тарифа
	public void requestTariffs() {
		// Command 12 has no queuePos attribute, unlike most requests here.
		NodeWriter request = createRequest(12, TaxiApplication.orderState.loginFlags);
		request.dirty = true; // перепослать как только есть связь
		enqueueRequest(request);
	}

	//login/password
	public void sendLogin(String username, String password, String credo) {
		NodeWriter request = createRequest(2, TaxiApplication.orderState.loginFlags);
		if (TextUtils.isEmpty(credo)) {
			request.writeStringAttr(2, username);
			request.writeStringAttr(5, password);
		} else {
			request.writeStringAttr(145, credo);
		}

		request.writeStringAttr(29, TaxiApplication.versionName);
		request.writeIntAttr(69, 1);
		request.writeStringAttr(77, Build.MODEL);
		request.writeBoolAttr(26, !TaxiApplication.isInstalledFromStore());
		enqueueRequest(request);
	}

	/**
	 * The only place that sets address; reconnectIfNeeded reads it on a later pass.
	 */
	@Override
	public void onServer(String addr) {
		address = addr;
	}

	/**
	 * Attributes 25 and 26 are sent as 0 and 100.
	 */
	public void requestMessages() {
		NodeWriter request = createRequest(14, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(25, 0);
		request.writeIntAttr(26, 100);
		enqueueRequest(request);
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * Command 15 is dirty, but it is one of the always-appended types, so every acknowledgement is
	 * queued while connected.
	 */
	public void acknowledgeMessage(int reportId) {
		NodeWriter request = createRequest(15, TaxiApplication.orderState.loginFlags);
		request.dirty = true;
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(27, reportId);
		enqueueRequest(request);
	}

	public void sendServices(int orderId, int[] serviceIds) {
		NodeWriter request = createRequest(98, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(23, orderId);
		if (serviceIds != null && serviceIds.length > 0) {
			request.writeIntArrayAttr(157, serviceIds);
		}

		enqueueRequest(request);
	}

	/**
	 * -1 and null leave out attributes 34 and 22 in sendOrderStatus.
	 */
	public void setOrderStatus(int position, int bid) {
		sendOrderStatus(position, bid, -1, null);
	}

	/**
	 * The inner finally clears currentRequest even if emptying the queue throws.
	 */
	public void clearRequests() {
		try {
			try {
				synchronized(requestQueue) {
					requestQueue.removeAllElements();
				}
			} finally {
				currentRequest = null;
			}
		} catch (Exception e) {
			AppLog.errorWithException(this, "Clear requests error.", e);
		}
	}

	//GPS status
	public void sendOrderStatus(int statusId, int orderId, int extraServices, String point) {
		NodeWriter request = createRequest(16, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(23, statusId);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos); //трубка
		request.writeIntAttr(3, orderId);
		if (extraServices > 0) {
			request.writeIntAttr(34, extraServices);
		}
		if (!TextUtils.isEmpty(point)) {
			request.writeStringAttr(22, point); // вбитые руками
		}
		boolean asap = TaxiApplication.locationTracker.getLocation().speed.floatValue() > 1.3888888888888888;
		request.writeBoolAttr(108, asap);
		enqueueRequest(request);
	}

	/**
	 * Both conditions are needed: socket is null after a disconnect, and it may exist without
	 * being connected.
	 */
	public boolean isConnected() {
		return socket != null && socket.isConnected();
	}

	public void sendCode(int code) {
		NodeWriter request = createRequest(87, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos); //трубка
		request.writeIntAttr(58, code);
		enqueueRequest(request);
	}

	public void setRefuseReason(City order, String cardNumber, boolean force) {
		NodeWriter request = createRequest(103, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(23, order.id);
		request.writeStringAttr(44, cardNumber);
		request.writeIntAttr(40, force ? 1 : 0);
		enqueueRequest(request);
	}

	/**
	 * Command 25 is allowed before login; its reply is handled in handleResponse, which then sends
	 * the login.
	 */
	public void sendLoginInfo() {
		NodeWriter request = createRequest(25, TaxiApplication.orderState.loginFlags);
		request.writeStringAttr(5, TaxiApplication.serverConnection.getServerId());
		request.writeStringAttr(29, TaxiApplication.versionName);
		request.writeStringAttr(2, Build.MODEL); //MODEL - название устройства
		request.writeIntAttr(69, 1);
		enqueueRequest(request);
	}

	public void close() {
		disconnect();
	}

	public void sendDeliveryStatus(int status) {
		NodeWriter request = createRequest(77, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(23, status);
		enqueueRequest(request);
	}

	public void requestHistory() {
		NodeWriter request = createRequest(17, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		enqueueRequest(request);
	}

	/**
	 * The edited order writes its own XML into content attribute 113.
	 */
	public boolean sendInvoice() {
		return sendRequest(75, 113, new RequestWriter() {
			@Override
			public void write(XmlWriter writer) throws IOException {
				TaxiApplication.orderState.editedOrder.writeXml(writer);
			}
		});
	}

	public void sendSettings(final DriverSettings settings) {
		sendXmlRequest(91, new RequestWriter() {
			@Override
			public void write(XmlWriter writer) throws IOException {
				settings.writeXml(writer);
				writer.finish();
			}
		});
	}

	/** остановка - запуск net/tcp */
	public void restart() {
		stop();
		start();
	}

	// отсылка маршрута
	public void sendTaxometerData(String title, String text, int optionLimit) {
		NodeWriter request = createRequest(82, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeStringAttr(22, text);
		request.writeStringAttr(20, title);
		request.writeIntAttr(65, optionLimit);
		enqueueRequest(request);
	}

	public void requestCostClarify(int orderId, String title, String text) {
		NodeWriter request = createRequest(40, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(23, orderId);
		request.writeStringAttr(20, title);
		request.writeStringAttr(22, text);
		enqueueRequest(request);
	}

	/**
	 * Gives ServerFailover the server list before the thread starts, so reconnectIfNeeded has
	 * addresses to try.
	 */
	public void start() {
		try {
			if (thread != null) return;
			stopped = false;

			findServers();
			thread = new Thread(this);
			thread.start();

		} catch (Exception e) {
			AppLog.errorWithException(this, "TcpClient Start error.", e);
		}
	}
	private interface RequestWriter {
		public void write(XmlWriter writer) throws IOException;
	}

	public void sendTemplateMessage(OrderEvent event) {
		NodeWriter request = createRequest(13, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(27, event.orderId);
		request.writeStringAttr(20, event.title);
		request.writeStringAttr(22, event.text);
		enqueueRequest(request);
	}

	/**
	 * Waits up to 3000 ms for the loop to notice stopped, and forcibly stops the thread if it is
	 * still alive. When called from the network thread itself, it only drops the reference and
	 * lets the loop end. loggedIn is cleared whatever happens.
	 */
	public void stop() {
		try {
			stopped = true;
			if (thread != null) {
				if (thread != Thread.currentThread()) {
					thread.join(3000);
					if (thread.isAlive()) {
						thread.stop();
					}
				}
				thread = null;
			}
			AppLog.debug(this, "thread stopped");
		}
		catch (Exception e) {
			AppLog.errorWithException(this, "TcpClient Stop error.", e);
		} finally {
			loggedIn = false;
		}
	}

	/**
	 * Command 81 is always appended, so all chunks go out in order. The data is Base64 encoded
	 * with NO_WRAP, so the text has no line breaks. Whether the request was built is not reported.
	 */
	public void sendChunk(final int reportId, final int photoNum, final int photoSize, final int offset, final byte[] data) {
		sendRequest(81, 40, new RequestWriter() {
			@Override
			public void write(XmlWriter writer) throws IOException {
				writer.startTag("Photo");
				writer.writeIntAttribute("ReportId", reportId);
				writer.writeIntAttribute("PhotoNum", photoNum);
				writer.writeIntAttribute("PhotoSize", photoSize);
				writer.writeIntAttribute("Offset", offset);
				writer.writeText(Base64.encodeToString(data, Base64.NO_WRAP));
				writer.endTag();
				writer.finish();
			}
		});
	}

	/**
	 * A listener that is already registered is not added twice, so it is not notified twice.
	 */
	public void addListener(NodeVisitor listener) {
		if (listeners.contains(listener)) {
			return;
		}
		listeners.addElement(listener);
	}

	public void setInterval(int orderId, int minutes) {
		NodeWriter request = createRequest(68, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(23, orderId);
		request.writeIntAttr(24, minutes);
		enqueueRequest(request);
	}

	public void removeListener(NodeVisitor listener) {
		listeners.removeElement(listener);
	}

	public void sendBalance(int cash) {
		NodeWriter request = createRequest(41, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(71, cash);
		enqueueRequest(request);
	}

	/**
	 * For example, error 50 sets restartRequested and resetPending. The next pass disconnects and
	 * continues, with restartRequested still set. The pass after that sleeps 2000 ms, clears the
	 * flag and reconnects. The status line is logged on every 100th pass, about every 10 seconds
	 * at the normal delay.
	 */
	@Override
	public void run() {
		final int passDelay = 100;
		long count = 0;
		AppLog.debug(this, "thread started");
		while (!stopped) {
			try {
				Thread.sleep(restartRequested ? 2000 : passDelay);
				count += 1;
				if (count % 100 == 0 || restartRequested) {
					AppLog.info(this, "Tcp thread runing");
				}
				if (resetPending) {
					resetPending = false;
					disconnect();
					continue;
				}

				restartRequested = false;

				reconnectIfNeeded();
				sendPingIfDue();

				// Reading and the timeout check run only on passes that send nothing, which
				// includes every pass while a reply is awaited.
				if (!sendNextRequest()) {
					receiveData();
					checkTimeout();
				}
			} catch (Exception ex) {
				String s = "Исключение в сетевом потоке run(): " + ex.getMessage() + " . Stack: " + ex.getStackTrace();
				AppLog.error(TcpClient.this, s);
				disconnect();
			}
		}
		// Runs once the loop ends, so a stopped client always leaves disconnected.
		disconnect();
	}

	/**
	 * Attribute 128 takes the order's bidAmount and 34 the option.
	 */
	public void sendTaxi(City order, int option) {
		NodeWriter request = createRequest(66, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(23, order.id);
		request.writeIntAttr(128, order.bidAmount);
		request.writeIntAttr(34, option);
		enqueueRequest(request);
	}

	//отправка фильтера
	public void selectSubregion(int mode) {
		NodeWriter request = createRequest(6, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(6, mode);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos); //трубка
		enqueueRequest(request);
	}

	/**
	 * Command 83 with 40 set to 2; sendChat uses 1 and createPayment 3, and all three share one
	 * queue slot.
	 */
	public void checkPayment(String desc) {
		NodeWriter request = createRequest(83, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(40, 2);
		request.writeStringAttr(23, desc);
		enqueueRequest(request);
	}

	public void sendTimes(int[] times) {
		NodeWriter request = createRequest(43, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntArrayAttr(62, times);
		enqueueRequest(request);
	}

	public void sendChat(int messageId, String text) {
		NodeWriter request = createRequest(83, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(40, 1);
		request.writeIntAttr(34, messageId);
		if (!TextUtils.isEmpty(text)) {
			request.writeStringAttr(22, text); //возможен ответ на сообщение
		}
		enqueueRequest(request);
	}

	/**
	 * Command 1 is dirty, so it is neither repeated while in flight nor reported when offline.
	 */
	public void requestSession() {
		NodeWriter request = createRequest(1, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);

		request.dirty = true;
		enqueueRequest(request);
	}

	public void applyStatusChange(int status, boolean accepted) {
		NodeWriter request = createRequest(71, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos); //трубка
		request.writeIntAttr(23, status);
		request.writeBoolAttr(109, accepted);
		enqueueRequest(request);
	}

	//send current status as Yes / No response
	public void addStopover(int orderId, int stopIndex, boolean addStop, GeoPoint point, int tripCost) {
		NodeWriter request = createRequest(88, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(23, orderId);
		request.writeIntAttr(140, stopIndex);
		request.writeBoolAttr(21, addStop);

		request.writeStringAttr(41, point.formatCoords());
		if (tripCost >= 0) {
			request.writeIntAttr(34, tripCost);
		}
		enqueueRequest(request);
	}

	public void requestBalance() {
		NodeWriter request = createRequest(3, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos); //трубка
		enqueueRequest(request);
	}

	/**
	 * The AddServices element is written whenever services is non-null, so an empty array gives an
	 * empty element. Unlimit is written only when a tariff is given.
	 */
	public boolean startWork(final long plan, final int[] services, final boolean extend, final Tariff unlimit) {
		return sendXmlRequest(107, new RequestWriter() {
			@Override
			public void write(XmlWriter writer) throws IOException {
				writer.startTag("StartWork");
				writer.writeLongAttribute("PlannedEndTime", plan);
				writer.writeIntAttribute("ProlongateStatus", extend ? 1 : 0);
				if (services != null) {
					writer.startTag("AddServices");
					for (int srvId : services) {
						writer.startTag("S");
						writer.writeIntAttribute("Id", srvId);
						writer.endTag();
					}
					writer.endTag();
				}
				if (unlimit != null) {
					writer.startTag("Unlimit");
					unlimit.writeXml(writer);
					writer.endTag();
				}

				writer.endTag();
				writer.finish();
			}
		});
	}

	public void buyUnlimit(int protocolVersion) {
		NodeWriter request = createRequest(85, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(65, protocolVersion);
		enqueueRequest(request);
	}

	//put into queue new incoming order
	public void sendBid(City order, int command, boolean cyrillicAddress) {
		NodeWriter request = createRequest(11, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(23, order.id);
		request.writeIntAttr(24, command);
		enqueueRequest(request);
	}

	public void sendCancelReason(int reason) {
		NodeWriter request = createRequest(36, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(23, reason);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		enqueueRequest(request);
	}

	//запрос на запись комментария в базу данных
	public void requestTransfer(String phone, int amount) {
		NodeWriter request = createRequest(47, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos); //трубка
		request.writeStringAttr(4, phone);
		request.writeIntAttr(40, amount);
		enqueueRequest(request);
	}

	// Client-side state the screens set; the next cmd 9 poll carries what the server needs.
	private boolean busy, orderScreenActive, refreshing, locked;

	public void setBusy(boolean busy) { this.busy = busy; }

	public void setOrderScreenActive(boolean active) { orderScreenActive = active; }

	public void setRefreshing(boolean refreshing) { this.refreshing = refreshing; }

	public void setLocked(boolean locked) { this.locked = locked; }

	/** Asks for the driver's status (cmd 9) after a shift start by cmd 4, as the screens do after cmd 107. */
	public void setWorkActive(boolean force) { sendStatus(force); }

	public void setLoading(boolean loading) { TaxiApplication.setLoading(loading); }

	public void refreshState(boolean force) { sendStatus(force); }

	/**
	 * True while there is no connection but a server id is set, the same id that reconnectIfNeeded
	 * requires.
	 */
	public boolean isConnecting() { return !isConnected() && !TextUtils.isEmpty(TaxiApplication.serverConnection.getServerId()); }

	public void changeShiftState(int state) { sendWorkEnd(state, 0, null, false); }

	public void sendSos() { sendNote("SOS"); }

	/** Continues the trip after the stopover with that index. */
	public void setOrderPhase(int orderId, int stopIndex) { sendOrderStatus(orderId, 3, stopIndex, null); }

	public void sendChatMessage(String text) { sendChat(0, text); }

	/** After login: settings (1), regions (5), templates (12), streets (55) and the order state (9). */
	public void applyLoginSettings() {
		requestSession();
		requestPing();
		requestTariffs();
		requestStreets();
	}

	/** The streets of the driver's city; reply 55 stores them in AddressDatabase (SelectStreet). */
	public void requestStreets() {
		NodeWriter request = createRequest(55, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.dirty = true;
		enqueueRequest(request);
	}

	public void refreshViews() { sendStatus(true); }

	/** The driver's settings go to the server (cmd 91); applySettings reloads them (reply 1). */
	public void saveSettings(DriverSettings settings) { sendSettings(settings); }

	public void applySettings() { requestSession(); }

	public void refreshMenu() { requestLeaderboard(); }

	public void createPayment(int amount, String email) {
		NodeWriter request = createRequest(83, TaxiApplication.orderState.loginFlags);
		request.writeIntAttr(14, TaxiApplication.orderState.queuePos);
		request.writeIntAttr(40, 3);
		request.writeIntAttr(34, amount);
		request.writeStringAttr(22, email);
		enqueueRequest(request);
	}

	/**
	 * A bound-card command of CardBindingActivity (1 bind a card, 2 binding done, 3 pay with a
	 * card, 4 list, 5 delete, 6 cancel binding): cmd 84 with <CardBinding Command="n" name="value"/>
	 * in attribute 40; the server answers with reply 84.
	 */
	/** The bound-card screen's names (AppUtils.Commands): its command, and the order state (cmd 9) that tells how its payment stands. */
	public void sendCommand(int command, List<Pair<String, String>> parameters) { sendCardCommand(command, parameters); }

	public void requestPaymentStatus(boolean force) { refreshState(force); }

	/**
	 * Each pair becomes an attribute of the CardBinding tag. With null parameters, only Command is
	 * written. Command 84 is always appended, so repeated card commands are all queued.
	 */
	public void sendCardCommand(final int command, final List<Pair<String, String>> parameters) {
		sendXmlRequest(84, new RequestWriter() {
			@Override
			public void write(XmlWriter writer) throws IOException {
				writer.startTag("CardBinding");
				writer.writeIntAttribute("Command", command);
				if (parameters != null)
					for (Pair<String, String> parameter : parameters)
						writer.writeAttribute(parameter.first, parameter.second);
				writer.finish();
			}
		});
	}
}
