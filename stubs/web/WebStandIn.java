// Stand-in for the outside web that the app reaches and that can't be had here: the web image
// search (results, related searches, trending page), the store's developer page, and the hosts of
// the images and icons that those pages name. It is an HTTP proxy on loopback that answers every
// request itself, from catalog.txt and apps.txt beside this file, and that ends CONNECT tunnels
// with a self-signed certificate that it makes with keytool when it starts. The JVM that runs the
// app is pointed at it by http(s).proxyHost/Port and javax.net.ssl.trustStore(Password).
package web;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class WebStandIn {

	/** One image of the catalog: title, tags, pixel size, colour, photo or graphics, faces, mature. */
	static class Entry {
		int id, w, h, rgb;
		String title, tags, faces;
		boolean photo, mature;
	}

	private static final String IMAGE_HOST = "http://www.butterfly-photos.example";
	private final List<Entry> catalog = new ArrayList<>();
	private final List<String[]> apps = new ArrayList<>();
	/** How often each query was asked, for the trending page. */
	private final Map<String, Integer> asked = new LinkedHashMap<>();
	private final SSLSocketFactory tls;

	private WebStandIn(File data, SSLSocketFactory tls) throws Exception {
		this.tls = tls;
		for (String line : Files.readAllLines(new File(data, "catalog.txt").toPath())) {
			String[] f = line.split("\t");
			if (f.length < 7 || line.startsWith("#")) continue;
			Entry e = new Entry();
			e.id = catalog.size() + 1;
			e.title = f[0];
			e.tags = f[1];
			String[] size = f[2].split("x");
			e.w = Integer.parseInt(size[0]);
			e.h = Integer.parseInt(size[1]);
			e.rgb = Integer.parseInt(f[3].substring(1), 16);
			e.photo = f[4].equals("photo");
			e.faces = f[5];
			e.mature = f[6].equals("mature");
			catalog.add(e);
		}
		for (String line : Files.readAllLines(new File(data, "apps.txt").toPath())) {
			String[] f = line.split("\t");
			if (f.length == 4 && !line.startsWith("#")) apps.add(f);
		}
	}

	/**
	 * Makes the certificate and the trust store that holds it, then answers on loopback at port in
	 * a background thread.
	 */
	public static void start(File data, int port, File trustStore, String password) throws Exception {
		File dir = trustStore.getAbsoluteFile().getParentFile();
		dir.mkdirs();
		File keyStore = new File(dir, "standin-key.p12");
		File cert = new File(dir, "standin.cer");
		keyStore.delete();
		trustStore.delete();
		keytool("-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1", "-alias", "standin",
				"-dname", "CN=web stand-in", "-validity", "3650",
				"-ext", "SAN=dns:www.bing.com,dns:play.google.com,dns:lh3.googleusercontent.com",
				"-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", password);
		keytool("-exportcert", "-alias", "standin", "-keystore", keyStore.getPath(), "-storepass", password,
				"-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(),
				"-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", password);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		// Sets up the JDK's TLS tables now, before Robolectric puts Conscrypt first among the providers.
		context.createSSLEngine();

		final WebStandIn standIn = new WebStandIn(data, context.getSocketFactory());
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					final Socket socket = server.accept();
					new Thread(() -> standIn.serve(socket)).start();
				} catch (Exception e) {
					return;
				}
			}
		}, "web stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/keytool");
		command.addAll(List.of(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
	}

	/** One request a connection; a CONNECT tunnel carries one request under TLS. */
	private void serve(Socket socket) {
		// Each connection gets one answer and is then closed, unlike a real HTTP proxy, which
		// forwards to the named host and may serve more requests on the same connection.
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String[] request = readHead(in);
			if (request[0].equals("CONNECT")) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				SSLSocket tunnel = (SSLSocket) tls.createSocket(s, request[1].split(":")[0], s.getPort(), true);
				tunnel.setUseClientMode(false);
				in = tunnel.getInputStream();
				out = tunnel.getOutputStream();
				request = readHead(in);
			}
			answer(request[1], out);
			out.flush();
		} catch (Exception e) {
			// The client went away; nothing to answer.
		}
	}

	private static String[] readHead(InputStream in) throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			head.write(c);
			String s = head.toString(StandardCharsets.ISO_8859_1);
			if (s.endsWith("\r\n\r\n")) break;
		}
		return head.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0].split(" ");
	}

	/** Routes by path, whatever the host: the proxy stands in for all of them. */
	private void answer(String target, OutputStream out) throws Exception {
		if (target.startsWith("http")) {
			int slash = target.indexOf('/', target.indexOf("//") + 2);
			target = slash < 0 ? "/" : target.substring(slash);
		}
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> params = new HashMap<>();
		if (q >= 0) {
			for (String pair : target.substring(q + 1).split("&")) {
				String[] nv = pair.split("=", 2);
				params.put(nv[0], nv.length == 2 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
			}
		}

		if (path.equals("/images/search")) {
			send(out, "text/html; charset=utf-8", searchPage(params).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/images/") || path.equals("/images")) {
			send(out, "text/html; charset=utf-8", trendingPage().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/store/apps/developer") && "Sample Developer".equals(params.get("id"))) {
			send(out, "text/html; charset=utf-8", developerPage().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/th") && entry(params.get("id")) != null) {
			// Thumbnails and full images are flat fills of the entry's colour at the size asked or
			// listed, not pictures; a missing or malformed w or h makes parseInt throw, and serve
			// closes the socket without a reply.
			send(out, "image/png", png(Integer.parseInt(params.get("w")), Integer.parseInt(params.get("h")), entry(params.get("id")).rgb));
		} else if (path.startsWith("/img/") && entry(path.split("/")[2]) != null) {
			Entry e = entry(path.split("/")[2]);
			send(out, "image/png", png(e.w, e.h, e.rgb));
		} else if (path.startsWith("/icon/")) {
			// Icons are always 64 by 64 fills coloured from the path's hash, whatever =w size the
			// address asks for.
			send(out, "image/png", png(64, 64, path.hashCode() & 0xffffff));
		} else {
			byte[] body = "Not found".getBytes(StandardCharsets.UTF_8);
			out.write(("HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
		}
	}

	private static void send(OutputStream out, String type, byte[] body) throws Exception {
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
	}

	private Entry entry(String id) {
		for (Entry e : catalog) {
			if (String.valueOf(e.id).equals(id)) return e;
		}
		return null;
	}

	/**
	 * The entries whose title or tags hold every word of q, narrowed by each "filterui:" filter of
	 * qft and by adlt (strict drops mature entries, demote lists them last, off keeps them), then
	 * the related searches: the titles of the entries found.
	 */
	private String searchPage(Map<String, String> params) {
		String q = params.getOrDefault("q", "").trim();
		synchronized (asked) {
			asked.merge(q, 1, Integer::sum);
		}
		String adlt = params.getOrDefault("adlt", "demote");
		List<Entry> found = new ArrayList<>();
		for (Entry e : catalog) {
			String text = (e.title + " " + e.tags).toLowerCase();
			// An empty query finds nothing, and every word must appear as a plain substring of
			// title and tags; the only ordering is mature entries last under demote.
			boolean matches = !q.isEmpty() && !(adlt.equals("strict") && e.mature);
			for (String word : q.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
				matches &= text.contains(word);
			}
			for (String filter : params.getOrDefault("qft", "").split("[+ ]")) {
				if (filter.startsWith("filterui:")) matches &= passes(e, filter.substring(9));
			}
			if (matches) found.add(e);
		}
		if (adlt.equals("demote")) found.sort(Comparator.comparing(e -> e.mature));

		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><title>" + escape(q) + " - Search Images</title></head>\n<body>\n");
		html.append("<ul class=\"rel\">\n");
		for (Entry e : found) {
			html.append("<li><a class=\"iol_rsc\" href=\"/images/search?q=").append(URLEncoder.encode(e.title, StandardCharsets.UTF_8))
				.append("\" title=\"Search for: ").append(escape(e.title)).append("\">").append(escape(e.title)).append("</a></li>\n");
		}
		html.append("</ul>\n<div id=\"mmComponent_images_1\">\n");
		for (Entry e : found) {
			int th = 160;
			int tw = Math.max(1, e.w * th / e.h);
			String slug = e.title.toLowerCase().replaceAll("[^a-z0-9]+", "-");
			String thumb = "http://tse1.mm.bing.net/th?id=" + e.id + "&w=" + tw + "&h=" + th;
			String meta = "{\"purl\":\"" + IMAGE_HOST + "/photos/" + e.id + "/" + slug + ".html\",\"murl\":\"" + IMAGE_HOST + "/img/" + e.id + "/" + slug
					+ ".png\",\"turl\":\"" + thumb + "\",\"t\":\"" + e.title + "\"}";
			html.append("<div class=\"imgpt\"><a class=\"iusc\" m=\"").append(escape(meta)).append("\" href=\"/images/search?view=detailV2&amp;id=")
				.append(e.id).append("\">\n<img class=\"mimg\" width=\"").append(tw).append("\" height=\"").append(th).append("\" src=\"")
				.append(escape(thumb)).append("\" alt=\"").append(escape(e.title)).append("\"></a>\n<div class=\"img_info\"><span class=\"nowrap\">")
				.append(e.w).append(" x ").append(e.h).append(" \u00b7 png</span></div></div>\n");
		}
		return html.append("</div>\n</body></html>\n").toString();
	}

	/** Filters that the catalog can't judge keep every entry. */
	private static boolean passes(Entry e, String filter) {
		int longer = Math.max(e.w, e.h), shorter = Math.min(e.w, e.h);
		boolean gray = (e.rgb >> 16 & 0xff) == (e.rgb >> 8 & 0xff) && (e.rgb >> 8 & 0xff) == (e.rgb & 0xff);
		switch (filter) {
		case "imagesize-small": return longer < 300;
		case "imagesize-medium": return longer >= 300 && longer < 800;
		case "imagesize-large": return longer >= 800;
		case "imagesize-wallpaper": return longer >= 1024 && shorter >= 768;
		case "aspect-square": return e.w * 10 <= e.h * 11 && e.h * 10 <= e.w * 11;
		case "aspect-wide": return e.w * 10 > e.h * 11;
		case "aspect-tall": return e.h * 10 > e.w * 11;
		case "color-bw": return gray;
		case "color-color": return !gray;
		case "photo-photo": return e.photo;
		case "photo-graphics": return !e.photo;
		case "face-face": case "face-portrait": case "face-nonportrait": return filter.equals("face-" + e.faces);
		default: return true;
		}
	}

	/** The queries asked most, then the catalog's titles. */
	private String trendingPage() {
		List<String> keywords = new ArrayList<>();
		synchronized (asked) {
			asked.entrySet().stream().filter(a -> !a.getKey().isEmpty())
				.sorted((a, b) -> b.getValue() - a.getValue()).forEach(a -> keywords.add(a.getKey()));
		}
		for (Entry e : catalog) {
			if (!keywords.contains(e.title)) keywords.add(e.title);
		}
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Images</title></head>\n<body>\n<ol class=\"trending\">\n");
		for (int i = 0; i < keywords.size() && i < 20; i++) {
			html.append("<li><div class=\"sg_txt\" title=\"").append(escape(keywords.get(i))).append("\">").append(i + 1).append(". ")
				.append(escape(keywords.get(i))).append("</div></li>\n");
		}
		return html.append("</ol>\n</body></html>\n").toString();
	}

	/** Every app of the maker with its icon, name, description and price. */
	private String developerPage() {
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Sample Developer - Apps</title></head>\n<body>\n");
		for (String[] app : apps) {
			html.append("<div class=\"card\">\n<img alt=\"").append(escape(app[1])).append("\" class=\"cover-image\" src=\"https://lh3.googleusercontent.com/icon/")
				.append(app[0]).append("=w96-rw\">\n<a class=\"title\" href=\"/store/apps/details?id=").append(app[0]).append("\" title=\"")
				.append(escape(app[1])).append("\">").append(escape(app[1])).append("</a>\n<div class=\"description\">").append(escape(app[2]))
				.append("</div>\n<span class=\"price buy\">").append(escape(app[3])).append("</span>\n</div>\n");
		}
		return html.append("</body></html>\n").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A PNG of the given size filled with the colour. */
	private static byte[] png(int w, int h, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] row = new int[w];
		java.util.Arrays.fill(row, rgb);
		for (int y = 0; y < h; y++) {
			image.setRGB(0, y, w, 1, row, 0, w);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
