/*
 * Handles one HTTP request on an accepted socket by reading only the request line. It then serves
 * a bundled asset for /www paths, a help page of visible actions for /, or hands the query's
 * action parameter to the matching handler from the shared name-to-handler map. Responses are
 * written straight to the socket as HTTP/1.0 with hand-built headers, and the static helpers for
 * status headers and the dark-styled HTML page are reused by action handlers. start runs on the
 * calling thread, so the server's accept loop waits until it returns.
 */
package com.teltavio.jarvis.home.common.util.net.http.server;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.teltavio.jarvis.home.R;
import com.teltavio.jarvis.home.common.util.net.Network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.FileNameMap;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class HttpResponseThread {

    private Context context;
    private int serverPort;
    private Socket socket;
    /**
     * Held by reference from the server's map, so actions registered there are seen here.
     */
    private Map<String, HttpServerThread.HttpServerResponse> actionName2action;

    HttpResponseThread(Context context, int serverPort, Socket socket,
                       Map<String, HttpServerThread.HttpServerResponse> actionName2action) {
        super();
        this.serverPort = serverPort;
        this.socket = socket;
        this.context = context;
        this.actionName2action = actionName2action;
    }

    public void start() {


        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            // Headers and any body are never read. A null line, from a client that closed early,
            // makes the tokenizer throw, and the outer catch logs it.
            String firstLine = br.readLine();

            StringTokenizer tokenizer = new StringTokenizer(firstLine);
            String httpMethod = tokenizer.nextToken();
            String httpQueryString = tokenizer.nextToken();

            // Methods other than GET get no response; the finally block still closes the reader,
            // and closing a socket's input stream also closes the socket.
            if (httpMethod.equals("GET")) {

                if (httpQueryString.startsWith("/www")) {
                    AssetManager am = context.getAssets();
                    // Maps the URL path onto the assets folder: /www/index.html opens the asset
                    // www/index.html.
                    String www_file = httpQueryString.replace("/www", "www");

                    String mime = getMimeType(www_file);

                    try {
                        InputStream is = am.open(www_file);
                        sendTextFile(socket, mime, is);

                    } catch (FileNotFoundException fnfe) {
                        // A missing asset answers 404, with the requested name HTML-encoded before
                        // it is echoed.
                        PrintWriter pw = new PrintWriter(socket.getOutputStream(), true);
                        pw.println("HTTP/1.0 404 Not Found\r\n" +
                                "Content-type: text/html\r\n\r\n" +
                                "<html><head></head><body>" +
                                TextUtils.htmlEncode(www_file) + " not found</body></html>\n");
                        pw.close();
                    } catch (IOException ioe) {
                        String errorMessage = ioe.getMessage();
                        sendResponse(socket, "Error", errorMessage);
                    }
                } else if (httpQueryString.equals("/")) {

                    sendResponse(socket, context.getString(R.string.httpApiHelpTitle), usage());
                } else {
                    // Strips the leading slash, then the first question mark, so
                    // /?action=volume&level=5 becomes action=volume&level=5. Path text before the
                    // question mark stays attached to the first name: /x?action=a yields the name
                    // xaction, so no action is found.
                    String httpQueryStringWithoutFirstSlash = httpQueryString.replaceFirst("/", "");
                    String allParams = httpQueryStringWithoutFirstSlash.replaceFirst("\\?", "");

                    Map<String, String> keyValueParams = new HashMap<>();
                    String[] varNameWithValues = allParams.split("&");
                    for (String varValue : varNameWithValues) {
                        String[] couple = varValue.split("=");
                        // Pieces without exactly one equals sign, such as flag or a=b=c, are
                        // skipped; a repeated name keeps its last value.
                        if (couple.length == 2) {
                            String varName = URLDecoder.decode(couple[0], "UTF-8");
                            String value = URLDecoder.decode(couple[1], "UTF-8");
                            keyValueParams.put(varName, value);
                        }
                    }

                    String action = keyValueParams.get("action");
                    if(action != null) {
                        HttpServerThread.HttpServerResponse serverAction = actionName2action.get(action);
                        if(serverAction == null) {
                            // Encoded here because createHtmlResponse inserts title and content as
                            // given.
                            String escapedAction = TextUtils.htmlEncode(action);
                            sendResponse(socket, escapedAction, context.getString(R.string.httpApiInvalidAction, escapedAction));
                        } else {
                            // The handler writes the entire response itself, headers included.
                            serverAction.execute(socket, keyValueParams);
                        }
                    } else {
                        sendResponse(socket, context.getString(R.string.httpApiMissingAction), context.getString(R.string.httpApiMissingAction));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        }
    }

    /**
     * Tries the JDK's name-based guess first, then a fixed type for .js, then Android's extension
     * table, then the JDK file-name map; the result is still null when none of them knows the
     * extension.
     */
    public static String getMimeType(String www_file) {
        String mimetype = URLConnection.guessContentTypeFromName(www_file);
        if (mimetype == null && www_file.endsWith(".js")) {
            mimetype = "text/javascript";
        }

        if (mimetype == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(www_file);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimetype = mime.getMimeTypeFromExtension(extension);

            if (mimetype == null) {
                FileNameMap fileNameMap = URLConnection.getFileNameMap();
                mimetype = fileNameMap.getContentTypeFor(www_file);
            }
        }
        return mimetype;
    }

    @NonNull
    private String usage() {
        // One list entry per visible action, in the map's iteration order, which is the order
        // actions were added to the server.
        String usage = "<ul>";
        for (HttpServerThread.HttpServerResponse httpServersfunctions : actionName2action.values()) {

            if (httpServersfunctions.isVisible()) {

                String baseActionUrl = "http://" + Network.getIpAddress() + ":" + serverPort + "?"
                        + "action=" + httpServersfunctions.getActionName();

                String baseActionUrlWithParam = "";
                if (httpServersfunctions.getParamsExample() != null) {
                    String[] examplesParams = httpServersfunctions.getParamsExample().split("\n");
                    for (String exampleParam : examplesParams) {
                        if(exampleParam.trim().length() == 0)
                            continue;

                        baseActionUrlWithParam += "<a target='"
                                + httpServersfunctions.getActionName() + "' href="
                                + baseActionUrl + "&" + exampleParam + "> " + baseActionUrl + "&" + exampleParam
                                + " </a><br/>";
                    }
                } else {
                    baseActionUrlWithParam += "<a target='"
                            + httpServersfunctions.getActionName() + "' href = " + baseActionUrl
                            + "> " + baseActionUrl + " </a>";
                }

                String functionHelpDescription = "<li>" + "<b>"
                        + httpServersfunctions.getActionName() + ":" + "</b> "
                        + httpServersfunctions.getDescription() + "<br><u>" +
                        context.getString(R.string.examples)+ ":" +
                        "</u><br>"
                        + baseActionUrlWithParam + "</li><br/><br/>";
                usage = usage + functionHelpDescription;
            }
        }
        usage = usage + "</ul>";

        return usage;
    }

    /**
     * Writes only the status line and no-cache headers; callers must add Content-Type and the
     * blank line that ends the header block.
     */
    static void httpHeader(PrintWriter pw) {
        pw.println("HTTP/1.0 200");
        pw.println("Cache-Control: no-cache");
        pw.println("Expires: 0");
        pw.println("Pragma: no-cache");
    }

    /**
     * Sends title and content as a 200 text/html page; closing the writer also closes the socket.
     */
    private void sendResponse(Socket socket, String title, String htmlContent) {
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(socket.getOutputStream(), true);

            httpHeader(pw);
            pw.println("Content-Type: text/html");
            pw.println("");

            String htmlResponse = createHtmlResponse(title, htmlContent);

            pw.println(htmlResponse);

            pw.flush();
            pw.close();
        } catch (IOException e) {
            e.printStackTrace(pw);
        }

    }

    public static void sendTextFile(Socket socket, String mime, InputStream is) {
        PrintWriter pw = null;
        try {
            OutputStream os = new BufferedOutputStream(socket.getOutputStream());
            pw = new PrintWriter(os, true) ;

            // The headers are flushed through the writer first, so they reach the buffered stream
            // before any raw body bytes are written to os directly.
            pw.print("HTTP/1.0 200\r\n");
            pw.print("Content-Type: " + mime + "\r\n\r\n");
            pw.flush();

            // The file's bytes go out as they are, past the writer's character encoding.
            BufferedInputStream bis = new BufferedInputStream(is);
            for (int c = bis.read(); c != -1; c = bis.read()) {
                os.write(c);
            }
            bis.close();
        } catch (IOException e) {
            e.printStackTrace(pw);
        } finally {
            // This flush pushes the body bytes still held in the buffered stream out to the socket
            // before closing.
            if (pw != null) {
                pw.flush();
                pw.close();
            }
        }
    }

    /**
     * The title is used both as the page title and as the heading; neither the title nor the
     * content is escaped.
     */
    @NonNull
    public static String createHtmlResponse(String title, String htmlContent) {
        String htmlResponse = "<html>"
                + "<head>"
                + "<title>"
                + title
                + "</title>"
                + "<style>"
                + "body { background-color: #202020; color: #cccccc;}"
                + "a { color: #999999;}"
                + "a:link {color: #999999;}"
                + "a:visited {color: #999999;}"
                + "a:hover {color: #ffffff;}"
                + "</style>"
                + "</head>"
                + "<body><h1>"
                + title
                + "</h1><br/>"
                + htmlContent
                + "</body>"
                + "</html>";
        return htmlResponse;
    }

}
