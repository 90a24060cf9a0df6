/* Stand-in for the driver app's backend (not the real one): parser for multipart/form-data request bodies (the profile photo and the proof-of-delivery uploads), used by BackendServer. */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Splits a multipart/form-data body into its parts. */
public final class Multipart {

    /** One part: its form name, the file name (null for a plain field), its content type and its bytes. */
    public static final class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        public boolean isFile() {
            return filename != null;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private Multipart() {
    }

    public static boolean isMultipart(String contentType) {
        return contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data");
    }

    /** Parses the body; throws IllegalArgumentException when the body does not match the boundary. */
    public static List<Part> parse(String contentType, byte[] body) {
        String boundary = headerParams(contentType).get("boundary");
        if (boundary == null || boundary.isEmpty()) {
            throw new IllegalArgumentException("multipart body without boundary");
        }
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = {'\r', '\n', '\r', '\n'};
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, first, 0);
        if (pos < 0) {
            throw new IllegalArgumentException("multipart boundary not found");
        }
        pos += first.length;
        while (true) {
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                return parts; // closing delimiter
            }
            if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
                pos += 2;
            } else {
                throw new IllegalArgumentException("malformed multipart delimiter");
            }
            int headersEnd = indexOf(body, headerEnd, pos);
            if (headersEnd < 0) {
                throw new IllegalArgumentException("multipart part without header end");
            }
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            int dataStart = headersEnd + headerEnd.length;
            int dataEnd = indexOf(body, next, dataStart);
            if (dataEnd < 0) {
                throw new IllegalArgumentException("multipart part without closing boundary");
            }
            String name = null;
            String filename = null;
            String type = null;
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (key.equals("content-disposition")) {
                    Map<String, String> params = headerParams(value);
                    name = params.get("name");
                    filename = params.get("filename");
                } else if (key.equals("content-type")) {
                    type = value;
                }
            }
            if (name == null) {
                throw new IllegalArgumentException("multipart part without a name");
            }
            parts.add(new Part(name, filename, type, Arrays.copyOfRange(body, dataStart, dataEnd)));
            pos = dataEnd + next.length;
        }
    }

    /** Reads the ;-separated parameters of a header value (quoted values unquoted, OkHttp's %22 kept as is). */
    static Map<String, String> headerParams(String value) {
        Map<String, String> params = new LinkedHashMap<>();
        if (value == null) {
            return params;
        }
        int i = value.indexOf(';');
        while (i >= 0 && i < value.length()) {
            int start = i + 1;
            int eq = value.indexOf('=', start);
            if (eq < 0) {
                break;
            }
            String key = value.substring(start, eq).trim().toLowerCase(Locale.ROOT);
            int p = eq + 1;
            String v;
            if (p < value.length() && value.charAt(p) == '"') {
                StringBuilder sb = new StringBuilder();
                p++;
                while (p < value.length() && value.charAt(p) != '"') {
                    char c = value.charAt(p);
                    if (c == '\\' && p + 1 < value.length()) {
                        p++;
                        c = value.charAt(p);
                    }
                    sb.append(c);
                    p++;
                }
                v = sb.toString();
                i = value.indexOf(';', p);
            } else {
                int semi = value.indexOf(';', p);
                v = (semi < 0 ? value.substring(p) : value.substring(p, semi)).trim();
                i = semi;
            }
            params.put(key, v);
        }
        return params;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
