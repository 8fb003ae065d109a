package com.neusoft.nmaf.network.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The parameters of a request: in the query of a GET, in the body of a POST. The body is
 * url-encoded, or multipart/form-data once a file is put. Null values are left out.
 */
public class RequestParams {

    private static final String CRLF = "\r\n";

    private final LinkedHashMap<String, List<String>> urlParams = new LinkedHashMap<String, List<String>>();
    /** file parameters, by name: the file's path */
    private final LinkedHashMap<String, String> fileParams = new LinkedHashMap<String, String>();
    private transient String boundary;

    /** Sets the parameter, replacing any value it had. */
    public void put(String key, String value) {
        if (key != null && value != null) {
            List<String> values = new ArrayList<String>();
            values.add(value);
            urlParams.put(key, values);
        }
    }

    /** Sets the parameter to the value's text: a number, a flag, an edit box's text... */
    public void put(String key, Object value) {
        if (value != null) {
            put(key, value.toString());
        }
    }

    /** Sends the file as a part of a multipart body; the file must exist. */
    public void put(String key, File file) throws FileNotFoundException {
        if (file == null || !file.exists()) {
            throw new FileNotFoundException(file == null ? "null" : file.getPath());
        }
        if (key != null) {
            fileParams.put(key, file.getPath());
        }
    }

    /** Adds one more value to the parameter, keeping those it had. */
    public void add(String key, String value) {
        if (key != null && value != null) {
            List<String> values = urlParams.get(key);
            if (values == null) {
                values = new ArrayList<String>();
                urlParams.put(key, values);
            }
            values.add(value);
        }
    }

    public boolean has(String key) {
        return urlParams.containsKey(key) || fileParams.containsKey(key);
    }

    /** The parameters url-encoded, as in a query; a file shows as its name. */
    @Override
    public String toString() {
        StringBuilder query = new StringBuilder(encode());
        for (Map.Entry<String, String> file : fileParams.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(file.getKey()).append('=')
                    .append(new File(file.getValue()).getName());
        }
        return query.toString();
    }

    /** The url with the parameters added to its query. */
    String appendTo(String url) {
        String query = encode();
        if (query.length() == 0) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    String contentType() {
        if (fileParams.isEmpty()) {
            return "application/x-www-form-urlencoded; charset=UTF-8";
        }
        return "multipart/form-data; boundary=" + boundary();
    }

    long contentLength() throws IOException {
        long length = 0;
        for (Object piece : body()) {
            length += piece instanceof File ? ((File) piece).length() : ((byte[]) piece).length;
        }
        return length;
    }

    void writeTo(OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (Object piece : body()) {
            if (piece instanceof File) {
                InputStream in = new FileInputStream((File) piece);
                try {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            } else {
                out.write((byte[]) piece);
            }
        }
    }

    /** The body in order: byte arrays and the files whose contents go between them. */
    private List<Object> body() throws IOException {
        List<Object> pieces = new ArrayList<Object>();
        if (fileParams.isEmpty()) {
            pieces.add(encode().getBytes("UTF-8"));
            return pieces;
        }
        String dashes = "--" + boundary();
        for (Map.Entry<String, List<String>> param : urlParams.entrySet()) {
            for (String value : param.getValue()) {
                pieces.add((dashes + CRLF
                        + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + CRLF
                        + "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF
                        + value + CRLF).getBytes("UTF-8"));
            }
        }
        for (Map.Entry<String, String> param : fileParams.entrySet()) {
            File file = new File(param.getValue());
            String type = URLConnection.guessContentTypeFromName(file.getName());
            pieces.add((dashes + CRLF
                    + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"; filename=\"" + file.getName() + "\"" + CRLF
                    + "Content-Type: " + (type != null ? type : "application/octet-stream") + CRLF + CRLF).getBytes("UTF-8"));
            pieces.add(file);
            pieces.add(CRLF.getBytes("UTF-8"));
        }
        pieces.add((dashes + "--" + CRLF).getBytes("UTF-8"));
        return pieces;
    }

    private String encode() {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, List<String>> param : urlParams.entrySet()) {
                for (String value : param.getValue()) {
                    query.append(query.length() == 0 ? "" : "&")
                            .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(value, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    private String boundary() {
        if (boundary == null) {
            boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        }
        return boundary;
    }
}
