/*
 * Runs a minimal HTTP server on its own thread. The accept loop hands each connection to an
 * HttpResponseThread along with the registered actions, which are kept in insertion order and
 * keyed by action name. Actions extend HttpServerResponse, or HttpServerAction to return just HTML
 * content. startServer clears the stop flag and starts the thread, and stopServer sets the flag
 * and closes the listening socket to break the blocking accept.
 */
package com.teltavio.jarvis.home.common.util.net.http.server;

import android.content.Context;

import com.teltavio.jarvis.home.common.util.LogFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpServerThread extends Thread {

    public static final int DEFAULT_PORT = 8181;

    /**
     * Checked once per accepted connection; setting it alone does not wake a blocked accept.
     */
    private boolean stopRequired = false;

    private int port;
    private Context context;
    private LogFile logFile;
    private Map<String, HttpServerResponse> actionName2action;
    private ServerSocket httpServerSocket;

    public HttpServerThread(Context context, int port) {
        this.context = context;
        this.port = port;
        logFile = new LogFile(context, "HttpServer");
        actionName2action = new LinkedHashMap<String, HttpServerResponse>();
    }

    /**
     * A later action with the same name replaces the earlier one but keeps its original place in
     * the help listing.
     */
    public void addAction(HttpServerResponse s) {
        actionName2action.put(s.getActionName(), s);
    }

    /**
     * Interrupting the thread does not end accept, hence the close: accept then throws, run logs
     * the exception and the thread ends.
     */
    public void stopServer() {
        stopRequired = true;
        interrupt();
        try {
            // needed to interrupt accept()
            httpServerSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        logFile.write("Stop");
    }

    /**
     * A Thread can be started only once, so restarting after stopServer needs a new instance.
     */
    public void startServer() {
        stopRequired = false;
        logFile.write("Start on port: " + port);
        start();
    }

    @Override
    public void run() {


        try {
            httpServerSocket = new ServerSocket(port);

            while (!stopRequired) {
                Socket socket = httpServerSocket.accept();

                if (socket == null) {
                    continue;
                }
                // Its start is synchronous, so each request is handled completely before the next
                // accept.
                HttpResponseThread httpResponseThread = new HttpResponseThread(
                        context, port, socket, actionName2action);
                httpResponseThread.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Describes one action. Its name is the query value that selects it, visible decides whether
     * it is listed on the help page, and paramsExample holds newline-separated query fragments
     * shown there as example links.
     */
    public static abstract class HttpServerResponse {

        private boolean visible;
        private String actionName;
        private String description;

        private String paramsExample;

        public HttpServerResponse(boolean visible, String actionName,
                                  String description, String paramsExample) {
            super();
            this.visible = visible;
            this.actionName = actionName;
            this.description = description;
            this.paramsExample = paramsExample;
        }

        public String getActionName() {
            return actionName;
        }

        public String getDescription() {
            return description;
        }

        public String getParamsExample() {
            return paramsExample;
        }

        public boolean isVisible() {
            return visible;
        }

        public abstract void execute(Socket socket, Map<String, String> keyValueParams) throws FileNotFoundException, UnsupportedEncodingException;

    }

    public static abstract class HttpServerAction extends HttpServerResponse {


        public HttpServerAction(boolean visible, String actionName,
                               String description, String paramsExample) {
            super(visible, actionName, description, paramsExample);
        }




        /**
         * The autoflushing writer sends the status and Content-Type lines before the subclass's
         * execute runs. The HTML that execute returns becomes the body of a page titled with the
         * action name. If anything throws, the stack trace is written to the same writer.
         */
        @Override
        public void execute(Socket socket, Map<String, String> keyValueParams) {
            PrintWriter pw = null;
            try {
                pw = new PrintWriter(socket.getOutputStream(), true);

                HttpResponseThread.httpHeader(pw);
                pw.println("Content-Type: text/html");


                String htmlResponse = HttpResponseThread.createHtmlResponse(getActionName(), execute(keyValueParams));

                pw.println();
                pw.println(htmlResponse);

                pw.flush();
                pw.close();
            } catch (Exception e) {
                e.printStackTrace(pw);
            } finally {
                if (pw != null) {
                    pw.close();
                }
            }
        }

        public abstract String execute(Map<String, String> keyValueParams);
    }
}
