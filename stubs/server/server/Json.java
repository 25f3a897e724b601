package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in API server: lectura y escritura de JSON con tipos del JDK (Map, List, String, Long,
 * Double, Boolean, null), para que el estado se pueda compartir entre los classloaders de
 * Robolectric.
 */
public class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	public static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.ws();
		if (p.i != p.s.length()) throw p.error();
		return v;
	}

	private RuntimeException error() {
		return new IllegalArgumentException("JSON no válido en la posición " + i);
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
	}

	private Object value() {
		ws();
		if (i >= s.length()) throw error();
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			i++;
			ws();
			if (s.charAt(i) == '}') { i++; return m; }
			while (true) {
				ws();
				String k = string();
				ws();
				if (s.charAt(i++) != ':') throw error();
				m.put(k, value());
				ws();
				c = s.charAt(i++);
				if (c == '}') return m;
				if (c != ',') throw error();
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			i++;
			ws();
			if (s.charAt(i) == ']') { i++; return l; }
			while (true) {
				l.add(value());
				ws();
				c = s.charAt(i++);
				if (c == ']') return l;
				if (c != ',') throw error();
			}
		}
		if (c == '"') return string();
		if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
		if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
		if (s.startsWith("null", i)) { i += 4; return null; }
		int ini = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		String n = s.substring(ini, i);
		if (n.isEmpty()) throw error();
		if (n.matches("-?\\d+")) return Long.valueOf(n);
		return Double.valueOf(n);
	}

	private String string() {
		if (s.charAt(i) != '"') throw error();
		i++;
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = s.charAt(i++);
			if (c == '"') return sb.toString();
			if (c == '\\') {
				c = s.charAt(i++);
				switch (c) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				// Other escaped characters stay as themselves, so "\q" gives "q", which standard
				// JSON rejects.
				default: sb.append(c);
				}
			} else {
				sb.append(c);
			}
		}
	}

	public static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(v, sb);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(Object v, StringBuilder sb) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (!first) sb.append(", ");
				first = false;
				write(e.getKey(), sb);
				sb.append(": ");
				write(e.getValue(), sb);
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<Object>) v) {
				if (!first) sb.append(", ");
				first = false;
				write(o, sb);
			}
			sb.append(']');
		} else if (v instanceof String) {
			sb.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c == '\n') sb.append("\\n");
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		} else {
			sb.append(v);
		}
	}
}
