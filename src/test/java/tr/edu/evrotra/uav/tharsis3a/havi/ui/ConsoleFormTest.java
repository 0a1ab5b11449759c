/*
 * Checks that ConsoleForm, set as Havi's callback, shows parsed telemetry, colours log lines by
 * kind, writes typed commands to the port and reports port errors. Each test gets a fresh socat
 * pseudo-terminal pair from join, and end tears it down. The test writes the vehicle's bytes to B,
 * then calls Havi.work() in a loop until the form shows the expected result. The class timeout is
 * what fails a test that never gets there.
 */
package tr.edu.evrotra.uav.tharsis3a.havi.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import tr.edu.evrotra.uav.tharsis3a.havi.Havi;

/**
 * ConsoleForm joined to Havi as the start joins them, on a pseudo-terminal pair made by socat:
 * the console opens A, and the test plays the vehicle on B.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ConsoleFormTest {
    @TempDir
    Path dir;
    Process socat;
    ConsoleForm form;
    FileOutputStream vehicle;

    @BeforeEach
    void join() throws Exception {
        Path a = dir.resolve("A"), b = dir.resolve("B");
        // With raw mode and echo off, bytes written to B reach A unchanged and are not echoed
        // back.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
        // socat creates the links asynchronously, so poll until both exist before opening either.
        // Otherwise setPort or the FileOutputStream would find no file.
        while (!Files.exists(a) || !Files.exists(b)) {
            Thread.sleep(20);
        }
        form = new ConsoleForm();
        Havi.setCallback(form);
        Havi.init();
        Havi.setPort(a.toString(), 9600);
        vehicle = new FileOutputStream(b.toFile());
    }

    @AfterEach
    void end() throws IOException {
        Havi.freePort();
        vehicle.close();
        socat.destroy();
    }

    void send(String text) throws IOException {
        vehicle.write(text.getBytes(StandardCharsets.UTF_8));
        vehicle.flush();
    }

    /** Runs Havi.work() until the log holds the text; returns the text's colour. */
    Color logged(String text) throws BadLocationException {
        // Index 2 of mainPanel is taken to be the scroll pane that wraps the log pane, so this
        // ties the test to the form's layout order.
        StyledDocument doc = ((JTextPane) ((JScrollPane) form.mainPanel.getComponent(2)).getViewport().getView()).getStyledDocument();
        // The loop has no sleep: each pass lets work() process pending input, and text that never
        // appears is caught by the 20-second timeout.
        while (!doc.getText(0, doc.getLength()).contains(text)) {
            Havi.work();
        }
        // The colour is read only at the first character of the first match.
        return StyleConstants.getForeground(doc.getCharacterElement(doc.getText(0, doc.getLength()).indexOf(text)).getAttributes());
    }

    @Test
    void telemetry() throws Exception {
        JLabel label = (JLabel) ((JPanel) form.mainPanel.getComponent(0)).getComponent(1);
        // One record ends in LF and the other in CRLF. Only the second is expected on the label,
        // so the label must show the latest record with the CR dropped.
        send("12345,7,17/12/2026 14/05/09,101325.5,120.25,-3.5,21.75,8.12,39.925533,32.866287,1050.0,2,1.5,-0.25,180.0,3,OK\n"
                + "12345,8,17/12/2026 14/05/10,101313.5,121.5,1.25,21.5,8.1,39.9256,32.8663,1051.0,3,2.5,0.5,-90.0,4,REC\r\n");
        // The date changes from the sent form into ISO form, and decimals print with six places.
        // For example, 39.9256 becomes 39.925598, as a single-precision value would.
        String expected = "12345,8,2026-12-17T14:05:10,101313.500000,121.500000,1.250000,21.500000,8.100000,39.925598,32.866299,1051.000000,3,2.500000,0.500000,-90.000000,4,REC";
        while (!label.getText().equals(expected)) {
            Havi.work();
        }
    }

    @Test
    void log() throws Exception {
        // Hour 25 makes the record invalid, so it must appear in the log as bad telemetry rather
        // than on the label.
        send("Parachute armed\r\n1,2,17/12/2026 25/00/00,4,5,6,7,8,9,10,11,12,13,14,15,16,17\n");
        assertEquals(Color.BLACK, logged("Parachute armed\n"));
        assertEquals(Color.YELLOW, logged("Bad telemetry: 1,2,17/12/2026 25/00/00,4,5,6,7,8,9,10,11,12,13,14,15,16,17\n"));
    }

    @Test
    void command() throws Exception {
        JPanel row = (JPanel) form.mainPanel.getComponent(1);
        JTextField field = (JTextField) row.getComponent(1);
        field.setText("ARM 1");
        ((JButton) row.getComponent(0)).doClick();
        // Reading B shows exactly what the console wrote to A, and readLine needs a line
        // terminator after the command.
        try (BufferedReader in = new BufferedReader(new FileReader(dir.resolve("B").toFile()))) {
            assertEquals("ARM 1", in.readLine());
        }
        assertEquals("", field.getText());
        assertEquals(Color.GRAY, logged("> ARM 1\n"));
    }

    @Test
    void errorPaths() throws Exception {
        // After the failed open no port is held, so command must log a red error instead of
        // throwing.
        assertThrows(IOException.class, () -> Havi.setPort(dir.resolve("missing").toString(), 9600));
        Havi.command("ARM 1");
        assertEquals(Color.RED, logged("Cannot send: no port open\n"));
        Havi.setPort(dir.resolve("A").toString(), 9600);
        // Killing socat removes the far end of A, and work() must then log a magenta line that
        // starts with this prefix.
        socat.destroy();
        assertEquals(Color.MAGENTA, logged("Port lost: "));
    }
}
