package com.brivono.interlogix.advisorsync.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Stand-in for the panel camera's live stream (part of the alarm-panel stand-in, a device that
 * can't be had here): plain HTTP on 127.0.0.1 that answers any GET with a short motion-JPEG
 * stream (multipart/x-mixed-replace, boundary "frame") of a few JPEG frames generated with
 * javax.imageio (a square moving over a changing background), then closes.
 */
final class MotionJpegServer {

    static final int FRAMES = 10;
    static final long FRAME_MS = 200;
    static final String BOUNDARY = "frame";

    private ServerSocket server;
    private byte[][] frames;

    void start() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getByName(PanelStandIn.HOST));
        final ServerSocket listening = server;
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

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String line;
            while ((line = r.readLine()) != null && !line.isEmpty()) {
                // request line and headers: every path gets the stream
            }
            OutputStream o = socket.getOutputStream();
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
