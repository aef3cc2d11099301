/*
 * Checks once for a newer release by fetching an XML document over HTTP, reading its
 * latestVersion, downloadUrl and message elements, and comparing the version number with the local
 * one. A message dialog with a download link appears only when the remote version is strictly
 * newer. Network, parsing and missing-element failures propagate to the caller.
 */
package org.jpedal.inspector;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jpedal.utils.VersionInfo;
import org.jpedal.utils.XmlParserFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

final class UpdateChecker {

    /** Where the latest version is read from; the environment variable INSPECTOR_UPDATE_URL replaces it. */
    private static final String UPDATE_URL = System.getenv().getOrDefault("INSPECTOR_UPDATE_URL",
            "https://www.vendor.example/jpedal/jpedal-inspector.xml");

    static void checkForUpdates(final Frame parent) throws Exception {

        // A blocking send with no timeout set on the client or the request.
        final HttpResponse<String> response = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder()
                        .uri(URI.create(UPDATE_URL))
                        .build(), HttpResponse.BodyHandlers.ofString());
        final String xmlContent = response.body();

        // parse xml
        final Document doc = new XmlParserFactory().createDocumentBuilder().parse(new InputSource(new StringReader(xmlContent)));
        // item(0) returns null when an element is missing, so a document without any of these
        // three elements ends in a NullPointerException.
        final String latestVersion = doc.getElementsByTagName("latestVersion").item(0).getTextContent();
        final String downloadUrl = doc.getElementsByTagName("downloadUrl").item(0).getTextContent();
        final String message = doc.getElementsByTagName("message").item(0).getTextContent();

        if (isNewerVersion(latestVersion)) {
            final JPanel panel = new JPanel(new GridBagLayout());
            final GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridy = 0;

            panel.add(new JLabel(message), gbc);
            gbc.gridy = 1;
            panel.add(new LinkField(URI.create(downloadUrl)), gbc);

            JOptionPane.showMessageDialog(parent, panel, "A new version of the JPedal Inspector is available", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Compares dot-separated numeric parts from left to right, and the first part that differs
     * decides. "2.10" against "2.9" is newer because 10 > 9.
     */
    private static boolean isNewerVersion(final String remoteVersion) {
        // check if given string is newer than the local version

        final String[] remote = remoteVersion.split("\\.");
        final String[] local = VersionInfo.VERSION.split("\\.");

        // The shorter version is padded with zeros, so "1.0" and "1" compare equal, and equal
        // versions are not newer.
        final int length = Math.max(remote.length, local.length);

        for (int i = 0; i < length; i++) {
            // A part that is not a plain integer throws NumberFormatException, which reaches
            // checkForUpdates' caller.
            final int remoteNum = i < remote.length ? Integer.parseInt(remote[i]) : 0;
            final int localNum = i < local.length ? Integer.parseInt(local[i]) : 0;

            if (remoteNum > localNum) {
                return true;
            } else if (remoteNum < localNum) {
                return false;
            }
        }

        return false;
    }
}
