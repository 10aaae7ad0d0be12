/*
 * Serves files from the export directory over HTTP on the given port, using NanoHTTPD. serve maps
 * the request path onto getExportDir, treats an empty path as index.html, and streams the file as
 * a chunked response whose MIME type is chosen by extension. Paths containing "..", and any
 * failure to open the file, fall through to NanoHTTPD's default serve.
 */
package com.yc.exportapk.utils;

import android.content.Context;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileInputStream;

public class HttpServer extends NanoHTTPD {

    public static final String MIME_CSS = "text/css";
    public static final String MIME_DEFAULT_BINARY = "application/octet-stream";
    public static final String MIME_GIF = "image/gif";
    public static final String MIME_HTML = "text/html";
    public static final String MIME_JPEG = "image/jpeg";
    public static final String MIME_JS = "application/javascript";
    public static final String MIME_JSON = "application/json";
    public static final String MIME_PLAINTEXT = "text/plain";
    public static final String MIME_PNG = "image/png";
    public static final String MIME_SVG = "image/svg+xml";
    public static final String MIME_XML = "text/xml";
   private  static final String TAG="YcGameSDK";
    public HttpServer(Context c, int port) {
        super(port);
        mContext = c;
    }

    public Context mContext;

    @Override
    public Response serve(IHTTPSession session) {

        String url = session.getUri();
        try {
            // Drops the leading "/" so the path can be appended to the export directory.
            String path = url.substring(1);


            if (path.isEmpty()) {
                path="index.html";
            }

            // 只允许访问导出目录内的文件
            if (path.contains("..")) {
                return super.serve(session);
            }

            String file = CommonUtils.getExportDir() + "/" + path;
            // A missing file throws FileNotFoundException, which the catch below turns into the
            // default response.
            FileInputStream fis = new FileInputStream(file);

            // The HTML type follows the resolved path, so a request for "/" is sent as text/html.
            if (path.endsWith(".html")){
                return newChunkedResponse(Response.Status.OK,MIME_HTML, fis);

            } else if (url.endsWith(".gif")){
                return newChunkedResponse(Response.Status.OK, MIME_GIF,fis);

            } else if (url.endsWith(".png")){
                return newChunkedResponse(Response.Status.OK, MIME_PNG,fis);

            } else if (url.endsWith(".jpg")){
                return newChunkedResponse(Response.Status.OK, MIME_JPEG,fis);

            } else if (url.endsWith(".js")){
                return newChunkedResponse(Response.Status.OK, MIME_JS,fis);

            } else if (url.endsWith(".json")){
                return newChunkedResponse(Response.Status.OK, MIME_JSON,fis);

            } else if (url.endsWith(".css")){
                return newChunkedResponse(Response.Status.OK, MIME_CSS,fis);

            } else if (url.endsWith(".mp3") || url.endsWith(".ogg")){
                return newChunkedResponse(Response.Status.OK, MIME_DEFAULT_BINARY,fis);

            } else if (url.endsWith(".xml")){
                return newChunkedResponse(Response.Status.OK, MIME_XML,fis);

            } else if (url.endsWith(".svg")){
                return newChunkedResponse(Response.Status.OK, MIME_SVG,fis);

            } else if (url.endsWith(".apk")){
                // APKs are sent as a binary stream, so browsers download them rather than display
                // them.
                return newChunkedResponse(Response.Status.OK, MIME_DEFAULT_BINARY,fis);

            } else {
                // Any extension not listed above is served as plain text.
                return newChunkedResponse(Response.Status.OK, MIME_PLAINTEXT,fis);
            }




        } catch (Exception e) {

            Log.d(TAG, e.getMessage());
        }

        return super.serve(session);
    }
}
