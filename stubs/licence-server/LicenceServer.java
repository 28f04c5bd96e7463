// Stand-in for the maker's licence server, which can't be had. It logs each request it gets and
// always refuses: HTTP 200 with {"code": N, "message": "..."}, N given at start. It never answers SUCCESS.
// Run by start.sh: java LicenceServer.java <keystore> <password> <port> <code>

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LicenceServer {

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        int port = Integer.parseInt(args[2]);
        int code = Integer.parseInt(args[3]);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/get/online/licence", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.printf("%s %s%nAuthorization: %s%n%s%n", exchange.getRequestMethod(), exchange.getRequestURI(),
                    exchange.getRequestHeaders().getFirst("Authorization"), body);

            byte[] answer = String.format("{\"code\": %d, \"message\": \"Refused by the licence server stand-in\"}", code)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.printf("Licence server stand-in on https://localhost:%d, refusing with code %d%n", port, code);
    }
}
