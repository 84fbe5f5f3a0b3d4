// Stand-in for the song and lyrics site that the app searches, which can't be reached here: a small
// HTTP server on 127.0.0.1 that the JVM's proxy setting (http.proxyHost, http.proxyPort) points the
// app at. It answers by path alone and computes every page from stubs/site/catalog.txt.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

public class SongSite {

	static class Song {
		int id;
		String singer, title, album, size, lyrics;

		/** The file's length, as the app computes it from the size the page lists. */
		int bytes() {
			return Math.round(Float.parseFloat(size) * 1024 * 1024);
		}
	}

	private final List<Song> songs = new ArrayList<Song>();
	private final HttpServer server;

	private SongSite(int port) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/site/catalog.txt"))) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.split("\\|");
			Song s = new Song();
			s.id = songs.size();
			s.singer = f[0];
			s.title = f[1];
			s.album = f[2];
			s.size = f[3];
			s.lyrics = f[4];
			songs.add(s);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the site on the port that the proxy setting names. */
	public static SongSite start() throws IOException {
		return new SongSite(Integer.getInteger("http.proxyPort"));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String host = ex.getRequestHeaders().getFirst("Host");
		if (path.startsWith("/mp3/") && path.endsWith(".html")) {
			send(ex, "text/html", songPage(words(path.substring(5, path.length() - 5)), host));
		} else if (path.startsWith("/autocomplete/") && query != null) {
			send(ex, "text/javascript", suggestions(param(query).toLowerCase(Locale.ROOT)));
		} else if (path.equals("/") && query != null) {
			send(ex, "text/html", lyricsPage(words(param(query)), host));
		} else if (path.startsWith("/song/") && path.endsWith(".mp3")) {
			sendFile(ex, songs.get(Integer.parseInt(path.substring(6, path.length() - 4))).bytes());
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		}
	}

	private static String param(String query) {
		return URLDecoder.decode(query.substring(query.indexOf('=') + 1), StandardCharsets.UTF_8);
	}

	private static String[] words(String text) {
		return text.toLowerCase(Locale.ROOT).replace('_', ' ').trim().split("\\s+");
	}

	private static boolean holdsAll(String text, String[] words) {
		text = text.toLowerCase(Locale.ROOT);
		for (String w : words)
			if (!text.contains(w))
				return false;
		return true;
	}

	/** Song search: one record for each song whose singer, title or album hold every word. */
	private String songPage(String[] words, String host) {
		StringBuilder b = new StringBuilder("<html><body>\n");
		for (Song s : songs) {
			if (!holdsAll(s.singer + " " + s.title + " " + s.album, words))
				continue;
			b.append("<div class=\"info\"><!-- info mp3 here -->\nBitrate: 128 kbps<br />")
				.append(s.size).append(" mb<br />\n</div>\n")
				.append("<div style=\"font-size:15px;\"><b>").append(s.singer).append(" - ").append(s.title)
				.append(" mp3</b></div>\n")
				.append("<div style=\"float:left;\"><a href=\"http://").append(host).append("/song/").append(s.id)
				.append(".mp3\" rel=\"nofollow\">Download</a></div>\n");
		}
		return b.append("</body></html>\n").toString();
	}

	/** Suggestions: the titles and singers that start with the typed text. */
	private String suggestions(String typed) {
		Set<String> hits = new LinkedHashSet<String>();
		for (Song s : songs) {
			if (s.title.toLowerCase(Locale.ROOT).startsWith(typed))
				hits.add(s.title);
			if (s.singer.toLowerCase(Locale.ROOT).startsWith(typed))
				hits.add(s.singer);
		}
		if (hits.isEmpty())
			return "suggest();\n";
		StringBuilder b = new StringBuilder("suggest('q', new Array(");
		String sep = "";
		for (String h : hits) {
			b.append(sep).append('\'').append(URLEncoder.encode(h, StandardCharsets.UTF_8)).append('\'');
			sep = ", ";
		}
		return b.append("), new Array());\n").toString();
	}

	/** Lyrics search: a numbered row for each song whose lyrics line holds every word. */
	private String lyricsPage(String[] words, String host) {
		StringBuilder b = new StringBuilder("<html><body><table>\n");
		int rank = 0;
		for (Song s : songs) {
			if (rank < 20 && holdsAll(s.lyrics, words)) {
				rank++;
				b.append("<tr><td align=left><b>").append(rank).append(".</b></td><td><a href=\"http://").append(host)
					.append("/lyrics/").append(s.id).append(".html\"><b>").append(s.singer).append(" - ")
					.append(s.title).append(" LYRICS</b></a></td></tr>\n");
			}
		}
		return b.append("</table></body></html>\n").toString();
	}

	private static void send(HttpExchange ex, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void sendFile(HttpExchange ex, int length) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.sendResponseHeaders(200, length);
		byte[] chunk = new byte[65536];
		try (OutputStream out = ex.getResponseBody()) {
			for (int left = length; left > 0; left -= chunk.length)
				out.write(chunk, 0, Math.min(left, chunk.length));
		}
	}
}
