package com.garraren;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Web pages for the replacement server to record, served from the test on 127.0.0.1: "/name.html"
 * is a page titled "name" (dashes read as spaces) with one image; "/slow.html" answers only once
 * {@link #release} has counted down.
 */
public class WebPages {

    public final HttpServer http;
    /**
     * A count of 1: a single countDown releases every waiting slow.html request at once.
     */
    public final CountDownLatch release = new CountDownLatch(1);

    public WebPages() throws IOException {
        // Port 0 lets the system choose; url() reads back the actual port.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        byte[] image = image();
        http.createContext("/", ex -> {
            // The path minus its leading slash, so "/worthy-page.html" gives "worthy-page.html"
            // and the title "worthy page".
            String name = ex.getRequestURI().getPath().substring(1);
            if (name.equals("slow.html")) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the page is still sent.
                    Thread.currentThread().interrupt();
                }
            }
            // Any name ending in ".png" gets the same image; every other name, known or not, gets
            // the page. The page's relative "picture.png" resolves back to this handler.
            byte[] body = name.endsWith(".png") ? image
                    : ("<html><head><title>" + name.replace(".html", "").replace('-', ' ')
                    + "</title></head><body><h1>Hello</h1><p>Some text to read later.</p>"
                    + "<img src=\"picture.png\"></body></html>").getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
    }

    /** The page's address as a person would share it. */
    public String url(String name) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name;
    }

    public void stop() {
        release.countDown();
        http.stop(0);
    }

    private static byte[] image() throws IOException {
        // A 64x48 image filled with orange.
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics g = picture.getGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }
}
