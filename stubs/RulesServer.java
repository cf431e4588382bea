// Stand-in for the rules server that the app syncs from, so the app can be tried here. From the project
// root: `java stubs/RulesServer.java [port]` (default 8080). GET <path>?token=T answers the account in
// stubs/accounts/T.json, "${base}" there replaced by this server's address; /files/NAME serves stubs/files/NAME.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class RulesServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String base = "http://127.0.0.1:" + port;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            Path path = Path.of(ex.getRequestURI().getPath());
            String token = "";
            for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&"))
                if (pair.startsWith("token=")) token = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            boolean isFile = path.startsWith("/files") && path.getNameCount() == 2;
            Path file = isFile ? Path.of("stubs/files").resolve(path.getFileName())
                    : Path.of("stubs/accounts", token + ".json");
            int code = 200;
            byte[] body;
            if (Files.isRegularFile(file) && (isFile || token.matches("[\\w-]+"))) {
                body = isFile ? Files.readAllBytes(file) : Files.readString(file).replace("${base}", base).getBytes();
            } else {
                code = isFile ? 404 : 403;
                body = "{\"ok\": false, \"error\": \"unauthorized\"}".getBytes();
            }
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        System.out.println("Rules server: " + base + "/rules");
    }
}
