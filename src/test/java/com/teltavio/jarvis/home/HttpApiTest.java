/*
 * Drives the app's built-in HTTP API end to end. Each test turns the server on in preferences at a
 * freshly found port, starts the service through Host, then sends raw GET requests over a socket
 * and checks both the answer text and the effects on the speech engine, broadcasts, preferences
 * and the service's life. Host.run() after a request lets the main looper process what the request
 * triggered before those effects are checked.
 */
package com.teltavio.jarvis.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebView;

import com.teltavio.jarvis.home.common.MainActivity;
import com.teltavio.jarvis.home.common.RestartReceiver;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {

    /**
     * Found fresh in setUp and written to the port preference before any service starts, so each
     * test's server binds its own port.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Binding port 0 and closing the socket at once yields a port number that is free, for the
        // app's server to bind next.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // commit() writes synchronously, so the service reads both values when it starts.
        Host.prefs().edit().putBoolean("EnableHttpServerKey", true).putString("HttpServerPortKey", "" + port).commit();
    }

    @After
    public void tearDown() {
        // Stopping the service frees the port and waits out any pending listening watchdog, so
        // nothing from this test answers in the next one.
        Host.stopService();
    }

    /** A GET as a browser sends it; the whole answer, headers included. */
    private String get(String path) throws IOException {
        // The server may not be listening yet when the first request goes out, so refused
        // connections are retried every 50 ms for up to 5 s, after which the last failure is
        // rethrown.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                // Reading until end of stream below relies on the server closing the connection
                // after its answer, as HTTP/1.0 does by default.
                socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                for (int c = in.read(); c != -1; c = in.read()) {
                    answer.write(c);
                }
                return answer.toString("UTF-8");
            } catch (IOException notYetListening) {
                if (System.currentTimeMillis() > end) {
                    throw notYetListening;
                }
                Host.sleep(50);
            }
        }
    }

    @Test
    public void apiAnswersItsActions() throws Exception {
        MainActivity main = Host.launchMain(true);
        Host.startService();
        WebView address = main.findViewById(R.id.httpServerUrlId);
        // The screen shows the server address as an HTML link whose text ends with the port.
        assertTrue(shadowOf(address).getLastLoadData().data.contains(":" + port + "</a>"));

        String help = get("/");
        assertTrue(help, help.startsWith("HTTP/1.0 200") && help.contains("<h1>HTTP API</h1>"));
        assertTrue(help, help.contains(":" + port + "?action=tts&message=Hello"));
        // The log actions are left out of the help page, though the server answers them, as the
        // log test shows.
        assertFalse(help, help.contains("action=logOn"));

        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A named voice gives the status page's TTS section a known name to show.
        engine.setVoice(new Voice("english", Locale.UK, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        String status = get("/?action=status");
        assertTrue(status, status.contains("<b>Hotword: </b>Jarvis<br/>") && status.contains("<b>Http Server Port: </b>" + port));
        assertTrue(status, status.contains("<h2>TTS</h2><b>Name: </b>english<br/>") && status.contains("<h2>Android</h2>"));

        // The '+' in the query arrives as a space; the answer echoes the message before OK, and
        // the speech happens only once Host.run() lets the looper process it.
        assertTrue(get("/?action=tts&message=hello+there").contains("hello there<br/>OK"));
        Host.run();
        assertEquals("hello there", shadowOf(engine).getLastSpokenText());

        assertTrue(get("/?action=sleep").contains("OK"));
        Host.run();
        // The last broadcast sent is the state change that the sleep action produced.
        Intent state = shadowOf(Host.app()).getBroadcastIntents().get(shadowOf(Host.app()).getBroadcastIntents().size() - 1);
        assertEquals("sleeping", state.getStringExtra(JarvisControlerService.EVENT_STATE_CHANGE_MSG_PARAM));

        assertTrue(get("/?action=changeVolume&volume=50").contains("available in the pro version only"));

        // restart sends the restart broadcast while the service keeps running.
        assertTrue(get("/?action=restart").contains("OK"));
        Host.run();
        boolean restartSent = false;
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            restartSent |= RestartReceiver.restartAction.equals(sent.getAction());
        }
        assertTrue(restartSent);
        assertNotNull(Host.service());

        // kill ends the service, finishes the main screen and closes the listening port, so a new
        // connection must be refused.
        assertTrue(get("/?action=kill").contains("OK"));
        Host.run();
        assertEquals(null, Host.service());
        assertTrue(main.isFinishing());
        try {
            new Socket("127.0.0.1", port).close();
            throw new AssertionError("the port is still open");
        } catch (IOException closed) {
            // stopping the service closed the port
        }
    }

    @Test
    public void logCanBeTurnedOnViewedAndOff() throws Exception {
        Host.startService();
        get("/?action=logOn");
        // The preference is already on when logOn is answered, before any Host.run().
        assertTrue(Host.prefs().getBoolean("ActiveLogKey", false));
        get("/?action=tts&message=caf%C3%A9");
        get("/?action=sleep");
        // Running the looper lets the service write the events it received to the log.
        Host.run();
        String log = get("/?action=viewLog");
        // viewLog answers as plain text, and each line names its component between bars.
        assertTrue(log, log.contains("Content-Type: text/plain") && log.contains("| JarvisControlerService | Receive: "));
        // The file's bytes are served as they are
        byte[] file = Files.readAllBytes(new File(Host.app().getFilesDir(), "JarvisHome.log").toPath());
        // The body must equal the file's bytes decoded as UTF-8, so the non-ASCII text from the
        // tts request above has to come back unchanged.
        assertTrue(log, log.endsWith("\r\n\r\n" + new String(file, "UTF-8")));

        get("/?action=logOff");
        assertFalse(Host.prefs().getBoolean("ActiveLogKey", true));
    }

    @Test
    public void errorsAnswerTheirMessages() throws Exception {
        Host.startService();
        // An unknown action is echoed back with its HTML characters escaped.
        assertTrue(get("/?action=<b>").contains("Invalid action: &lt;b&gt;"));
        // A query without an action gets its own error page.
        assertTrue(get("/?message=hello").contains("<h1>Missing action</h1>"));
        String missingFile = get("/www/index.html");
        // A path the server has no file for is answered with 404.
        assertTrue(missingFile, missingFile.startsWith("HTTP/1.0 404 Not Found"));
    }
}
