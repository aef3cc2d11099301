/*
 * Checks the version comparison in UpdateChecker.checkForUpdates by serving it a one-shot HTTP
 * reply from a local socket on the port of INSPECTOR_UPDATE_URL. Each checkAgainst call starts a
 * thread that accepts one connection, skips the request headers and writes an XML update document
 * carrying the given latestVersion, while the check runs on the test thread. A HeadlessException
 * shows the dialog was opened. Higher versions must throw, and equal or lower ones must not.
 */
package org.jpedal.inspector;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The check reads the XML from the address in INSPECTOR_UPDATE_URL (set by the build). A newer
 * version opens the dialog, which fails at once in the headless test JVM.
 */
class UpdateCheckerTest {

    private static void checkAgainst(final String latestVersion) throws Exception {
        final URI address = URI.create(System.getenv("INSPECTOR_UPDATE_URL"));
        // A backlog of 1 on the loopback address is enough for the single connection the check
        // makes; the port comes from the configured address so the check reaches this server.
        try (ServerSocket server = new ServerSocket(address.getPort(), 1, InetAddress.getLoopbackAddress())) {
            final Thread serve = new Thread(() -> {
                try (Socket client = server.accept()) {
                    final BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    // An empty line ends the HTTP request headers, so the reply is written only
                    // after the whole request has been read.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        // read the request headers
                    }
                    final byte[] body = ("<?xml version=\"1.0\"?><update><latestVersion>" + latestVersion
                            + "</latestVersion><downloadUrl>https://example.org/get</downloadUrl><message>New</message></update>")
                            .getBytes(StandardCharsets.UTF_8);
                    final OutputStream out = client.getOutputStream();
                    // Content-Length and Connection: close tell the client exactly where the body
                    // ends.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(body);
                    out.flush();
                } catch (final Exception ignored) {
                    // the check then fails on its own
                }
            });
            serve.start();
            try {
                UpdateChecker.checkForUpdates(null);
            } finally {
                // The join is bounded so a check that never connects cannot hang the test; closing
                // the server socket afterwards ends any accept still waiting.
                serve.join(5000);
            }
        }
    }

    @Test
    void onlyANewerVersionOpensTheDialog() {
        assertTrue(GraphicsEnvironment.isHeadless());
        assertThrows(HeadlessException.class, () -> checkAgainst("1.0.1"));
        assertThrows(HeadlessException.class, () -> checkAgainst("2"));
        assertDoesNotThrow(() -> checkAgainst("1.0"));
        // 1.0.0 is treated as not newer, the same as 1.0.
        assertDoesNotThrow(() -> checkAgainst("1.0.0"));
        assertDoesNotThrow(() -> checkAgainst("0.9.9"));
    }
}
