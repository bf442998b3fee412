/*
 * Exercises the app's handling of Parse push broadcasts. A RECEIVE broadcast is expected to store
 * News and post one notification, and an OPEN broadcast to start the screen tied to the payload's
 * uri. Tests that inspect network traffic first call startWithServer. It starts a loopback HTTP
 * server that records each request as one line, adds an interceptor that rewrites every Parse URL
 * to that server, and restarts the application. sent then filters the recorded lines by API path,
 * and tearDown stops the server and removes the interceptor.
 */
package ch.dolphin.api.push.parse;

import static ch.dolphin.alarm.ShopFragmentTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.parse.Parse;
import com.parse.http.ParseHttpRequest;
import com.parse.http.ParseNetworkInterceptor;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import ch.dolphin.AppReset;
import ch.dolphin.alarm.IntroActivity;
import ch.dolphin.alarm.MainActivity;
import ch.dolphin.atur.R;
import ch.dolphin.model.News;
import ch.dolphin.model.NewsController;

/**
 * Push news as Parse delivers them, and the registration with a Parse server (a loopback server
 * of the test's own).
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server's handler threads add to this list while the test thread reads it, so the list is
     * synchronized and sent iterates it under its lock.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private ParseNetworkInterceptor interceptor;

    @After
    public void tearDown() {
        AppReset.reset();
        // server stays null in tests that never call startWithServer; the interceptor is only set
        // together with it.
        if (server != null) {
            server.stop(0);
            Parse.removeParseNetworkInterceptor(interceptor);
        }
    }

    /** Starts the application again with Parse pointed at a loopback server that records each request. */
    private void startWithServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The \A delimiter matches only at the start of input, so next returns the whole body
            // as one token; an empty body has no token, hence the hasNext check.
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            // Each record reads "METHOD /path appId body", so tests can search by path,
            // application id and JSON fields with contains.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("X-Parse-Application-Id") + " " + (body.hasNext() ? body.next() : ""));
            // Every request gets the same success reply, a saved object with an objectId and
            // timestamps.
            byte[] answer = "{\"objectId\":\"i1\",\"createdAt\":\"2020-01-01T00:00:00.000Z\",\"updatedAt\":\"2020-01-01T00:00:00.000Z\"}".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length passed is the byte count of the UTF-8 answer, as sendResponseHeaders
            // expects.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        final String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        interceptor = chain -> {
            ParseHttpRequest request = chain.getRequest();
            // The regex swaps only the scheme and authority, up to the first slash, for base,
            // keeping the path and query, so every Parse call lands on the loopback server.
            return chain.proceed(new ParseHttpRequest.Builder(request).setUrl(request.getUrl().replaceFirst("^https?://[^/]+", base)).build());
        };
        // Granted at install time on a device; Parse queues the open report only with it.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        // Order matters here: the reset clears earlier state, and the interceptor must be added
        // before onCreate so the requests the start-up sends are already redirected.
        AppReset.reset();
        Parse.addParseNetworkInterceptor(interceptor);
        app.onCreate();
    }

    /**
     * Joins one line per recorded request whose path contains "/1/" followed by path, e.g.
     * "classes/_Installation"; returns "" when none match.
     */
    private String sent(String path) {
        StringBuilder all = new StringBuilder();
        synchronized (requests) {
            for (String request : requests) {
                if (request.contains(" /1/" + path)) {
                    all.append(request).append('\n');
                }
            }
        }
        return all.toString();
    }

    private void push(String action, String data) {
        // setPackage makes the broadcast explicit to this app's receivers, and the payload travels
        // as a JSON string in the com.parse.Data extra. Idling then lets receivers dispatched on
        // the main looper run.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("com.parse.Data", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(String uri) {
        // push_hash is "h" plus the uri's hashCode, so each uri yields a predictable hash that the
        // open report can be searched for. The uri is inserted unescaped, so it must not contain
        // quotes.
        push("com.parse.push.intent.OPEN", "{\"alert\":\"A\",\"push_hash\":\"h" + uri.hashCode() + "\",\"uri\":\"" + uri + "\"}");
    }

    @Test
    public void registrationSavesChannelAndLanguage() throws Exception {
        startWithServer();
        // Registration is sent in the background, so await polls until an installation request
        // carries both the language and the news channel.
        await(() -> sent("classes/_Installation").contains("\"language\":\"en\"") && sent("classes/_Installation").contains("\"news\""));
        String installation = sent("classes/_Installation");
        // The spaces around the application id pin it to the header field of the record.
        assertTrue(installation.contains(" " + app.getString(R.string.api_code_parse_application_id) + " "));
        assertTrue(installation.contains("\"channels\""));
        assertTrue(installation.contains("\"deviceType\":\"android\""));
        assertFalse(installation.contains("edition"));
    }

    @Test
    public void receiveStoresNews() throws Exception {
        // The expiry is sent in seconds, one hour ahead; the stored news is expected to hold it in
        // milliseconds, hence the times 1000 below.
        long expired = System.currentTimeMillis() / 1000 + 3600;
        push("com.parse.push.intent.RECEIVE", "{\"title\":\"T\",\"alert\":\"A\",\"uri\":\"atur-shop\",\"timestampExpired\":" + expired + "}");
        News news = NewsController.getInstance(app).getLatestNews();
        assertEquals("T", news.getTitle());
        assertEquals("A", news.getText());
        assertEquals("atur-shop", news.getUri());
        assertEquals(expired * 1000, news.getTimestampExpired());
        // The creation time is set on receipt, so it must lie within the last minute.
        assertTrue(System.currentTimeMillis() - news.getTimestampCreated() < 60000);
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** Seconds or milliseconds, else 30 days from now; a malformed payload stores nothing. */
    @Test
    public void expiryRules() throws Exception {
        long now = System.currentTimeMillis();
        // Titles 1 and 2 send the same day-ahead expiry in seconds and in milliseconds. Title 3
        // sends zero, 4 sends none and 5 sends a string, and the last payload is truncated JSON.
        long expired = now + DAY;
        for (String json : new String[] {"{\"title\":\"1\",\"timestampExpired\":" + expired / 1000 + "}",
                "{\"title\":\"2\",\"timestampExpired\":" + expired + "}", "{\"title\":\"3\",\"timestampExpired\":0}",
                "{\"title\":\"4\"}", "{\"title\":\"5\",\"timestampExpired\":\"soon\"}", "{\"title\":"}) {
            push("com.parse.push.intent.RECEIVE", json);
        }
        // Only four of the six payloads are expected stored, so the string expiry and the
        // truncated JSON both store nothing; ordering by title keeps the remaining news in the
        // order sent.
        List<News> news = NewsController.getInstance(app).getNews(" ORDER BY title");
        assertEquals(4, news.size());
        // The seconds form loses the sub-second part: for example, 1,700,000,000,123 ms is sent as
        // 1,700,000,000 and stored as 1,700,000,000,000.
        assertEquals(expired / 1000 * 1000, news.get(0).getTimestampExpired());
        assertEquals(expired, news.get(1).getTimestampExpired());
        // Titles 3 and 4, with a zero or missing expiry, default to 30 days from now, allowing one
        // minute of slack.
        for (int i = 2; i < 4; i++) {
            assertTrue(Math.abs(news.get(i).getTimestampExpired() - now - 30 * DAY) < 60000);
        }
    }

    @Test
    public void openStartsTaggedScreenAndReportsTheOpen() throws Exception {
        startWithServer();
        open("atur-shop");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("ExtraCategory", -1));
        // The open report is sent in the background, so the check polls for an AppOpened event
        // with this uri's hash; startWithServer granted the network-state permission it needs.
        await(() -> sent("events/AppOpened").contains("\"push_hash\":\"h" + "atur-shop".hashCode() + "\""));
    }

    /** Tags open their screens, an empty uri nothing, another uri goes to Parse's own handling. */
    @Test
    public void openedUris() {
        // This test never calls startWithServer, so only started activities are checked, not
        // traffic.
        open("atur-intro");
        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        open("atur-feedback");
        Intent feedback = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(5, feedback.getIntExtra("ExtraCategory", -1));
        // getNextStartedActivity pops each recorded intent, so a null after both opens means
        // neither an empty uri nor a missing one started anything.
        open("");
        push("com.parse.push.intent.OPEN", "{\"alert\":\"A\"}");
        assertNull(shadowOf(app).getNextStartedActivity());
        // A web uri is not a tag, and the app itself starts no activity for it.
        open("https://news.example/1");
        assertNull(shadowOf(app).getNextStartedActivity());
        // Only known atur- tags map to intents; an unknown tag is reported unavailable and yields
        // a null intent.
        assertFalse(PushIntent.isTagAvailable("atur-other"));
        assertNull(PushIntent.getIntent(app, "atur-other"));
    }
}
