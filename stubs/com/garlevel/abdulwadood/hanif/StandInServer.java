package com.garlevel.abdulwadood.hanif;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the web hosts of the app's feeds, remote files and streams, which can't be had
 * here: a small HTTP server on this machine's loopback that serves the files of one folder.
 * Optionally it also plays a SHOUTcast-like live stream: one audio file of the folder sent in a
 * loop at a mount path, paced to the bitrate, with SHOUTcast's /7.html status line made from its
 * own state (listeners now, peak, maximum, distinct client addresses, bitrate, the file's name
 * as song title).
 * Start it with: java stubs/com/garlevel/abdulwadood/hanif/StandInServer.java FOLDER [PORT
 * [MOUNT FILE MAXLISTENERS BITRATE]]
 */
public class StandInServer {
    private final File folder;
    private ServerSocket serverSocket;
    private String mount;
    private File streamFile;
    private int maxListeners, bitrate, listeners, peak;
    private final Set<InetAddress> clients = new HashSet<>();

    public StandInServer(File folder) {
        this.folder = folder;
    }

    /** Starts serving on the port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> handle(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + path;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /** Streams the folder's file in a loop at /mount, as audio/mpeg at bitrate kbit/s. */
    public StandInServer stream(String mount, String fileName, int maxListeners, int bitrate) {
        this.mount = "/" + mount;
        this.streamFile = new File(folder, fileName);
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        return this;
    }

    private synchronized String statusLine() {
        String name = streamFile.getName();
        return listeners + "," + (streamFile.isFile() ? 1 : 0) + "," + peak + "," + maxListeners + ","
                + clients.size() + "," + bitrate + "," + name.substring(0, name.lastIndexOf('.'));
    }

    private synchronized void listener(InetAddress address, int change) {
        listeners += change;
        peak = Math.max(peak, listeners);
        clients.add(address);
    }

    private void sendStream(Socket s, OutputStream out) throws IOException {
        byte[] audio = Files.readAllBytes(streamFile.toPath());
        out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        listener(s.getInetAddress(), 1);
        try {
            int chunk = Math.max(1, bitrate * 125 / 10);
            for (int at = 0; ; at = (at + chunk) % audio.length) {
                out.write(audio, at, Math.min(chunk, audio.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // Not interrupted by anyone; ends the stream.
        } finally {
            listener(s.getInetAddress(), -1);
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            String[] request = readLine(s.getInputStream()).split(" ");
            while (!readLine(s.getInputStream()).isEmpty()) {
                // Request headers are not used.
            }
            String path = URLDecoder.decode(request[1].replaceFirst("\\?.*", ""), "UTF-8");
            File file = new File(folder, path);
            OutputStream out = s.getOutputStream();
            if (mount != null && path.equals(mount)) {
                sendStream(s, out);
                return;
            }
            if (mount != null && path.equals("/7.html")) {
                byte[] page = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + statusLine()
                        + "</body></html>").getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(page);
                return;
            }
            if (path.contains("..") || !file.isFile()) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType(file.getName())
                    + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (!request[0].equals("HEAD")) out.write(body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // The client went away or sent no request line.
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            case "xml": case "rss": return "application/rss+xml";
            case "html": case "htm": return "text/html";
            default: return "application/octet-stream";
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StandInServer server = new StandInServer(new File(args[0]));
        if (args.length > 5) server.stream(args[2], args[3], Integer.parseInt(args[4]), Integer.parseInt(args[5]));
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + args[0] + " at " + server.url(""));
        if (args.length > 5) System.out.println("Streaming " + args[3] + " at " + server.url(args[2]));
        Thread.currentThread().join();
    }
}
