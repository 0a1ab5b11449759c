/*
 * Swing console for Havi. It prints each message from Havi into the output pane, colored by
 * severity, shows the latest telemetry packet as one line, and passes typed commands to
 * Havi.command from the Send button or Enter. main registers the form as Havi's callback target,
 * calls init and setPort, and then loops on Havi.work() on its own thread while the window is
 * displayable. Once the window is closed, main calls Havi.freePort().
 */
package tr.edu.evrotra.uav.tharsis3a.havi.ui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import tr.edu.evrotra.uav.tharsis3a.havi.Havi;
import tr.edu.evrotra.uav.tharsis3a.havi.IHaviCallbacks;
import tr.edu.evrotra.uav.tharsis3a.havi.Severity;
import tr.edu.evrotra.uav.tharsis3a.havi.TelemetryPacket;

public class ConsoleForm implements IHaviCallbacks{
    private JButton sendButton;
    private JTextField commandField;
    private JTextPane outputPane;
    private JLabel telemetryField;

    public JPanel mainPanel;

    /**
     * One style per Severity value; each sets only the foreground color, and messageReceived picks
     * one when it appends text.
     */
    final static SimpleAttributeSet styleDebug = new SimpleAttributeSet();
    static{
        StyleConstants.setForeground(styleDebug, Color.GRAY);
    }
    final static SimpleAttributeSet styleInfo = new SimpleAttributeSet();
    static{
        StyleConstants.setForeground(styleInfo, Color.BLACK);
    }
    final static SimpleAttributeSet styleWarning = new SimpleAttributeSet();
    static{
        StyleConstants.setForeground(styleWarning, Color.YELLOW);
    }
    final static SimpleAttributeSet styleError = new SimpleAttributeSet();
    static{
        StyleConstants.setForeground(styleError, Color.RED);
    }
    final static SimpleAttributeSet styleFatal = new SimpleAttributeSet();
    static{
        StyleConstants.setForeground(styleFatal, Color.MAGENTA);
    }

    /**
     * Taken from outputPane in the constructor, so it is set before main registers the form as a
     * callback.
     */
    StyledDocument doc;

    /**
     * Sends the field text as it is, even when empty, then clears the field; both the button and
     * the Enter binding call this.
     */
    void doCommand() {
            Havi.command(commandField.getText());
            commandField.setText("");
    }

    public ConsoleForm() {
        // Must run first: it creates every component that the lines below and the callbacks use,
        // which are otherwise null.
        $$$setupUI$$$();
        doc = outputPane.getStyledDocument();

        sendButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doCommand();
            }
        });
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Enter fire whenever any component inside
        // mainPanel has focus, such as commandField.
        mainPanel.registerKeyboardAction(e -> doCommand(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        );
    }

    /**
     * Joins a new form to Havi on the port PORT at BAUD, shows it, and runs Havi.work() until the
     * window is closed.
     */
    public static void main(String[] args) {
        // PORT and BAUD are both required; with fewer arguments the process ends with status 2.
        if (args.length < 2) {
            System.err.println("Usage: java -jar havi-console.jar PORT BAUD");
            System.exit(2);
        }
        // The callback is set before init and setPort are called.
        ConsoleForm form = new ConsoleForm();
        Havi.setCallback(form);
        Havi.init();
        try {
            // Only IOException is caught here; a BAUD that is not an integer makes parseInt throw
            // NumberFormatException out of main.
            Havi.setPort(args[0], Integer.parseInt(args[1]));
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
            System.exit(1);
        }
        JFrame frame = new JFrame("Havi Console");
        frame.setContentPane(form.mainPanel);
        // DISPOSE_ON_CLOSE makes the frame undisplayable when closed, which ends the loop below;
        // with EXIT_ON_CLOSE the process would stop before freePort runs.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
        // Repeats Havi.work() back to back for as long as the frame is displayable.
        while (frame.isDisplayable()) {
            Havi.work();
        }
        Havi.freePort();
    }

    @Override
    public void telemetryReceived(TelemetryPacket packet) {
        // Overwrites the label with the packet's comma-separated form, so only the newest packet
        // is shown.
        telemetryField.setText(packet.toString());
    }

    @Override
    public void messageReceived(Severity severity, String message) {
        // Each case appends the message and a newline at the end of the document in its severity's
        // style. Any exception is caught and the message is dropped, including the
        // NullPointerException that a null severity raises in the switch.
        try {
            switch (severity) {
                case Debug:
                    doc.insertString(doc.getLength(), message + "\n", styleDebug);
                    break;
                case Info:
                    doc.insertString(doc.getLength(), message + "\n", styleInfo);
                    break;
                case Warning:
                    doc.insertString(doc.getLength(), message + "\n", styleWarning);
                    break;
                case Error:
                    doc.insertString(doc.getLength(), message + "\n", styleError);
                    break;
                case Fatal:
                    doc.insertString(doc.getLength(), message + "\n", styleFatal);
                    break;
            }
        }catch(Exception ex) {
        }
    }

    // Builds the form's component tree.
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Three rows in one column: row 0 telemetry, row 1 output, row 2 command. Components are
        // placed by their GridConstraints row, not by the order they are added.
        mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JPanel telemetryPanel = new JPanel();
        telemetryPanel.setLayout(new BorderLayout(0, 0));
        // Fixed 24 pixel height, with a preferred width of 102.
        mainPanel.add(telemetryPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(102, 24), new Dimension(-1, 24), 0, false));
        final JLabel telemetryLabel = new JLabel();
        telemetryLabel.setHorizontalAlignment(SwingConstants.LEFT);
        telemetryLabel.setText("Latest Telemetry: ");
        telemetryPanel.add(telemetryLabel, BorderLayout.WEST);
        telemetryField = new JLabel();
        telemetryField.setText("**");
        telemetryPanel.add(telemetryField, BorderLayout.CENTER);
        final JPanel commandPanel = new JPanel();
        // Column 0 holds the growing command field, and column 1 holds the Send button anchored
        // east.
        commandPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPanel.add(commandPanel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        sendButton = new JButton();
        sendButton.setText("Send");
        commandPanel.add(sendButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        commandField = new JTextField();
        commandPanel.add(commandField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final JScrollPane outputScrollPane = new JScrollPane();
        // Preferred size is 400 by 300. It is the only row that wants to grow in both directions,
        // so it takes the extra space when the window is resized.
        mainPanel.add(outputScrollPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(400, 300), null, null, 0, false));
        outputPane = new JTextPane();
        // Read-only, so text reaches the pane only through messageReceived.
        outputPane.setEditable(false);
        outputPane.setEnabled(true);
        outputScrollPane.setViewportView(outputPane);
    }

    /**
     * Returns the same panel as the public mainPanel field.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
