/* Stand-in for the old NanoHTTPD base class of HLSProxyServer: keeps its API (serve with
 * Properties, Response with "200 OK" style status) and hands the HTTP work to
 * org.nanohttpd:nanohttpd 2.3.1, serving on 127.0.0.1. */
package com.calritec.uyaniktvlib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import fi.iki.elonen.NanoHTTPD.Response.Status;

public abstract class NanoHTTPD {

    private final fi.iki.elonen.NanoHTTPD mServer;

    /**
     * Starts serving at once; the root folder is not used.
     */
    public NanoHTTPD(int port, File wwwroot) throws IOException {
        mServer = new fi.iki.elonen.NanoHTTPD("127.0.0.1", port) {
            @Override
            @SuppressWarnings("deprecation")
            public Response serve(IHTTPSession session) {
                NanoHTTPD.Response r = NanoHTTPD.this.serve(session.getUri(), session.getMethod().name(),
                        properties(session.getHeaders()), properties(session.getParms()), new Properties());
                Status status = Status.lookup(Integer.parseInt(r.status.substring(0, 3)));
                return r.data != null ? newChunkedResponse(status, r.mimeType, r.data)
                        : newFixedLengthResponse(status, r.mimeType, r.text);
            }
        };
        mServer.start();
    }

    /**
     * uri comes without its query string; parms holds the query parameters; files stays empty.
     */
    public abstract Response serve(String uri, String method, Properties header, Properties parms, Properties files);

    public void stop() {
        mServer.stop();
    }

    private static Properties properties(Map<String, String> map) {
        Properties p = new Properties();
        p.putAll(map);
        return p;
    }

    public static class Response {
        final String status;
        final String mimeType;
        final String text;
        final InputStream data;

        public Response(String status, String mimeType, String text) {
            this.status = status;
            this.mimeType = mimeType;
            this.text = text;
            this.data = null;
        }

        public Response(String status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.text = null;
            this.data = data;
        }
    }
}
