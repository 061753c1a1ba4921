/*
 * Stand-in for the update server, which cannot be had here: a small working replacement that
 * serves a folder laid out <app version>/<update number>/www/...
 *
 *   GET /check     {"<app version>": [{"update_number": <n>}, ...], ...}, read from the folder
 *                  on every request.
 *   GET /download  for the app_version and update_number parameters, a zip of that update's www/
 *                  with www/evvanix.signature, signed with stubs/development-private-key.pem;
 *                  404 for an update it does not have.
 *
 * Run from the project folder: java stubs/UpdateServer.java <port> <folder>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {

    static Path folder;
    static PrivateKey privateKey;

    public static void main(String[] args) throws Exception {
        folder = Paths.get(args[1]);
        String pem = Files.readString(Paths.get("stubs", "development-private-key.pem"));
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/check", exchange -> answer(exchange, 200, check().getBytes(StandardCharsets.UTF_8), "application/json"));
        server.createContext("/download", UpdateServer::download);
        server.start();
        System.out.println("update server on port " + args[0] + " serving " + folder);
    }

    static String check() throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (File version : listSorted(folder.toFile())) {
            if (!version.isDirectory()) {
                continue;
            }
            List<String> updates = listSorted(version).stream().filter(u -> u.getName().matches("[0-9]+"))
                    .map(u -> "{\"update_number\": " + u.getName() + "}").collect(Collectors.toList());
            json.append(json.length() > 1 ? ", " : "").append('"').append(version.getName().replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\": [").append(String.join(", ", updates)).append(']');
        }
        return json.append('}').toString();
    }

    static void download(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Path www = folder.resolve(query.getOrDefault("app_version", "")).resolve(query.getOrDefault("update_number", "")).resolve("www");
        if (query.get("app_version") == null || query.get("update_number") == null || !Files.isDirectory(www)) {
            answer(exchange, 404, "no such update".getBytes(StandardCharsets.UTF_8), "text/plain");
            return;
        }
        try {
            answer(exchange, 200, zip(www), "application/zip");
        } catch (Exception e) {
            e.printStackTrace();
            answer(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    /**
     * The update's pages under www/, and www/evvanix.signature: SHA256withRSA over one line
     * "<path relative to www> <SHA-256 hex>\n" per file, sorted by path, in Base64.
     */
    static byte[] zip(Path www) throws Exception {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(www)) {
            files = walk.filter(Files::isRegularFile).sorted((a, b) -> relative(www, a).compareTo(relative(www, b))).collect(Collectors.toList());
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                byte[] content = Files.readAllBytes(file);
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) {
                    hex.append(String.format("%02x", b));
                }
                signature.update((relative(www, file) + " " + hex + "\n").getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("www/" + relative(www, file)));
                zip.write(content);
            }
            zip.putNextEntry(new ZipEntry("www/evvanix.signature"));
            zip.write(Base64.getEncoder().encode(signature.sign()));
        }
        return bytes.toByteArray();
    }

    static String relative(Path www, Path file) {
        return www.relativize(file).toString().replace(File.separatorChar, '/');
    }

    static List<File> listSorted(File dir) {
        File[] children = dir.listFiles();
        return children == null ? List.of() : Stream.of(children).sorted().collect(Collectors.toList());
    }

    static void answer(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
