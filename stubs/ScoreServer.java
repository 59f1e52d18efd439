import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

/**
 * Stand-in for the game's score server: answers /score.php on a loopback port, decodes the entry
 * that FiremenCanvas.sendScore carries in its "a" parameter and records it. The game reaches it
 * through the JVM's HTTP proxy settings (see README.md).
 */
public class ScoreServer {

    /** Every entry received, as "name score". */
    static final Vector received = new Vector();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8585);
    }

    static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/score.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String[] fields = decode(query == null || !query.startsWith("a=0x") ? "" : query.substring(4)).split(";");
            byte[] answer;
            int status;
            if (fields.length == 5 && fields[0].equals("Firescue")) {
                String entry = fields[1] + " " + fields[2];
                received.addElement(entry);
                System.out.println("score received: " + entry);
                status = 200;
                answer = "OK".getBytes();
            } else {
                status = 400;
                answer = "bad entry".getBytes();
            }
            exchange.sendResponseHeaders(status, answer.length);
            OutputStream body = exchange.getResponseBody();
            body.write(answer);
            body.close();
        });
        server.start();
        System.out.println("score server on " + server.getAddress());
        return server;
    }

    /**
     * Reverses the protocol's encoding: hex pairs, each character XORed with the character before
     * it, the first with the length.
     */
    static String decode(String hex) {
        int length = hex.length() / 2;
        StringBuffer text = new StringBuffer();
        char previous = (char) length;
        for (int i = 0; i < length; i++) {
            previous = (char) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ previous);
            text.append(previous);
        }
        return text.toString();
    }
}
