/*
 * Answers HTTP requests on the loopback address under /iap/, choosing the reply by the path after
 * that prefix: fixed JSON for the key, receipt and transaction services, and, for the content
 * services, a zip of the bundle folder's top-level files and that zip's MD5 as lowercase hex, both
 * built once in the constructor before the server starts. Query and body parameters are merged and
 * logged without the password.
 */
package com.fenletix.payAndNonRenew.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the subscription server, listening on this machine only. As a licence server it
 * always refuses: a key redeem answers status 0, a username and password status 7, receipts and
 * key replenishment are refused, and no key has custom resources. Its content part is real: the
 * zip of the content bundle (src/main/assets) with its Content-Length, and that zip's MD5 as hex.
 * Recorded transactions are accepted and logged.
 *
 * Run: java stubs/server/com/fenletix/payAndNonRenew/server/StandInServer.java [port [bundle]]
 */
public class StandInServer {
    public static final int PORT = 8089;
    private final HttpServer server;
    private final byte[] zip;
    private final String md5;

    public StandInServer(int port, File bundle) throws IOException {
        zip = zip(bundle);
        md5 = md5Hex(zip);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/iap/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File bundle = new File(args.length > 1 ? args[1] : "src/main/assets");
        new StandInServer(port, bundle);
        System.out.println("Server stand-in on http://localhost:" + port + "/ serving " + bundle);
    }

    public static byte[] zip(File bundle) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zipOut = new ZipOutputStream(out)) {
            File[] files = bundle.listFiles();
            Arrays.sort(files);
            for (File file : files) {
                zipOut.putNextEntry(new ZipEntry(file.getName()));
                zipOut.write(Files.readAllBytes(file.toPath()));
                zipOut.closeEntry();
            }
        }
        return out.toByteArray();
    }

    public static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                params.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String service = exchange.getRequestURI().getPath().substring("/iap/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery() + "&" + body);
        params.remove("password");
        System.out.println("Server stand-in: " + service + " " + params);
        String answer;
        switch (service) {
            case "accessKey":
                answer = params.containsKey("accessKey") ? "{\"status\":0}" : "{\"status\":7}";
                break;
            case "verifyReceipt":
                answer = "{\"status\":0,\"status_message\":\"Receipt not verified.\"}";
                break;
            case "replenishKey":
                answer = "{\"status\":0,\"status_message\":\"Access key not replenished.\"}";
                break;
            case "recordTransaction":
                answer = "{\"status\":1}";
                break;
            case "getChecksum":
                answer = md5;
                break;
            case "getCustomZip":
                answer = "";
                break;
            case "getCompressedResources":
                send(exchange, 200, zip);
                return;
            default:
                send(exchange, 404, new byte[0]);
                return;
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
