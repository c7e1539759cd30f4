/*
 * Stand-in for the photo server and the member registration server, which can't be had here. It
 * listens on loopback at the given port and keeps what it is sent in the given folder:
 *   POST url/photo.asp (multipart D_ID, RFID, IMAGE_PATH) stores the file under its own name, with
 *        NAME.properties holding its D_ID and RFID;
 *   GET  ulike_reg/ulike.asp?D_ID&RFID registers that RFID for the device (members.properties);
 *   GET  url/rfid.asp?D_ID&RFID&service_mode tells whether that RFID is registered for the device,
 *        and which stored photos carry it.
 * Each answers XML: a root holding result (ok or ng) and resultMsg.
 * Run alone: PhotoServer FOLDER PORT.
 */
package com.evrivel.ulike.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class PhotoServer {
	private final File mFolder;
	private final HttpServer mServer;

	public PhotoServer(File folder, int port) throws IOException {
		mFolder = folder;
		mFolder.mkdirs();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/url/photo.asp", this::onPhoto);
		mServer.createContext("/ulike_reg/ulike.asp", this::onRegister);
		mServer.createContext("/url/rfid.asp", this::onReadRfid);
	}

	public static void main(String[] args) throws IOException {
		new PhotoServer(new File(args[0]), Integer.parseInt(args[1])).start();
		System.out.println("photo server on 127.0.0.1:" + args[1] + ", folder " + args[0]);
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void onPhoto(HttpExchange exchange) throws IOException {
		try {
			Map<String, List<FileItem>> parts = new FileUpload(new DiskFileItemFactory()).parseParameterMap(new RequestContext() {
				public String getCharacterEncoding() { return "UTF-8"; }
				public int getContentLength() { return -1; }
				public String getContentType() { return exchange.getRequestHeaders().getFirst("Content-Type"); }
				public InputStream getInputStream() { return exchange.getRequestBody(); }
			});
			FileItem image = parts.containsKey("IMAGE_PATH") ? parts.get("IMAGE_PATH").get(0) : null;
			if (image == null || image.getName() == null) {
				answer(exchange, false, "no IMAGE_PATH");
				return;
			}
			String name = new File(image.getName()).getName();
			Files.write(new File(mFolder, name).toPath(), image.get());
			Properties ids = new Properties();
			for (String key : new String[] {"D_ID", "RFID"}) {
				ids.setProperty(key, parts.containsKey(key) ? parts.get(key).get(0).getString("UTF-8") : "");
			}
			save(ids, new File(mFolder, name + ".properties"));
			answer(exchange, true, name);
		} catch (Exception e) {
			answer(exchange, false, e.toString());
		}
	}

	private void onRegister(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		File file = new File(mFolder, "members.properties");
		Properties members = load(file);
		members.setProperty(query.get("D_ID") + "/" + query.get("RFID"), "registered");
		save(members, file);
		answer(exchange, true, query.get("RFID") + " registered for " + query.get("D_ID"));
	}

	private void onReadRfid(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String rfid = query.get("RFID");
		boolean registered = load(new File(mFolder, "members.properties")).containsKey(query.get("D_ID") + "/" + rfid);
		List<String> photos = new ArrayList<>();
		for (File file : mFolder.listFiles((folder, name) -> name.endsWith(".jpg.properties"))) {
			if (Arrays.asList(load(file).getProperty("RFID", "").split("/")).contains(rfid)) {
				photos.add(file.getName().replace(".properties", ""));
			}
		}
		answer(exchange, registered, "service_mode " + query.get("service_mode") + ", photos: " + String.join("/", photos));
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null) ? new String[0] : raw.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.putIfAbsent(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
				(keyValue.length > 1) ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		}
		return properties;
	}

	private static void save(Properties properties, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
	}

	private static void answer(HttpExchange exchange, boolean ok, String message) throws IOException {
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result>" + (ok ? "ok" : "ng")
			+ "</result><resultMsg>" + message.replace("&", "&amp;").replace("<", "&lt;")
			+ "</resultMsg></response>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
