package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web servers the app fetches from (www.aozora.gr.jp, downloads.example,
 * files.example): a static HTTPS server on this machine that answers GET with the file
 * target/web/<host>/<path>, which stubs/build.py makes from the data in stubs/web. A file
 * NAME.headers beside NAME holds header lines sent with it; a Location header among them makes
 * the answer a 302 redirect (NAME itself may then be absent). Header names go out as written. The
 * JVM reaches it through the hosts file stubs/hosts and trusts its certificate through the trust
 * store that stubs/build.py writes (surefire's argLine in pom.xml names both).
 */
public final class WebStandIn {
    private static ServerSocket server;

    /** Starts the server once per JVM, on port 443 unless stubs.port says otherwise. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        File root = new File(System.getProperty("stubs.web", "target/web"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stub-keystore.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = ssl.getServerSocketFactory().createServerSocket(Integer.getInteger("stubs.port", 443), 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread answer = new Thread(() -> answer(root, socket));
                    answer.setDaemon(true);
                    answer.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "web stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    private static void answer(File root, Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = in.readLine().split(" ");
            String host = "";
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.regionMatches(true, 0, "Host:", 0, 5)) {
                    host = line.substring(5).trim().replaceFirst(":\\d+$", "");
                }
            }
            String path = request[1].replaceFirst("\\?.*", "");
            File file = new File(new File(root, host), path);
            boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
            File headerFile = new File(file.getPath() + ".headers");
            String headers = inside && headerFile.isFile() ? new String(Files.readAllBytes(headerFile.toPath()), StandardCharsets.UTF_8).trim() + "\r\n" : "";
            OutputStream out = s.getOutputStream();
            if (headers.startsWith("Location:") || headers.contains("\nLocation:")) {
                out.write(("HTTP/1.1 302 Found\r\n" + headers + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            } else if (!inside || !file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            } else {
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + contentType(file.getName()) + "\r\nContent-Length: " + file.length()
                        + "\r\n" + headers + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                if (!request[0].equals("HEAD")) {
                    Files.copy(file.toPath(), out);
                }
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // A client that goes away mid-answer ends only its own answer.
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) {
            return "text/html; charset=UTF-8";
        }
        if (name.endsWith(".xml") || name.endsWith(".atom")) {
            return "application/atom+xml; charset=UTF-8";
        }
        if (name.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/octet-stream";
    }
}
