/*
 * A Volley request whose body is multipart/form-data built from the parts a subclass returns in
 * getByteData. The raw NetworkResponse goes unchanged to the listener, and errors go to the error
 * listener through Volley.
 */
package com.norreria.service_advisor;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public abstract class VolleyMultipartRequest extends Request<NetworkResponse> {
    /**
     * Fixed per instance from the creation time, so the content type header and the body use the
     * same value. Part contents must not contain it.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    protected abstract Map<String, DataPart> getByteData();

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (Map.Entry<String, DataPart> entry : getByteData().entrySet()) {
            DataPart part = entry.getValue();
            // For example, part id holding 5 gives "--apiclient-<ms>", CRLF, "Content-Disposition:
            // form-data; name="id"", a blank line, then "5" and CRLF. Parts carry no per-part
            // Content-Type header.
            write(bos, ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\""
                    + (part.fileName == null ? "" : "; filename=\"" + part.fileName + "\"") + "\r\n\r\n").getBytes());
            write(bos, part.content);
            write(bos, "\r\n".getBytes());
        }
        // The closing delimiter ends with "--". An empty map yields just this line.
        write(bos, ("--" + boundary + "--\r\n").getBytes());
        return bos.toByteArray();
    }

    private static void write(ByteArrayOutputStream bos, byte[] bytes) {
        bos.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // A null cache entry means responses are never cached.
        return Response.success(response, null);
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    public static class DataPart {
        String fileName;
        byte[] content;

        public DataPart(String fileName, byte[] data) {
            this.fileName = fileName;
            content = data;
        }

        public DataPart(String text) {
            // A text part has no file name, so getBody writes no filename attribute. Text is
            // encoded with the default charset.
            content = text.getBytes();
        }
    }
}
