/*
 * Exercises the networked parts of the game against a ParkServer that is started on a free
 * loopback port before each test and stopped after it. The tests cover the clock sync, a visit to
 * the park stored under friend "1" and the record sent back from it, play with the server gone,
 * and HttpRequest's GET, POST and redirect handling against an HttpServer built inside the test.
 * startServer points GameScreen.server at the new port, so the game's requests in a test reach
 * that instance. Helpers from GameTest drive the game state, and waitFor and visit poll because
 * the requests are checked by polling.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OnlineTest extends GameTest
{
    ParkServer server;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one; port()
        // reads back the port that was bound.
        server = new ParkServer(0);
        // This is set after the server starts, so the URL carries the real bound port.
        GameScreen.server = "http://localhost:" + server.port() + "/";
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /**
     * Polls every 10 ms for at most 500 rounds, about 5 s, then returns even if the request is
     * still busy, so the assertions that follow fail instead of hanging.
     */
    static void waitFor(final HttpRequest request) throws Exception
    {
        for (int i = 0; i < 500 && request.isBusy(); i++)
        {
            Thread.sleep(10);
        }
    }

    /**
     * Presses input 16, then alternates a 10 ms sleep with 100 ms of game time until
     * GameScreen.visit is null or 500 rounds have passed.
     */
    static void visit() throws Exception
    {
        press(16);
        for (int i = 0; i < 500 && GameScreen.visit != null; i++)
        {
            Thread.sleep(10);
            run(100);
        }
    }

    @Test
    public void theClockSyncsAtStartAndTheTimersCatchUp()
    {
        newPark();
        // Back-dates the known server time by 60 s, so after the sync the gap is credited as at
        // least 60000 ms of play time.
        GameScreen.serverTime = System.currentTimeMillis() - 60000;
        new TimeSyncTask().run();
        assertNotNull(GameScreen.serverTimeText);
        run(100);
        assertTrue(GameScreen.playTime >= 60000);
        // That credited minute is enough for the first habitat's slot to reach state 4 and for its
        // counter to reach 10.
        assertEquals(4, outpost(2, 0).getSlot(0).stateKind);
        assertTrue(outpost(2, 0).getCounter() >= 10);
    }

    @Test
    public void aFriendIsVisitedBredWithAndLeft() throws Exception
    {
        newPark();
        // The entity array and the creature are kept so the end of the test can check that leaving
        // restores these same objects.
        final MapEntity[] own = MapEntity.entityList;
        final ActorSprite mine = outpost(2, 0).getSlot(0);
        visit();
        assertEquals(1, GameScreen.activeSlot);
        assertEquals(2, count(0));
        final Outpost cave = outpost(3, 0);
        final ActorSprite a = outpost(2, 0).getSlot(0);
        final ActorSprite b = outpost(2, 1).getSlot(0);
        tapOn(cave);
        // The pressed code is 200 plus the entity's index in entityList, so a is chosen and then
        // b, before press(14).
        press(200 + java.util.Arrays.asList(MapEntity.entityList).indexOf(a));
        tapOn(cave);
        press(200 + java.util.Arrays.asList(MapEntity.entityList).indexOf(b));
        tapOn(cave);
        press(14);
        // Coins rise from the starting 500 by column 1 of row 0 of table 36.
        assertEquals(500 + GameScreen.tableOf(36)[0][1], GameScreen.coins);
        assertEquals(4, cave.stateKind);
        assertSame(outpost(2, 0), a.getHost());
        // the park goes back with both parents home (column 4) from the cave, id 4 (column 5)
        for (int i = 0; i < 500 && server.parks.get("1").indexOf("0 12 1 1 4 3 4 ") < 0; i++)
        {
            Thread.sleep(10);
        }
        // The record is sent in the background, so the loop above waits up to about 5 s for the
        // second record before both are checked.
        assertTrue(server.parks.get("1").indexOf("0 11 0 1 4 2 4 ") >= 0);
        assertTrue(server.parks.get("1").indexOf("0 12 1 1 4 3 4 ") >= 0);
        // Input 17 leaves the friend's park: the own array, slot 0 and the same creature object
        // are back.
        press(17);
        assertSame(own, MapEntity.entityList);
        assertEquals(0, GameScreen.activeSlot);
        assertSame(mine, outpost(2, 0).getSlot(0));
    }

    @Test
    public void withTheServerStoppedTheParkPlaysAndVisitFails() throws Exception
    {
        newPark();
        // With the server stopped before any request, the time fetch yields null and the visit
        // shows the notice from text row 18.
        server.stop();
        assertNull(GameBase.fetchServerTime());
        visit();
        assertEquals(0, GameScreen.activeSlot);
        assertEquals(GameScreen.getTextAt(18, 0), GameScreen.notice);
        // Five seconds of play still raise the habitat counter, so the failed visit does not halt
        // the game.
        run(5000);
        assertTrue(outpost(2, 0).getCounter() > 0);
    }

    @Test
    public void requestsGetPostAndFollowRedirects() throws Exception
    {
        // Binds to loopback on a free port; a backlog of 0 takes the system default.
        final HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/echo", exchange -> {
            // Reads exactly Content-length bytes, or none when that header is absent; HttpServer's
            // Headers match keys without regard to case.
            final byte[] body = new byte[Math.max(0, exchange.getRequestHeaders().containsKey("Content-length")
                    ? Integer.parseInt(exchange.getRequestHeaders().getFirst("Content-length")) : 0)];
            new java.io.DataInputStream(exchange.getRequestBody()).readFully(body);
            // The answer joins method, query and body with spaces; an absent query prints as null,
            // which the POST assertions expect.
            final byte[] text = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " " + new String(body)).getBytes();
            exchange.sendResponseHeaders(200, text.length);
            exchange.getResponseBody().write(text);
            exchange.close();
        });
        echo.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "http://localhost:" + echo.getAddress().getPort() + "/echo?from=moved");
            // A 302 with length -1 sends no body, so the request must follow Location to the echo
            // handler to get any text.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        echo.start();
        final String url = "http://localhost:" + echo.getAddress().getPort();
        try
        {
            final HttpRequest request = new HttpRequest();
            // The third argument picks the method: 0 sends the data as the query of a GET, and 1
            // posts it.
            request.start(url + "/echo", "x=1", 0);
            waitFor(request);
            assertEquals("GET x=1 ", request.responseText);
            request.start(url + "/echo", "x=1", 1);
            waitFor(request);
            // The default HttpRequest posts the data as b=..., while one built with false posts it
            // unchanged.
            assertEquals("POST null b=x=1", request.responseText);
            final HttpRequest plain = new HttpRequest(false);
            plain.start(url + "/echo", "x=2", 1);
            waitFor(plain);
            assertEquals("POST null x=2", plain.responseText);
            final HttpRequest moved = new HttpRequest(false);
            moved.start(url + "/moved", null, 0);
            // waitFor returns at once if isBusy is already false, so this pause comes before it.
            Thread.sleep(100);
            waitFor(moved);
            assertEquals("GET from=moved ", moved.responseText);
            final HttpRequest closed = new HttpRequest(false);
            // With the server stopped, failed is set and no response text is kept; the finally
            // block stops the server again.
            echo.stop(0);
            closed.start(url + "/echo", null, 0);
            waitFor(closed);
            assertTrue(closed.failed);
            assertNull(closed.responseText);
        }
        finally
        {
            echo.stop(0);
        }
    }

    @Test
    public void valuesAreEscapedForTheirRequests()
    {
        // Each punctuation mark here, the minus sign included, becomes % and two lower-case hex
        // digits, while letters, digits, dot and underscore stay as they are.
        assertEquals("a%20b%3a%2d1%2c%7b%7d%2f%24%3d%2b%22%7c%2ax", UrlEscaper.escape("a b:-1,{}/$=+\"|*x"));
        assertEquals("plain.text_9", UrlEscaper.escape("plain.text_9"));
    }
}
