/*
 * Builds a fixed-size Swing window that collects a client root folder, a base URL, a version and
 * an output JSON path. It then runs ManifestGeneratorApp.generate on a SwingWorker and writes
 * progress and results to a read-only log. Components are placed by pixel bounds on a panel with
 * no layout manager. GENERATE stays disabled from the start of a run until the worker finishes,
 * whether it succeeds or fails.
 */
package l2inner.update;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public final class ManifestGeneratorFrame extends JFrame {
    private final JTextField rootField = field("");
    /**
     * These defaults show at startup; generateAsync trims every field and refuses to run if any is
     * empty.
     */
    private final JTextField baseUrlField = field("https://updates.example.com/l2inner/");
    private final JTextField versionField = field("1.0.0");
    private final JTextField outputField = field("manifest/manifest.json");
    private final JTextArea log = new JTextArea();
    private final JButton generateButton = button("GENERATE");

    public ManifestGeneratorFrame() {
        super("L2Inner Manifest Generator");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(680, 430);
        setResizable(false);
        setLocationRelativeTo(null);
        build();
    }

    private void build() {
        // With a null layout each child needs explicit bounds, because a component added without
        // setBounds has zero size and does not show.
        JPanel root = new JPanel(null);
        root.setBackground(new Color(7, 14, 24));
        root.setBorder(BorderFactory.createLineBorder(new Color(88, 161, 220)));
        setContentPane(root);

        JLabel title = new JLabel("Manifest Generator");
        title.setForeground(new Color(207, 174, 105));
        title.setFont(new Font("Segoe UI", Font.BOLD, 22));
        title.setBounds(22, 18, 300, 30);
        root.add(title);

        // Rows sit 40 pixels apart. Only the client root row (folders) and the output row (files)
        // get a browse button.
        addRow(root, "Client root", rootField, 64, true, JFileChooser.DIRECTORIES_ONLY);
        addRow(root, "Base URL", baseUrlField, 104, false, JFileChooser.FILES_ONLY);
        addRow(root, "Version", versionField, 144, false, JFileChooser.FILES_ONLY);
        addRow(root, "Output JSON", outputField, 184, true, JFileChooser.FILES_ONLY);

        generateButton.setBounds(514, 224, 126, 32);
        generateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                generateAsync();
            }
        });
        root.add(generateButton);

        log.setEditable(false);
        log.setForeground(new Color(226, 236, 242));
        log.setBackground(new Color(2, 8, 15));
        log.setFont(new Font("Consolas", Font.PLAIN, 12));
        log.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JScrollPane scrollPane = new JScrollPane(log);
        scrollPane.setBorder(BorderFactory.createLineBorder(new Color(33, 82, 119)));
        scrollPane.setBounds(22, 270, 618, 96);
        root.add(scrollPane);
    }

    /**
     * With browse set, the field narrows from 504 to 430 pixels so a 66-pixel button fits at x
     * 574; both layouts end at x 640 (136 + 504 = 574 + 66).
     */
    private void addRow(JPanel root, String label, final JTextField field, int y, boolean browse, final int mode) {
        JLabel caption = new JLabel(label);
        caption.setForeground(new Color(210, 222, 232));
        caption.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        caption.setBounds(22, y + 2, 110, 22);
        root.add(caption);

        field.setBounds(136, y, browse ? 430 : 504, 26);
        root.add(field);
        if (browse) {
            JButton button = button("...");
            button.setBounds(574, y, 66, 26);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JFileChooser chooser = new JFileChooser();
                    chooser.setFileSelectionMode(mode);
                    // The output row is the only browsable FILES_ONLY row, so this seeding applies
                    // only there; the folder chooser opens at its default location.
                    if (mode == JFileChooser.FILES_ONLY && !outputField.getText().trim().isEmpty()) {
                        chooser.setSelectedFile(new File(outputField.getText().trim()));
                    }
                    // A save dialog accepts a typed file name that does not exist yet. Cancelling
                    // leaves the field text unchanged.
                    int result = chooser.showSaveDialog(ManifestGeneratorFrame.this);
                    if (result == JFileChooser.APPROVE_OPTION) {
                        field.setText(chooser.getSelectedFile().getAbsolutePath());
                    }
                }
            });
            root.add(button);
        }
    }

    private void generateAsync() {
        // Empty text resolves to the working directory here, so the emptiness check below tests
        // the raw field text rather than these paths.
        final Path root = Paths.get(rootField.getText().trim()).toAbsolutePath().normalize();
        final Path output = Paths.get(outputField.getText().trim()).toAbsolutePath().normalize();
        final String baseUrl = baseUrlField.getText().trim();
        final String version = versionField.getText().trim();
        if (rootField.getText().trim().isEmpty() || outputField.getText().trim().isEmpty() || baseUrl.isEmpty() || version.isEmpty()) {
            append("Please fill all fields.");
            return;
        }

        // Disabled before the worker starts so a second click cannot start an overlapping run;
        // done() re-enables it.
        generateButton.setEnabled(false);
        append("Scanning " + root + " ...");
        new SwingWorker<Integer, Void>() {
            @Override
            protected Integer doInBackground() throws Exception {
                // Runs off the event thread so the window stays responsive. The returned Integer
                // is logged as the file count.
                return ManifestGeneratorApp.generate(root, baseUrl, output, version);
            }

            @Override
            protected void done() {
                // done() runs on the event thread, so the log and button can be touched here.
                // get() rethrows any failure from generate wrapped in an ExecutionException, and
                // that exception's message is what gets logged.
                try {
                    Integer fileCount = get();
                    append("Manifest generated: " + output);
                    append("Files: " + fileCount);
                } catch (Exception e) {
                    append("Generation failed: " + e.getMessage());
                }
                generateButton.setEnabled(true);
            }
        }.execute();
    }

    private void append(String text) {
        log.append(text + System.lineSeparator());
        // Moving the caret to the end makes the scroll pane follow the newest line.
        log.setCaretPosition(log.getDocument().getLength());
    }

    /**
     * Applies the dark colours, border and font shared by every input field.
     */
    private static JTextField field(String value) {
        JTextField field = new JTextField(value);
        field.setForeground(new Color(226, 236, 242));
        field.setBackground(new Color(2, 9, 17));
        field.setCaretColor(new Color(90, 195, 255));
        field.setBorder(BorderFactory.createLineBorder(new Color(43, 95, 135)));
        field.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        return field;
    }

    /**
     * Builds a themed button that takes no keyboard focus and shows a hand cursor.
     */
    private static JButton button(String text) {
        JButton button = new JButton(text);
        button.setFocusable(false);
        button.setForeground(new Color(246, 239, 219));
        button.setBackground(new Color(18, 29, 42));
        button.setBorder(BorderFactory.createLineBorder(new Color(207, 174, 105)));
        button.setFont(new Font("Segoe UI", Font.BOLD, 11));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    /**
     * Creates and shows the frame on the Swing event thread.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new ManifestGeneratorFrame().setVisible(true);
            }
        });
    }
}
