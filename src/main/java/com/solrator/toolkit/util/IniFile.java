package com.solrator.toolkit.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * INI text: "[Section]" lines, each followed by "name=value" lines (the value runs from the first
 * '=' to the end of the line; lines starting with ';' are comments). Sections and entries keep
 * their order; names are case-sensitive. Written with CRLF line ends, read with either.
 */
public class IniFile {
	private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

	public IniFile() {
	}

	/**
	 * Only opening the file throws a checked exception; read errors arrive as
	 * UncheckedIOException.
	 */
	public IniFile(String fileName) throws FileNotFoundException {
		InputStream in = new FileInputStream(fileName);
		try {
			read(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/** Reads the stream to its end; the stream is left open. */
	public IniFile(InputStream in) {
		read(in);
	}

	private void read(InputStream in) {
		try {
			// ISO-8859-1 maps each byte to one char and back, so any bytes survive a read and
			// write unchanged.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
			Map<String, String> section = null;
			// readLine ends a line at "\n", "\r" or "\r\n", which is why both line ends read.
			for (String line; (line = reader.readLine()) != null;) {
				line = line.trim();
				// A repeated "[Section]" adds to the earlier section. Lines before the first
				// header are dropped, and so are lines starting with '=' (indexOf must be above
				// 0). A repeated name keeps its last value.
				if (line.startsWith("[") && line.endsWith("]"))
					section = section(line.substring(1, line.length() - 1).trim());
				else if (section != null && !line.startsWith(";") && line.indexOf('=') > 0)
					section.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
			}
		} catch (IOException e) {
			// Wrapped unchecked because the InputStream constructor declares no IOException.
			throw new UncheckedIOException(e);
		}
	}

	private Map<String, String> section(String name) {
		Map<String, String> section = sections.get(name);
		if (section == null)
			sections.put(name, section = new LinkedHashMap<String, String>());
		return section;
	}

	/** @return the value, or "" if there is no such entry */
	public String getString(String section, String name) {
		return getString(section, name, "");
	}

	public String getString(String section, String name, String defaultValue) {
		Map<String, String> entries = sections.get(section);
		String value = entries == null ? null : entries.get(name);
		// A missing section, a missing name, or a null stored by putString all yield the default.
		return value == null ? defaultValue : value;
	}

	/** @return the value, or 0 if there is no such entry or it is not a number */
	public int getInt(String section, String name) {
		try {
			// Integer.parseInt takes "-7" but not "7.0" or "0x10"; those give 0, the same as a
			// missing entry.
			return Integer.parseInt(getString(section, name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void putString(String section, String name, String value) {
		section(section).put(name, value);
	}

	public void putInt(String section, String name, int value) {
		putString(section, name, Integer.toString(value));
	}

	/** @return the entries of the section as "name=value" strings, in order (empty if none) */
	public List<String> getSection(String section) {
		List<String> result = new ArrayList<String>();
		Map<String, String> entries = sections.get(section);
		if (entries != null)
			for (Map.Entry<String, String> e : entries.entrySet())
				result.add(e.getKey() + "=" + e.getValue());
		return result;
	}

	/** Writes the INI text; the stream is flushed, not closed. */
	public void writeStream(OutputStream out) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
			sb.append('[').append(s.getKey()).append("]\r\n");
			for (Map.Entry<String, String> e : s.getValue().entrySet())
				sb.append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
			// A blank line separates sections; read ignores it.
			sb.append("\r\n");
		}
		out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}
}
