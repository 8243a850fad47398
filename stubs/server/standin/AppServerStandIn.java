/*
 * Stand-in for the app's own server at App.MYHOST: s.php answers the settings and messages kept
 * in stubs/appserver/s.txt, p.php the ad unit ids in p.txt, e.php takes error reports (kept in
 * reports and written to target/stand-in-reports.txt), and update/<name> serves an update file.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppServerStandIn {
	/** The s.php lines, KEY=VALUE, in file order; a test may change them. */
	public final Map<String, String> settings = new LinkedHashMap<String, String>();
	public final List<String> reports = new ArrayList<String>();
	private final File folder;

	AppServerStandIn(File folder) {
		this.folder = folder;
		for (String line : lines("s.txt"))
			settings.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
	}

	private List<String> lines(String name) {
		try {
			return Files.readAllLines(new File(folder, name).toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The bytes of the update file with this name. */
	public static byte[] updateBytes(String name) {
		byte[] b = new byte[50000];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i + name.length());
		return b;
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		StringBuilder sb = new StringBuilder();
		if (path.equals("/ex/s.php")) {
			for (Map.Entry<String, String> e : settings.entrySet())
				sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		} else if (path.equals("/ex/p.php")) {
			for (String line : lines("p.txt"))
				sb.append(line).append('\n');
		} else if (path.equals("/ex/e.php")) {
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String report = URLDecoder.decode(form, "UTF-8");
			synchronized (reports) {
				reports.add(report);
			}
			new File("target").mkdirs();
			try (FileWriter w = new FileWriter("target/stand-in-reports.txt", StandardCharsets.UTF_8, true)) {
				w.write(report + "\n\n");
			}
		} else if (path.startsWith("/ex/update/")) {
			StandIns.send(ex, 200, "application/vnd.android.package-archive", updateBytes(path.substring(11)));
			return;
		} else {
			StandIns.send(ex, 404, "text/plain", "404".getBytes(StandardCharsets.UTF_8));
			return;
		}
		StandIns.send(ex, 200, "text/plain; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}
}
