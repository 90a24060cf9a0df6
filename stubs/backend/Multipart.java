/*
 * Stand-in for the driver app's backend (not the real one): parser for multipart/form-data request
 * bodies (the profile photo and the proof-of-delivery uploads), used by BackendServer.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Splits a multipart/form-data body (as OkHttp writes it) into its parts. */
final class Multipart {

    /** One part: its form name, the file name (null for a plain field), its content type and its bytes. */
    static final class Part {
        final String name;
        final String filename;
        final String contentType;
        final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        boolean isFile() {
            return filename != null;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private Multipart() {
    }

    static boolean isMultipart(String contentType) {
        return contentType.startsWith("multipart/form-data");
    }

    /**
     * Parses the body: "--boundary", then for each part CRLF, its headers, a blank line and its
     * bytes up to the next CRLF "--boundary"; a "--" after a boundary closes the body.
     */
    static List<Part> parse(String contentType, byte[] body) {
        String boundary = headerParams(contentType).get("boundary");
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = {'\r', '\n', '\r', '\n'};
        List<Part> parts = new ArrayList<>();
        int pos = next.length - 2; // the opening boundary has no CRLF before it
        while (body[pos] != '-') {
            int headersStart = pos + 2;
            int headersEnd = indexOf(body, headerEnd, headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int dataStart = headersEnd + headerEnd.length;
            int dataEnd = indexOf(body, next, dataStart);
            String name = null;
            String filename = null;
            String type = null;
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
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
            parts.add(new Part(name, filename, type, Arrays.copyOfRange(body, dataStart, dataEnd)));
            pos = dataEnd + next.length;
        }
        return parts;
    }

    /** Reads the ;-separated parameters of a header value (quoted values unquoted, OkHttp's %22 kept as is). */
    private static Map<String, String> headerParams(String value) {
        Map<String, String> params = new HashMap<>();
        int i = value.indexOf(';');
        while (i >= 0) {
            int eq = value.indexOf('=', i + 1);
            String key = value.substring(i + 1, eq).trim().toLowerCase(Locale.ROOT);
            int p = eq + 1;
            int end;
            if (p < value.length() && value.charAt(p) == '"') {
                end = value.indexOf('"', p + 1);
                params.put(key, value.substring(p + 1, end));
            } else {
                end = value.indexOf(';', p);
                params.put(key, (end < 0 ? value.substring(p) : value.substring(p, end)).trim());
            }
            i = end < 0 ? -1 : value.indexOf(';', end);
        }
        return params;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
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
