// Stand-in for the studio's backend (its server is not rebuilt): a small HTTP server on this
// machine. It prints each request it gets and answers with the body of the file that is named
// after the request's path in the answers folder, or with an empty body where there is none.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StudioBackend {
    public static HttpServer start(int port, final File answers) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                System.out.println("[backend] " + exchange.getRequestURI());
                File answer = new File(answers, exchange.getRequestURI().getPath().substring(1));
                byte[] body = answer.isFile() ? Files.readAllBytes(answer.toPath()) : new byte[0];
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }
}
