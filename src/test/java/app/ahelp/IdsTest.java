/*
 * Covers how the registered user id reaches Ids callbacks. An id already stored is handed to later
 * callbacks without another register call. An id the server gives but the database cannot store is
 * not handed on. A refused register is tried a limited number of times while other callbacks wait.
 * Also checks how HTTP codes map to ResultStatus.
 */
package app.ahelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class IdsTest extends AHelpTestBase {

    @Test
    public void idsAvailableLaterGetsTheStoredId() {
        String userId = buildRegistered();

        Ids later = new Ids();
        AHelp.getInstance().idsAvailable(later);
        waitFor(() -> later.ids.size() == 1);

        assertEquals(userId, later.ids.get(0));
        // One device on the server shows that the later callback was served from storage, not by a
        // second register.
        assertEquals(1, server.devices().size());
    }

    @Test
    public void anIdThatCannotBeStoredIsNotHandedOn() {
        // A directory where the database file belongs: every open of it fails.
        assertTrue(app.getDatabasePath("ahelp.db").mkdirs());

        Ids ids = new Ids();
        build(ids);
        waitFor(() -> ids.unavailable == 1);

        assertTrue(ids.ids.isEmpty());
        // The server did register the device, yet no id is handed on, because it could not be
        // stored locally.
        assertEquals(1, server.devices().size());
    }

    @Test
    public void refusedRegisterIsTriedThreeTimesWhileCallsWaitInTheQueue() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        // This server listens on a free local port and answers every request with 503, counting
        // each attempt.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            attempts.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        refusing.start();
        System.setProperty(AHelpRestClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
        try {
            Ids first = new Ids();
            build(first);
            // Three more callbacks are queued while the first registration is still failing.
            Ids[] queued = {new Ids(), new Ids(), new Ids()};
            for (Ids ids : queued)
                AHelp.getInstance().idsAvailable(ids);

            waitFor(() -> queued[2].unavailable == 1);
            // Four waiting callbacks cost only three attempts, and each callback is told
            // unavailable exactly once.
            assertEquals(3, attempts.get());
            assertEquals(1, first.unavailable);
            assertEquals(1, queued[0].unavailable);
            assertEquals(1, queued[1].unavailable);
            assertTrue(first.ids.isEmpty() && queued[2].ids.isEmpty());

            // With the queue empty the count starts again, so the next call reaches the server.
            Ids again = new Ids();
            AHelp.getInstance().idsAvailable(again);
            waitFor(() -> again.unavailable == 1);
            // After the queue has drained, one new call gives exactly one more attempt: 3 + 1 = 4.
            assertEquals(4, attempts.get());
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void resultStatusFromHttpCodes() {
        // Both 401 and 403 map to UNAUTHORIZED, while 404 and 0 fall through to UNKNOWN_ERROR.
        assertEquals(RemoteRepository.ResultStatus.SUCCESS, RemoteRepository.ResultStatus.getResultStatus(204));
        assertEquals(RemoteRepository.ResultStatus.SERVER_ERROR, RemoteRepository.ResultStatus.getResultStatus(503));
        assertEquals(RemoteRepository.ResultStatus.TIMEOUT, RemoteRepository.ResultStatus.getResultStatus(408));
        assertEquals(RemoteRepository.ResultStatus.UNAUTHORIZED, RemoteRepository.ResultStatus.getResultStatus(401));
        assertEquals(RemoteRepository.ResultStatus.UNAUTHORIZED, RemoteRepository.ResultStatus.getResultStatus(403));
        assertEquals(RemoteRepository.ResultStatus.UNKNOWN_ERROR, RemoteRepository.ResultStatus.getResultStatus(404));
        assertEquals(RemoteRepository.ResultStatus.UNKNOWN_ERROR, RemoteRepository.ResultStatus.getResultStatus(0));
    }
}
