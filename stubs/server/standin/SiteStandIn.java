/*
 * Stand-in for the video site at App.EXHOST: renders every page from the catalogue in
 * stubs/site/catalogue.txt, in the markup that EXParser reads, and serves plain solid-colour
 * pictures and generated file bytes. Lists and search results count their pages from 1 (&p=2 is
 * the second page, as EXService asks), comments from 0 (?p=1 is the second). offline drops every request unanswered; blocked serves a
 * sections page that holds no known section, as the site does to an address it refuses; plain
 * serves files as a server that knows no ranges and sends them chunked, with no Content-Length;
 * the page of the item named in slow comes a second late.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class SiteStandIn {
	public static final int PAGE = 4;
	public static final int COMMENTS_PAGE = 3;
	public volatile boolean offline;
	public volatile boolean blocked;
	public volatile boolean plain;
	public volatile String slow;

	/** One line of the catalogue, split on "|". */
	public final List<String[]> rows = new ArrayList<String[]>();

	SiteStandIn(File catalogue) {
		try {
			for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8))
				if (!line.isEmpty() && !line.startsWith("#"))
					rows.add(line.split("\\|"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	List<String[]> rows(String kind, int column, String value) {
		List<String[]> res = new ArrayList<String[]>();
		for (String[] r : rows)
			if (r[0].equals(kind) && (value == null || r[column].equals(value)))
				res.add(r);
		return res;
	}

	/** The files of an item: rows F|item|title|type|size|light, numbered from 1. */
	public List<String[]> files(String item) {
		return rows("F", 1, item);
	}

	/** The bytes the site serves for file n of an item, or for its light copy. */
	public byte[] fileBytes(String item, int n, boolean light) {
		String[] f = files(item).get(n - 1);
		int size = Integer.parseInt(f[4]) / (light ? 3 : 1);
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = (byte) (i * 7 + n + item.hashCode() + (light ? 1 : 0));
		return b;
	}

	void handle(HttpExchange ex) throws IOException {
		if (offline)
			return;
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String[] p = path.split("/");
		if (path.equals("/view/" + slow))
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		if (path.endsWith("/video") && p.length == 3)
			html(ex, sections(p[1]));
		else if (path.equals("/list"))
			html(ex, list(q.get("id"), Math.max(page(q) - 1, 0)));
		else if (path.equals("/search"))
			html(ex, search(q.get("s"), Math.max(page(q) - 1, 0)));
		else if (path.equals("/r_search_hint"))
			StandIns.send(ex, 200, "text/plain; charset=utf-8", String.join("\n", hints(q.get("s"))).getBytes(StandardCharsets.UTF_8));
		else if (path.startsWith("/view/") && item(p[2]) != null)
			html(ex, item(item(p[2])));
		else if (path.startsWith("/view_comments/") && item(p[2]) != null)
			html(ex, comments(p[2], page(q)));
		else if (path.startsWith("/pic/"))
			StandIns.send(ex, 200, "image/png", png(p[2], 300, 200));
		else if (path.startsWith("/thumb/"))
			StandIns.send(ex, 200, "image/png", png(p[2], 60, 45));
		else if (path.startsWith("/load/") && p.length == 4) {
			ex.getResponseHeaders().set("Location", "http://www.ex.ua/get/" + p[2] + "/" + p[3] + "/file" + p[3]);
			StandIns.send(ex, 302, "text/html", new byte[0]);
		} else if (path.startsWith("/get/") && p.length == 5)
			file(ex, fileBytes(p[2], Integer.parseInt(p[3]), false), files(p[2]).get(Integer.parseInt(p[3]) - 1)[3]);
		else if (path.startsWith("/light/") && p.length == 4)
			file(ex, fileBytes(p[2], Integer.parseInt(p[3].replace(".mp4", "")), true), "video/mp4");
		else
			StandIns.send(ex, 404, "text/html; charset=utf-8", "<html>404</html>".getBytes(StandardCharsets.UTF_8));
	}

	private static int page(Map<String, String> q) {
		return q.containsKey("p") ? Integer.parseInt(q.get("p")) : 0;
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		return q;
	}

	private static void html(HttpExchange ex, String body) throws IOException {
		StandIns.send(ex, 200, "text/html; charset=utf-8", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** Answers a Range request from its offset with 206 and Content-Range, as the file hosts do. */
	private void file(HttpExchange ex, byte[] b, String type) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		// In plain mode the Range header read above is ignored and the whole file comes back with
		// 200. This differs from the Range branch below, and from any host that answers ranges.
		// With the JDK HttpServer, a length of 0 sends the body chunked, with no Content-Length.
		if (plain) {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(b);
			ex.getResponseBody().close();
			return;
		}
		if (range == null) {
			StandIns.send(ex, 200, type, b);
			return;
		}
		// Only the start offset of the Range header is read. A request such as bytes=100-199 gets
		// every byte from 100 to the end, where a server that follows HTTP ranges would send only
		// bytes 100 to 199. The Content-Range then names that longer span, so for a 500-byte file
		// it reads "bytes 100-499/500".
		int from = Integer.parseInt(range.substring(range.indexOf('=') + 1, range.indexOf('-')));
		byte[] rest = new byte[b.length - from];
		System.arraycopy(b, from, rest, 0, rest.length);
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
		StandIns.send(ex, 206, type, rest);
	}

	private String sections(String lang) {
		StringBuilder sb = new StringBuilder("<table class=menu><tr>");
		if (!blocked)
			for (String[] s : rows("S", 1, lang))
				sb.append("<td><a href='/list?id=").append(s[2]).append("'><b>").append(s[3]).append("</b></a><br>Статей: ")
						.append(listEntries(s[2]).size()).append("<br></td>");
		return sb.append("</tr></table><p>ex</p>").toString();
	}

	/** The entries of a list in catalogue order: its nested lists and its items. */
	private List<String[]> listEntries(String list) {
		List<String[]> res = new ArrayList<String[]>();
		for (String[] r : rows)
			if ((r[0].equals("I") || r[0].equals("L")) && r[2].equals(list))
				res.add(r);
		return res;
	}

	private String list(String id, int page) {
		StringBuilder sb = new StringBuilder("<form name=search action='/search'><input type=text name=s>"
				+ "<input type=hidden name=original_id value='" + id + "'></form>");
		sb.append("<table width=100% border=0 cellpadding=0 cellspacing=8><tr>");
		List<String[]> entries = listEntries(id);
		for (int i = page * PAGE; i < Math.min(entries.size(), (page + 1) * PAGE); i++) {
			String[] e = entries.get(i);
			boolean nested = e[0].equals("L");
			String href = nested ? "/list?id=" + e[1] : "/view/" + e[1];
			sb.append("<td><a href='").append(href).append("'><img src='/pic/").append(e[1])
					.append(".png?100' width='100' height='75' border='0' alt='").append(e[3]).append("'></a><br><small>")
					.append(e[4]).append("</small><br>");
			if (nested)
				sb.append("<span class=info>").append(listEntries(e[1]).size()).append(" статей</span>");
			else
				sb.append("<a href='/view_comments/").append(e[1]).append("' class=info>")
						.append(rows("C", 1, e[1]).size()).append("</a>");
			sb.append("</td>");
		}
		return sb.append("</tr></table>").toString();
	}

	/** Items whose name holds the text, case aside. */
	private List<String[]> found(String text) {
		List<String[]> res = new ArrayList<String[]>();
		for (String[] r : rows("I", 0, null))
			if (r[3].toLowerCase().contains(text.toLowerCase()))
				res.add(r);
		return res;
	}

	private List<String> hints(String text) {
		List<String> res = new ArrayList<String>();
		for (String[] r : found(text))
			res.add(r[3]);
		return res;
	}

	private String search(String text, int page) {
		StringBuilder sb = new StringBuilder("<table class=panel><tr>");
		List<String[]> found = found(text);
		for (int i = page * PAGE; i < Math.min(found.size(), (page + 1) * PAGE); i++) {
			String[] r = found.get(i);
			sb.append("<td><a href='/view/").append(r[1]).append("'><img src='http://www.ex.ua/pic/").append(r[1])
					.append(".png?100' width='200' height='150' border='0' alt='").append(r[3]).append("'></a><br>")
					.append("<a href='/view_comments/").append(r[1]).append("' class=info>").append(rows("C", 1, r[1]).size())
					.append("</a><small>").append(r[4]).append("</small><p>").append(r[5]).append("...</td>");
		}
		return sb.append("</tr></table>").toString();
	}

	private String[] item(String id) {
		List<String[]> r = rows("I", 1, id);
		return r.isEmpty() ? null : r.get(0);
	}

	private String item(String[] r) {
		String id = r[1];
		List<String[]> files = files(id);
		StringBuilder players = new StringBuilder();
		StringBuilder rows = new StringBuilder();
		int play = 0;
		for (int n = 1; n <= files.size(); n++) {
			String[] f = files.get(n - 1);
			rows.append("<tr><td><img src='http://www.ex.ua/thumb/").append(id).append('-').append(n)
					.append(".png' width='60' height='45' border='0'></td><td><a href='/load/").append(id).append('/').append(n)
					.append("' title='").append(f[2]).append("'>загрузить</a><br>").append(f[3])
					.append("</td><td class=small><b>").append(f[4]).append("</b></td>");
			if (f[5].equals("1")) {
				players.append(play == 0 ? "" : ",").append("{\"type\": \"video\", \"url\": \"/light/").append(id).append('/')
						.append(n).append(".mp4\"}");
				rows.append("<td><a onclick='play_index(").append(play++).append(")'>смотреть</a></td>");
			}
			rows.append("</tr>");
		}
		StringBuilder sb = new StringBuilder();
		if (play > 0)
			sb.append("<script>var player_list = '[").append(players).append("]';</script>");
		sb.append("<table><tr><td><h1>").append(r[3]).append("</h1><br><img src='http://www.ex.ua/pic/").append(id)
				.append(".png' width='300' height='200' border='0' alt='").append(r[3]).append("'><br><small>").append(r[4])
				.append("</small><p>").append(r[5]).append("<span class=r_button></span></td></tr></table>");
		sb.append("<a href='/view_comments/").append(id).append("'>отзывов:").append(rows("C", 1, id).size()).append("</a>");
		if (!files.isEmpty())
			sb.append("<table><tr><td><b>Файлы:</b></td></tr>").append(rows).append("</table>");
		return sb.toString();
	}

	private String comments(String id, int page) {
		List<String[]> all = rows("C", 1, id);
		StringBuilder sb = new StringBuilder("<h2>").append(item(id)[3]).append("</h2><b>Отзывы:</b>");
		for (int i = page * COMMENTS_PAGE; i < Math.min(all.size(), (page + 1) * COMMENTS_PAGE); i++)
			sb.append("<p><b><a href='/user/").append(all.get(i)[2]).append("'>").append(all.get(i)[2]).append("</a></b><p>")
					.append(all.get(i)[3]);
		sb.append("<p>");
		if (all.size() > (page + 1) * COMMENTS_PAGE)
			sb.append("<a href='/view_comments/").append(id).append("?p=").append(page + 1).append("'>дальше</a>");
		return sb.toString();
	}

	/** A plain picture of one colour, chosen from its name. */
	static byte[] png(String name, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
