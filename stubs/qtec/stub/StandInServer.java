/*
 * Stand-in for the company's own server, which can't be had here: the .aspx web services under
 * {server}/dgc/version_1/, the order endpoint {server}/app/version_2, and the geocoding server's
 * {maps}/maps/api/geocode/json. A JDK HttpServer on 127.0.0.1 that computes every reply from
 * seed.json beside it (places, drivers, version, call-centre number, fare rule) and from the
 * customers, orders, call logs and mileage it keeps in memory.
 */
package qtec.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	static class Place {
		int id, parent, level;
		String name, full;
		double lat, lng;
	}

	static class Mile {
		int nid;
		long cash, time;
		String memo;
	}

	static class Customer {
		int id;
		String phone;
		boolean signed;
		List<Mile> miles = new ArrayList<Mile>();
	}

	static class Order {
		int id, customerId, state;
		String smemo, dmemo, rider = "";
		double lat, lng;
		long cost, callTime, assignedAt;
	}

	private static final String KOREA = "대한민국 ";
	private final long dispatchMs = Long.getLong("qtec.stub.dispatchMs", 5000);
	private final long tripMs = Long.getLong("qtec.stub.tripMs", 20000);

	private final JSONObject seed;
	private final List<Place> places = new ArrayList<Place>();
	private final List<Place> riders = new ArrayList<Place>();
	private final Map<Integer, Customer> customers = new LinkedHashMap<Integer, Customer>();
	private final Map<String, Customer> byPhone = new HashMap<String, Customer>();
	private final List<Order> orders = new ArrayList<Order>();
	/** Each request's query with its path under "path", oldest first; CallLog keeps its calls here. */
	public final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
	private int nextCustomer = 1000, nextOrder = 5000, nextMile = 1;
	private HttpServer http;

	public StandInServer() throws IOException, JSONException {
		InputStream in = StandInServer.class.getResourceAsStream("seed.json");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (int n; (n = in.read()) >= 0; ) buf.write(n);
		seed = new JSONObject(buf.toString("UTF-8"));
		addPlaces(seed.getJSONArray("places"), 0, 0, "");
		JSONArray r = seed.getJSONArray("riders");
		for (int i = 0; i < r.length(); i++) {
			Place p = new Place();
			p.name = r.getJSONObject(i).getString("id");
			p.lat = r.getJSONObject(i).getDouble("lat");
			p.lng = r.getJSONObject(i).getDouble("lng");
			riders.add(p);
		}
	}

	private void addPlaces(JSONArray arr, int parent, int level, String prefix) throws JSONException {
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			Place p = new Place();
			p.id = o.getInt("id");
			p.parent = parent;
			p.level = level;
			p.name = o.getString("name");
			p.full = prefix + p.name;
			p.lat = o.getDouble("lat");
			p.lng = o.getDouble("lng");
			places.add(p);
			if (o.has("children")) addPlaces(o.getJSONArray("children"), p.id, level + 1, p.full + " ");
		}
	}

	/** Listens on 127.0.0.1 at the given port, 0 for any free one. */
	public StandInServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String body = null;
		int status = 200;
		try {
			synchronized (this) {
				q.put("path", path);
				requests.add(q);
				advance(System.currentTimeMillis());
				if (path.startsWith("/dgc/version_1/") && path.endsWith(".aspx")) {
					JSONArray rows = dgc(path.substring(15, path.length() - 5), q);
					if (rows != null) body = new JSONObject().put("Table", rows).toString();
				} else if (path.equals("/app/version_2") && "ie_OrderInsert2".equals(q.get("proc"))) {
					JSONArray rows = new JSONArray();
					for (Order o : insert(q, q.get("callcount"))) rows.put(new JSONObject().put("Order", String.valueOf(o.id)));
					body = rows.toString();
				} else if (path.equals("/maps/api/geocode/json")) {
					body = geocode(q).toString();
				}
			}
			if (body == null) status = 404;
		} catch (RuntimeException | JSONException e) {
			status = 500;
		}
		byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static JSONObject row(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	private static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	private Customer customer(Map<String, String> q) {
		String id = q.get("customerid");
		return id == null ? null : customers.get(Integer.parseInt(id));
	}

	private static List<Mile> miles(Customer c) {
		return c == null ? new ArrayList<Mile>() : c.miles;
	}

	private JSONArray dgc(String name, Map<String, String> q) throws JSONException {
		JSONArray rows = new JSONArray();
		Customer c = customer(q);
		switch (name) {
		case "GetAppVersion":
			rows.put(row("VERSION", seed.getString("version"), "ACC", seed.getDouble("acc")));
			break;
		case "GetCustomerIDByHP": {
			String phone = q.containsKey("phone") ? q.get("phone") : "";
			c = byPhone.get(phone);
			if (c == null && !phone.isEmpty()) {
				c = new Customer();
				c.id = nextCustomer++;
				c.phone = phone;
				customers.put(c.id, c);
				byPhone.put(phone, c);
			}
			rows.put(row("EXCUSTOMERID", c == null ? 0 : c.id, "CHP", seed.getString("callCenter")));
			break;
		}
		case "TermSignCheck":
			rows.put(row("STATE", c != null && c.signed ? "1" : "0"));
			break;
		case "TermSign":
			if (c != null) c.signed = true;
			rows.put(row("STATE", c != null ? "1" : "0"));
			break;
		case "GetLocateLev0":
		case "GetLocateLev1":
		case "GetLocateLev2": {
			int level = name.charAt(name.length() - 1) - '0';
			int parent = level == 0 ? 0 : Integer.parseInt(q.get("parentid"));
			for (Place p : places) {
				if (p.level == level && p.parent == parent)
					rows.put(row("LOCATEID", p.id, "NAME", p.name, "XPOS", xpos(p.lng), "YPOS", ypos(p.lat)));
			}
			break;
		}
		case "FindArroundRider": {
			double lat = lat(Integer.parseInt(q.get("ypos"))), lng = lng(Integer.parseInt(q.get("xpos")));
			for (Place r : riders) {
				if (km(lat, lng, r.lat, r.lng) <= seed.getDouble("riderRadiusKm"))
					rows.put(row("riderid", r.name, "xpos", xpos(r.lng), "ypos", ypos(r.lat)));
			}
			break;
		}
		case "FindCostTable": {
			Place s = place(q.get("saddr")), d = place(q.get("daddr"));
			if (s != null && d != null) rows.put(row("Cost", String.valueOf(fare(s.lat, s.lng, d))));
			break;
		}
		case "OrderInsert":
			for (Order o : insert(q, q.get("count"))) rows.put(row("OrderID", o.id));
			break;
		case "OrderList":
			for (Order o : orders) {
				if (c != null && o.customerId == c.id)
					rows.put(row("SMemo", o.smemo, "DMemo", o.dmemo, "Cost", String.valueOf(o.cost), "State",
							String.valueOf(o.state), "OrderID", String.valueOf(o.id), "CallTime", time(o.callTime)));
			}
			break;
		case "GetOrderStateAll":
			for (Order o : orders) {
				if (c != null && o.customerId == c.id)
					rows.put(row("orderid", o.id, "state", o.state, "smemo", o.smemo, "dmemo", o.dmemo));
			}
			break;
		case "CallLog":
			rows.put(row("RESULT", "1"));
			break;
		case "FindMileCash": {
			long sum = 0;
			List<Mile> miles = miles(c);
			for (Mile m : miles) sum += m.cash;
			rows.put(row("TotalMile", String.valueOf(sum), "TotalCount", String.valueOf(miles.size())));
			break;
		}
		case "ie_FindMileListNID": {
			int page = Integer.parseInt(q.get("page"));
			List<Mile> miles = miles(c);
			for (int i = (page - 1) * 10; i >= 0 && i < Math.min(page * 10, miles.size()); i++) {
				Mile m = miles.get(miles.size() - 1 - i);
				rows.put(row("Cash", String.valueOf(m.cash), "Indate", time(m.time), "Memo", m.memo, "NID", String.valueOf(m.nid)));
			}
			break;
		}
		case "ie_FindMileListDel": {
			Mile found = null;
			for (Mile m : miles(c)) {
				if (String.valueOf(m.nid).equals(q.get("nid"))) found = m;
			}
			if (found != null) c.miles.remove(found);
			rows.put(row("RETURN", found != null ? "1@삭제되었습니다." : "0@삭제할 내역이 없습니다."));
			break;
		}
		default:
			return null;
		}
		return rows;
	}

	/** One waiting order per call asked for; none for an unknown customer. */
	private List<Order> insert(Map<String, String> q, String count) throws JSONException {
		List<Order> added = new ArrayList<Order>();
		Customer c = customer(q);
		if (c == null) return added;
		Place dest = place(q.get("dmemo"));
		for (int i = 0; i < Math.max(1, Integer.parseInt(count)); i++) {
			Order o = new Order();
			o.id = nextOrder++;
			o.customerId = c.id;
			o.state = 2;
			o.smemo = q.get("smemo");
			o.dmemo = q.get("dmemo");
			o.lat = lat(Integer.parseInt(q.get("ypos")));
			o.lng = lng(Integer.parseInt(q.get("xpos")));
			o.cost = dest == null ? 0 : fare(o.lat, o.lng, dest);
			o.callTime = System.currentTimeMillis();
			orders.add(o);
			added.add(o);
		}
		return added;
	}

	/**
	 * A waiting order gets the nearest driver once it has waited dispatchMs, and is done tripMs
	 * later, when the customer's mileage is credited with a share of its fare.
	 */
	private void advance(long now) {
		for (Order o : orders) {
			if (o.state == 2 && now - o.callTime >= dispatchMs && !riders.isEmpty()) {
				Place nearest = riders.get(0);
				for (Place r : riders) {
					if (km(o.lat, o.lng, r.lat, r.lng) < km(o.lat, o.lng, nearest.lat, nearest.lng)) nearest = r;
				}
				o.rider = nearest.name;
				o.state = 4;
				o.assignedAt = o.callTime + dispatchMs;
			}
			if (o.state == 4 && now - o.assignedAt >= tripMs) {
				o.state = 6;
				long cash = Math.round(o.cost * seed.optDouble("mileShare", 0));
				if (cash > 0) {
					Mile m = new Mile();
					m.nid = nextMile++;
					m.cash = cash;
					m.time = o.assignedAt + tripMs;
					m.memo = "적립:" + o.dmemo;
					customers.get(o.customerId).miles.add(m);
				}
			}
		}
	}

	/**
	 * Google's Geocoding API needs a key and answers REQUEST_DENIED without one. This stub never
	 * reads a key parameter, so any request gets an answer.
	 */
	private JSONObject geocode(Map<String, String> q) throws JSONException {
		Place found = null;
		// A request with neither latlng nor address gets ZERO_RESULTS here, where Google answers
		// INVALID_REQUEST. A latlng that fails to parse gives status 500 with an empty body here,
		// because handle turns the exception into 500. Google instead answers 200 with
		// INVALID_REQUEST.
		if (q.containsKey("latlng")) {
			String[] ll = q.get("latlng").split(",");
			double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
			for (Place p : places) {
				// Reverse lookup always gives the single nearest level-2 place, however far away
				// it is. Google can return several results of different kinds, or none when
				// nothing is near.
				if (p.level == 2 && (found == null || km(lat, lng, p.lat, p.lng) < km(lat, lng, found.lat, found.lng))) found = p;
			}
		} else if (q.containsKey("address")) {
			// An address is matched only when it equals a place's full name exactly, after the
			// prefix is dropped and the text is trimmed. Google also matches partial or loosely
			// written addresses.
			found = place(q.get("address"));
		}
		JSONArray results = new JSONArray();
		if (found != null) {
			// Each result here carries only formatted_address and geometry.location. Google's
			// results also include fields such as address_components, place_id and types, which
			// this stub never sends.
			results.put(row("formatted_address", KOREA + found.full, "geometry",
					row("location", row("lat", found.lat, "lng", found.lng))));
		}
		return row("results", results, "status", found != null ? "OK" : "ZERO_RESULTS");
	}

	private Place place(String full) {
		if (full == null) return null;
		if (full.startsWith(KOREA)) full = full.substring(KOREA.length());
		for (Place p : places) {
			if (p.full.equals(full.trim())) return p;
		}
		return null;
	}

	/** Base fare, plus perKm for every started kilometre past freeKm. */
	private long fare(double lat, double lng, Place to) throws JSONException {
		JSONObject f = seed.getJSONObject("fare");
		double km = km(lat, lng, to.lat, to.lng) - f.getDouble("freeKm");
		return f.getLong("base") + f.getLong("perKm") * (long) Math.ceil(Math.max(0, km));
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The app's server units: millionths of a degree east of 125 and north of 33. */
	private static int xpos(double lng) {
		return (int) Math.round((lng - 125) * 1000000);
	}

	private static int ypos(double lat) {
		return (int) Math.round((lat - 33) * 1000000);
	}

	private static double lng(int xpos) {
		return xpos / 1e6 + 125;
	}

	private static double lat(int ypos) {
		return ypos / 1e6 + 33;
	}
}
