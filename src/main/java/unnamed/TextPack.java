package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The game's text pages and tips, read from the UTF-8 resource /text.txt.
 *
 * One entry a line: "id=text". Pages have ids below 100, tip n has id 100 + n. Inside the text
 * '|' is a line break; it is returned as it stands (callers split with setDelimiter('|')).
 * Empty lines and lines starting with '#' are skipped.
 *
 * The file is read on the first load and kept until close().
 */
public class TextPack {

	private static final String FILE = "/text.txt";

	private Hashtable entries;

	/**
	 * The text of entry id, or "" when the file has no such entry.
	 */
	public String load(int id) throws IOException {
		if (this.entries == null) {
			this.entries = read();
		}
		String s = (String) this.entries.get(new Integer(id));
		return s == null ? "" : s;
	}

	/** Drops the loaded entries; the next load reads the file again. */
	public void close() {
		this.entries = null;
	}

	private Hashtable read() throws IOException {
		InputStream in = getClass().getResourceAsStream(FILE);
		if (in == null) {
			throw new IOException("missing " + FILE);
		}
		String all;
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			while ((n = in.read(chunk)) > 0) {
				buf.write(chunk, 0, n);
			}
			all = new String(buf.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}

		Hashtable table = new Hashtable();
		int len = all.length();
		int pos = 0;
		if (len > 0 && all.charAt(0) == '\uFEFF') {
			pos = 1;
		}
		while (pos < len) {
			int end = all.indexOf('\n', pos);
			if (end < 0) {
				end = len;
			}
			String line = all.substring(pos, end);
			pos = end + 1;
			if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
				line = line.substring(0, line.length() - 1);
			}
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			int eq = line.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			try {
				int id = Integer.parseInt(line.substring(0, eq).trim());
				table.put(new Integer(id), line.substring(eq + 1));
			} catch (NumberFormatException e) {
				// not an entry line
			}
		}
		return table;
	}
}
