package com.brivono.interlogix.advisorsync.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Stand-in for the panel camera's live stream and recorded clips (part of the alarm-panel
 * stand-in, a device that can't be had here): HTTP on the sockets it is given (plain, or TLS for
 * the clips) that answers a GET of an address it serves with a short motion-JPEG stream
 * (multipart/x-mixed-replace, boundary "frame") of a few JPEG frames generated with javax.imageio
 * (a square moving over a changing background), then closes; other addresses get 404.
 */
final class MotionJpegServer {

    static final int FRAMES = 10;
    static final long FRAME_MS = 200;
    static final String BOUNDARY = "frame";

    private ServerSocket[] servers;
    private Predicate<String> serves;
    private byte[][] frames;

    /** Serves on each socket the request targets (path and query) that serves accepts. */
    void start(Predicate<String> serves, ServerSocket... sockets) {
        this.serves = serves;
        servers = sockets;
        for (final ServerSocket listening : sockets) {
            PanelStandIn.daemon(() -> {
                while (!listening.isClosed()) {
                    try {
                        final Socket s = listening.accept();
                        PanelStandIn.daemon(() -> serve(s), "standin-video-client");
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }, "standin-video");
        }
    }

    int port() {
        return servers[0].getLocalPort();
    }

    void stop() {
        for (ServerSocket server : servers) {
            try {
                server.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(r.readLine()).split(" ");
            String line;
            while ((line = r.readLine()) != null && !line.isEmpty()) {
                // headers
            }
            OutputStream o = socket.getOutputStream();
            if (request.length < 2 || !serves.test(request[1])) {
                o.write("HTTP/1.0 404 Not Found\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            o.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY
                    + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            for (byte[] f : frames()) {
                o.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + f.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                o.write(f);
                o.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                o.flush();
                Thread.sleep(FRAME_MS);
            }
            o.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
            o.flush();
        } catch (IOException | InterruptedException e) {
            // the viewer went away
        }
    }

    private synchronized byte[][] frames() throws IOException {
        if (frames == null) {
            byte[][] made = new byte[FRAMES][];
            for (int i = 0; i < FRAMES; i++) {
                BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.getHSBColor(i / (float) FRAMES, 0.4f, 0.8f));
                g.fillRect(0, 0, 320, 240);
                g.setColor(Color.DARK_GRAY);
                g.fillRect(20 + i * 26, 90, 60, 60);
                g.dispose();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ImageIO.write(img, "jpg", bytes);
                made[i] = bytes.toByteArray();
            }
            frames = made;
        }
        return frames;
    }
}
