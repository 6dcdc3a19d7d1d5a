// Stand-in for GloftPDMP's game server, which cannot be had here: a small HTTP server on this machine that answers
// the server's time and keeps the friends' parks, one record a line, that the game loads to visit and sends back
// after breeding there. Start: java stubs/ParkServer.java [port] (8642 by default; the jad's Server-URL points at it).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class ParkServer
{
    final Map<String, String> parks = new HashMap<String, String>();
    final HttpServer server;

    public ParkServer(final int port) throws IOException
    {
        parks.put("1", new String(Files.readAllBytes(Paths.get("stubs", "friend-park.txt")), "UTF-8"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/time", exchange -> answer(exchange, 200, "" + System.currentTimeMillis()));
        server.createContext("/park", this::park);
        server.start();
        System.out.println("ParkServer on port " + port());
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    // GET park?friend=N: the friend's park; POST park?friend=N with b=<escaped rows>: the park after breeding there
    private void park(final HttpExchange exchange) throws IOException
    {
        final String query = exchange.getRequestURI().getQuery();
        final String friend = query == null ? "" : query.replace("friend=", "");
        if ("POST".equals(exchange.getRequestMethod()))
        {
            final String body = read(exchange.getRequestBody());
            parks.put(friend, URLDecoder.decode(body.substring(body.indexOf("b=") + 2), "UTF-8"));
            System.out.println("ParkServer: stored the breeding result in the park of friend " + friend);
            answer(exchange, 200, "ok");
        }
        else
        {
            answer(exchange, parks.containsKey(friend) ? 200 : 404, parks.containsKey(friend) ? parks.get(friend) : "no such friend");
        }
    }

    private static String read(final InputStream in) throws IOException
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;)
        {
            bytes.write(b);
        }
        return bytes.toString("UTF-8");
    }

    private static void answer(final HttpExchange exchange, final int code, final String text) throws IOException
    {
        System.out.println("ParkServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        final byte[] bytes = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(final String[] args) throws IOException
    {
        new ParkServer(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
    }
}
