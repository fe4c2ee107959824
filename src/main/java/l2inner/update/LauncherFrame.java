/*
 * Shows a fixed-size, borderless Swing window that compares a remote manifest with the local game
 * client, downloads the files that differ, and starts the client executable for one or several
 * saved accounts. Every widget sits at absolute pixel bounds on a null-layout root, and
 * custom-painted buttons, progress bars and scroll bars share one palette and one font family. A
 * SwingWorker check runs at start-up and sets updateAvailable. While that flag is true, the start
 * button runs the download instead of a launch and list launches are refused; the updating flag
 * turns new checks into no-ops until the download worker's done() clears it. Settings and accounts
 * persist in the user Preferences node for this package, with each account field passed through
 * encode and decode. The close button hides the window to the system tray, and only the tray
 * menu's exit item ends the process.
 */
package l2inner.update;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Components are placed with absolute coordinates inside a 900 by 580 frame, so moving one widget
 * usually means rechecking its neighbours' bounds by hand as well.
 */
public final class LauncherFrame extends JFrame {
    /**
     * The frame is not resizable and its minimum size equals this size, so every hard-coded
     * coordinate in build() can assume exactly this width and height.
     */
    private static final int WIDTH = 900;
    private static final int HEIGHT = 580;
    private static final int EDGE_GAP = 8;
    /**
     * The account panel starts at x = -270, fully off the left edge, and slides to x = 0. The edge
     * tab always sits at panel x + 270, so it stays visible at x = 0 while the panel is closed.
     */
    private static final int ACCOUNT_PANEL_WIDTH = 270;
    private static final int ACCOUNT_TAB_WIDTH = 34;
    private static final Color ICE = new Color(90, 195, 255);
    private static final Color GOLD = new Color(207, 174, 105);
    private static final Color DEEP_BLUE = new Color(4, 13, 25);
    /**
     * The alpha of 160 makes this a translucent fill, letting the backdrop show through the round
     * social buttons and the gear button.
     */
    private static final Color PANEL_BLACK = new Color(1, 4, 9, 160);
    /**
     * This version string is sent with every anti-cheat report built in reportSuspiciousProcesses.
     */
    private static final String LAUNCHER_VERSION = "1.0.2";
    /**
     * Used only when the system property l2inner.manifestUrl is unset; checkForUpdatesAsync reads
     * the property on every check.
     */
    private static final String DEFAULT_MANIFEST_URL = "https://game-site.example/updates/manifest.json";
    /**
     * Overridable with the system property l2inner.anticheatUrl, which is read once when the
     * frame's reporter field is created.
     */
    private static final String ANTICHEAT_REPORT_URL = "https://game-site.example/api/launcher/anticheat";
    private static final String DISCORD_CLIENT_ID = "DISCORD_CLIENT_ID_PLACEHOLDER";
    /**
     * Resolved once during class initialisation, before any instance field runs modernFont, so
     * every label and button in the window uses the same installed family.
     */
    private static final String MODERN_FONT = resolveModernFont();

    /**
     * The single message line of the window. Nearly every action overwrites it, so only the most
     * recent message is ever visible.
     */
    private final JLabel statusLabel = new JLabel("Ready to play");
    /**
     * Holds a single space instead of an empty string whenever it is cleared, which is also how
     * every reset path in this class writes it.
     */
    private final JLabel speedLabel = new JLabel(" ");
    private final JLabel amountLabel = new JLabel(" ");
    /**
     * During a check both bars show the same percentage of files checked. During a download this
     * bar tracks the current file's bytes while totalProgress tracks completed files.
     */
    private final JProgressBar fileProgress = progressBar();
    private final JProgressBar totalProgress = progressBar();
    /**
     * The caption switches between "UPDATE" and "START THE GAME", but the click handler in build()
     * decides what to do from updateAvailable, not from the caption.
     */
    private final JButton startButton = startButton("START THE GAME");
    private final JButton multiAccountButton = startButton("MULTI-START");
    /**
     * The model's order is the stored order: loadAccounts fills it from indices 0..n-1 and
     * saveAccounts writes it back the same way, so dragging a row changes the saved order.
     */
    private final DefaultListModel<SavedAccount> accountModel = new DefaultListModel<>();
    private final JList<SavedAccount> accountList = new JList<>(accountModel);
    private final AntiCheatReporter antiCheatReporter = new AntiCheatReporter(System.getProperty("l2inner.anticheatUrl", ANTICHEAT_REPORT_URL));
    /**
     * Settings keys start with "settings." and account keys with "accounts.", all stored in this
     * one per-user node.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(LauncherFrame.class);
    private JPanel accountPanel;
    private JButton accountToggle;
    private JButton accountSizeToggle;
    /**
     * Stays null when the platform has no system tray or adding the icon failed; hideToTray then
     * minimises instead of hiding.
     */
    private TrayIcon trayIcon;
    private DiscordRichPresence discordPresence;
    private Timer discordReconnectTimer;
    /**
     * Volatile because the connect thread clears it while the reconnect timer reads it on the
     * event thread.
     */
    private volatile boolean discordConnecting;

    /**
     * The press point in root coordinates. Dragging places the window so that this point stays
     * under the cursor.
     */
    private Point dragOffset;
    /**
     * The row being dragged, or -1. A press on a row's Launch area leaves it at -1 so that a click
     * there never reorders the list.
     */
    private int accountDragIndex = -1;
    /**
     * The row whose Launch button is greyed out for 1.5 seconds after a click, or -1. Only one row
     * is tracked at a time.
     */
    private int disabledLaunchIndex = -1;
    /**
     * Set by a successful check when the plan lists files, and cleared only by a successful
     * download or a check that finds nothing to do, fails, or has no valid folder.
     */
    private boolean updateAvailable;
    /**
     * True from the start of a download until its worker's done(); checkForUpdatesAsync returns at
     * once while it is set.
     */
    private boolean updating;
    private boolean accountPanelOpen;
    /**
     * Shared by the toggle handler, which sets the list's fixed cell height, and by the renderer,
     * which lays out the row; both use 24 px compact and 42 px normal.
     */
    private boolean compactAccountList;
    private boolean noSkillAnimations;
    private boolean noAugmentationGlows;
    /**
     * The manifest and plan from the last successful check. runUpdateAsync hands both to the
     * downloader; if either is null it runs a new check instead.
     */
    private Manifest currentManifest;
    private UpdatePlan currentUpdatePlan;
    /**
     * An absolute base-folder path once resolved, or the raw normalised text if resolving failed;
     * empty means no folder has been chosen.
     */
    private String gameBaseFolder = "";

    /**
     * Order matters: the content pane must exist before build() casts it to JPanel, and
     * loadSettings must run before build(), because build() ends with an update check that reads
     * gameBaseFolder.
     */
    public LauncherFrame() {
        super("L2Inner Updater");
        setUndecorated(true);
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setSize(WIDTH, HEIGHT);
        setMinimumSize(new Dimension(WIDTH, HEIGHT));
        setResizable(false);
        setLocationRelativeTo(null);
        setContentPane(new LauncherSurface());
        setIconImage(createTrayImage());
        // The tray is installed before the window is first shown, so hideToTray can rely on
        // trayIcon from the very first click on close.
        installTray();
        installDiscordPresence();
        loadSettings();
        build();
    }

    /**
     * Lays out every control of the main window, wires each action, and finally starts a quick
     * update check that does not open the settings dialog.
     */
    private void build() {
        JPanel root = (JPanel) getContentPane();
        root.setLayout(null);

        // The model is filled before the panel and its list are configured, so the first paint
        // already shows the stored accounts.
        loadAccounts();
        addAccountPanel(root);

        JButton settings = settingsButton();
        // The settings and close buttons end at x = 892, leaving an 8-pixel gap to the 900-pixel
        // frame edge.
        settings.setBounds(836, 8, 24, 24);
        settings.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                showSettingsDialog();
            }
        });
        root.add(settings);

        JButton close = titleButton("X");
        close.setBounds(868, 8, 24, 24);
        close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Closing never ends the process here; see hideToTray.
                hideToTray();
            }
        });
        root.add(close);

        // The social buttons form one column at x = 862, 30 px wide, with rows 34 px apart. Each
        // caption is placed 98 px to the left and is 88 px wide, so it ends 10 px before its
        // button.
        int x = 862;
        addSocialLink(root, x, 238, SocialIcon.DISCORD, "Discord", "https://discord.com/invite/INVITE_CODE_PLACEHOLDER");
        addSocialLink(root, x, 272, SocialIcon.BOOK, "Wiki", "https://game-site.example/wiki");
        addSocialLink(root, x, 306, SocialIcon.GLOBE, "Website", "https://game-site.example/vote/");
        addSocialLink(root, x, 340, SocialIcon.HEART, "Donate", "https://accounts.game-site.example/en/donate");
        addSocialLink(root, x, 374, SocialIcon.USER, "Accounts", "https://accounts.game-site.example/en");

        speedLabel.setForeground(new Color(216, 224, 230));
        speedLabel.setFont(modernFont(Font.BOLD, 12));
        speedLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        speedLabel.setBounds(38, 442, 82, 18);
        root.add(speedLabel);

        amountLabel.setForeground(new Color(210, 222, 232));
        amountLabel.setFont(modernFont(Font.PLAIN, 12));
        amountLabel.setBounds(38, 462, 560, 18);
        root.add(amountLabel);

        // Both bars span x = 42 to 636, the same span as the faint line LauncherSurface.paintStage
        // draws at y = 491.
        fileProgress.setBounds(42, 483, 594, 9);
        root.add(fileProgress);

        totalProgress.setBounds(42, 497, 594, 9);
        root.add(totalProgress);

        statusLabel.setForeground(new Color(215, 224, 236));
        statusLabel.setFont(modernFont(Font.PLAIN, 12));
        statusLabel.setBounds(50, 510, 586, 20);
        root.add(statusLabel);

        // The two large buttons share x = 650 and width 198, stacked 56 px apart (402 and 458)
        // with 48 px heights, leaving an 8-pixel gap between them.
        multiAccountButton.setBounds(650, 402, 198, 48);
        multiAccountButton.setToolTipText("Choose several saved accounts to launch");
        multiAccountButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                showMultiAccountLaunchDialog();
            }
        });
        root.add(multiAccountButton);

        startButton.setBounds(650, 458, 198, 48);
        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // One button serves both roles: with a pending plan it starts the download,
                // otherwise it launches the account selected in the list.
                if (updateAvailable) {
                    runUpdateAsync();
                } else {
                    launchSelectedAccount();
                }
            }
        });
        root.add(startButton);

        JButton repair = repairButton("FULL CHECK");
        repair.setBounds(685, 512, 128, 32);
        repair.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Both flags true: a missing folder opens Settings, and the check covers every
                // manifest file instead of only those under system/.
                checkForUpdatesAsync(true, true);
            }
        });
        root.add(repair);

        // Only presses on the root panel itself start a window drag; presses that land on child
        // components go to those components.
        installDragging(root);
        // Quick check at start-up: only system/ files, and no settings dialog pops up if no folder
        // is stored yet.
        checkForUpdatesAsync(false, false);
    }

    /**
     * Builds the sliding account panel and its edge tab. The panel is created off-screen at x =
     * -270 and only becomes visible through toggleAccountPanel.
     */
    private void addAccountPanel(JPanel root) {
        accountPanel = new JPanel(null);
        accountPanel.setBackground(new Color(3, 10, 18, 218));
        accountPanel.setBorder(BorderFactory.createLineBorder(new Color(76, 145, 195, 150)));
        accountPanel.setBounds(-ACCOUNT_PANEL_WIDTH, 92, ACCOUNT_PANEL_WIDTH, 380);
        root.add(accountPanel);

        JLabel title = new JLabel("External Login");
        title.setForeground(GOLD);
        title.setFont(modernFont(Font.BOLD, 18));
        title.setBounds(18, 16, 170, 26);
        accountPanel.add(title);

        accountSizeToggle = new BurgerButton();
        accountSizeToggle.setToolTipText("Toggle compact list");
        accountSizeToggle.setBounds(220, 18, 30, 26);
        accountSizeToggle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Flips the compact flag and sets the matching fixed height. The renderer reads
                // the same flag, so the two must stay in step (24 px compact, 42 px normal).
                compactAccountList = !compactAccountList;
                accountList.setFixedCellHeight(compactAccountList ? 24 : 42);
                accountList.repaint();
            }
        });
        accountPanel.add(accountSizeToggle);

        JLabel hint = new JLabel("Double-click an account to launch");
        hint.setForeground(new Color(155, 190, 212));
        hint.setFont(modernFont(Font.PLAIN, 11));
        hint.setBounds(18, 42, 230, 18);
        accountPanel.add(hint);

        accountList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        accountList.setCellRenderer(new AccountCellRenderer());
        accountList.setBackground(new Color(2, 8, 15));
        accountList.setForeground(new Color(221, 231, 236));
        accountList.setFixedCellHeight(42);
        accountList.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // A prototype of two 16-character strings lets the list size cells without measuring every
        // entry; 16 is also the label limit enforced by the account dialog.
        accountList.setPrototypeCellValue(new SavedAccount("1234567890123456", "1234567890123456", ""));
        accountList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                // A single click inside a row's Launch area launches that row whatever the
                // selection is. Otherwise only a double-click launches, and only the selected
                // account when no update is pending.
                int index = accountList.locationToIndex(event.getPoint());
                if (isAccountLaunchHit(index, event.getPoint())) {
                    launchAccountFromList(index);
                    return;
                }
                if (event.getClickCount() == 2 && accountList.getSelectedValue() != null && !updateAvailable) {
                    launchSelectedAccount();
                }
            }

            @Override
            public void mousePressed(MouseEvent event) {
                int index = accountList.locationToIndex(event.getPoint());
                // Recording -1 for a press on the Launch area keeps the following drag events from
                // moving the row.
                accountDragIndex = isAccountLaunchHit(index, event.getPoint()) ? -1 : index;
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                accountDragIndex = -1;
            }
        });
        accountList.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent event) {
                // Each time the pointer crosses into another row, the dragged account moves there
                // and the tracked index follows it. Dragging row 0 down across rows 1 and 2
                // removes and reinserts it twice and ends with it at index 2, saving after each
                // step.
                if (accountDragIndex < 0) {
                    return;
                }
                int targetIndex = accountList.locationToIndex(event.getPoint());
                if (targetIndex < 0 || targetIndex == accountDragIndex) {
                    return;
                }
                SavedAccount draggedAccount = accountModel.remove(accountDragIndex);
                accountModel.add(targetIndex, draggedAccount);
                accountList.setSelectedIndex(targetIndex);
                accountDragIndex = targetIndex;
                saveAccounts();
            }
        });
        JScrollPane scroll = new JScrollPane(accountList);
        scroll.setBorder(BorderFactory.createLineBorder(new Color(33, 82, 119)));
        scroll.setBounds(18, 72, 232, 210);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getViewport().setBackground(new Color(2, 8, 15));
        scroll.setBackground(new Color(2, 8, 15));
        styleAccountScrollBar(scroll);
        accountPanel.add(scroll);

        JButton add = dialogButton("ADD");
        add.setBounds(18, 302, 68, 28);
        add.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Passing null opens the dialog in add mode.
                showAccountDialog(null);
            }
        });
        accountPanel.add(add);

        JButton edit = dialogButton("EDIT");
        edit.setBounds(100, 302, 68, 28);
        edit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                SavedAccount selected = accountList.getSelectedValue();
                if (selected != null) {
                    showAccountDialog(selected);
                }
            }
        });
        accountPanel.add(edit);

        JButton remove = dialogButton("REMOVE");
        remove.setBounds(182, 302, 68, 28);
        remove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Removes the selected row without confirmation and saves at once; with nothing
                // selected the index is -1 and nothing happens.
                int index = accountList.getSelectedIndex();
                if (index >= 0) {
                    accountModel.remove(index);
                    saveAccounts();
                }
            }
        });
        accountPanel.add(remove);

        // The tab lives on the root, not in the panel, so it stays clickable while the panel is
        // off-screen.
        accountToggle = new EdgeTabButton("ACCOUNTS");
        accountToggle.setBounds(0, 238, ACCOUNT_TAB_WIDTH, 118);
        accountToggle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                toggleAccountPanel();
            }
        });
        root.add(accountToggle);
        // Z-order 0 paints on top, so the tab and then the panel are drawn over the progress bars
        // and labels they slide across.
        root.setComponentZOrder(accountToggle, 0);
        root.setComponentZOrder(accountPanel, 1);
    }

    /**
     * Slides the panel to whichever side it is not heading to. It starts from the panel's current
     * x, so a second click mid-slide reverses from where the panel is. The flag flips immediately,
     * so it names the target state rather than the current position.
     */
    private void toggleAccountPanel() {
        long startedAt = System.currentTimeMillis();
        int from = accountPanel.getX();
        int to = accountPanelOpen ? -ACCOUNT_PANEL_WIDTH : 0;
        accountPanelOpen = !accountPanelOpen;

        Timer timer = new Timer(5, null);
        timer.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Ease-out cubic over 240 ms. At 120 ms, progress is 0.5 and eased is 1 - 0.5³ =
                // 0.875; opening from -270 to 0 gives round(-270 + 270 × 0.875) = -34, and the tab
                // moves to -34 + 270 = 236.
                float progress = Math.min(1.0f, (System.currentTimeMillis() - startedAt) / 240.0f);
                float eased = 1.0f - (float) Math.pow(1.0f - progress, 3.0);
                int x = Math.round(from + (to - from) * eased);
                // The last tick snaps to the exact target, so rounding never leaves the panel a
                // pixel short, and stops the timer.
                if (progress >= 1.0f) {
                    x = to;
                    ((Timer) event.getSource()).stop();
                }
                accountPanel.setLocation(x, accountPanel.getY());
                accountToggle.setLocation(x + ACCOUNT_PANEL_WIDTH, accountToggle.getY());
            }
        });
        timer.start();
    }

    /**
     * Opens a modal dialog that adds an account when existing is null and otherwise replaces that
     * account in place. setVisible blocks until SAVE succeeds or CANCEL is pressed.
     */
    private void showAccountDialog(SavedAccount existing) {
        JDialog dialog = new JDialog(this, existing == null ? "Add Account" : "Edit Account", true);
        dialog.setSize(420, 300);
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(this);

        JPanel panel = new JPanel(null);
        panel.setBackground(new Color(7, 14, 24));
        panel.setBorder(BorderFactory.createLineBorder(new Color(88, 161, 220)));
        dialog.setContentPane(panel);

        JLabel title = new JLabel(existing == null ? "Add Account" : "Edit Account");
        title.setForeground(GOLD);
        title.setFont(modernFont(Font.BOLD, 20));
        title.setBounds(24, 18, 240, 28);
        panel.add(title);

        JLabel hint = new JLabel("<html><b>?</b> Label is a free nickname. Login and Password are the game account created on the website.</html>");
        hint.setForeground(new Color(170, 210, 235));
        hint.setFont(modernFont(Font.PLAIN, 11));
        hint.setBorder(BorderFactory.createLineBorder(new Color(43, 95, 135)));
        hint.setBounds(24, 50, 360, 40);
        panel.add(hint);

        JLabel label = settingsLabel("Label");
        label.setBounds(24, 104, 100, 20);
        panel.add(label);

        JTextField labelField = settingsField(existing == null ? "" : existing.label);
        labelField.setBounds(128, 102, 256, 24);
        panel.add(labelField);

        JLabel login = settingsLabel("Login");
        login.setBounds(24, 138, 100, 20);
        panel.add(login);

        JTextField loginField = settingsField(existing == null ? "" : existing.login);
        loginField.setBounds(128, 136, 256, 24);
        panel.add(loginField);

        JLabel password = settingsLabel("Password");
        password.setBounds(24, 172, 100, 20);
        panel.add(password);

        // The password is filled in plain from the saved account, so editing an account keeps its
        // current password unless the user changes it.
        JPasswordField passwordField = new JPasswordField(existing == null ? "" : existing.password);
        passwordField.setForeground(new Color(226, 236, 242));
        passwordField.setBackground(new Color(2, 9, 17));
        passwordField.setCaretColor(ICE);
        passwordField.setBorder(BorderFactory.createLineBorder(new Color(43, 95, 135)));
        passwordField.setFont(modernFont(Font.PLAIN, 12));
        passwordField.setBounds(128, 170, 256, 24);
        panel.add(passwordField);

        JButton save = dialogButton("SAVE");
        save.setBounds(220, 226, 78, 28);
        save.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Label and login are trimmed but the password is used exactly as typed, spaces
                // included.
                String labelValue = labelField.getText().trim();
                String loginValue = loginField.getText().trim();
                String passwordValue = new String(passwordField.getPassword());
                // Validation errors go to the main window's status line and the dialog stays open
                // for correction.
                if (labelValue.isEmpty() || loginValue.isEmpty() || passwordValue.isEmpty()) {
                    statusLabel.setText("Account label, login and password are required");
                    return;
                }
                if (labelValue.length() > 16) {
                    statusLabel.setText("Account label must be 16 characters max");
                    return;
                }
                // A new object always replaces the old one. indexOf relies on equals, which
                // SavedAccount does not override, so the lookup matches only the very instance
                // that opened the dialog.
                SavedAccount updated = new SavedAccount(labelValue, loginValue, passwordValue);
                if (existing == null) {
                    accountModel.addElement(updated);
                    accountList.setSelectedValue(updated, true);
                } else {
                    int index = accountModel.indexOf(existing);
                    // If that instance is no longer in the model, nothing is replaced, but the
                    // accounts are still saved and the dialog closes.
                    if (index >= 0) {
                        accountModel.set(index, updated);
                        accountList.setSelectedIndex(index);
                    }
                }
                saveAccounts();
                dialog.dispose();
            }
        });
        panel.add(save);

        JButton cancel = dialogButton("CANCEL");
        cancel.setBounds(306, 226, 78, 28);
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                dialog.dispose();
            }
        });
        panel.add(cancel);

        dialog.setVisible(true);
    }

    /**
     * Adds one caption and its round button. Hovering the button turns the caption gold and
     * leaving restores the light blue it was created with.
     */
    private static void addSocialLink(JPanel root, int x, int y, SocialIcon icon, final String label, final String url) {
        final JLabel caption = socialLabel(label);
        caption.setBounds(x - 98, y + 5, 88, 20);
        root.add(caption);

        // socialButton wires the click to open the URL in the desktop browser.
        final JButton button = socialButton(icon, label, url);
        button.setBounds(x, y, 30, 30);
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent event) {
                caption.setForeground(GOLD);
                button.repaint();
            }

            @Override
            public void mouseExited(MouseEvent event) {
                caption.setForeground(new Color(167, 218, 248));
                button.repaint();
            }
        });
        root.add(button);
    }

    /**
     * Opens the modal Settings dialog. Only SAVE validates the folder, stores the options,
     * rewrites the client option files and runs a new check.
     */
    private void showSettingsDialog() {
        JDialog dialog = new JDialog(this, "Settings", true);
        dialog.setSize(420, 290);
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(this);

        JPanel panel = new JPanel(null);
        panel.setBackground(new Color(7, 14, 24));
        panel.setBorder(BorderFactory.createLineBorder(new Color(88, 161, 220)));
        dialog.setContentPane(panel);

        JLabel title = new JLabel("L2Inner Settings");
        title.setForeground(GOLD);
        title.setFont(modernFont(Font.BOLD, 20));
        title.setBounds(24, 18, 240, 28);
        panel.add(title);

        JLabel folderLabel = settingsLabel("Base Game folder");
        folderLabel.setBounds(24, 64, 120, 20);
        panel.add(folderLabel);

        // Prefilled with the stored folder, which may be raw text if it never resolved.
        final JTextField gamePath = settingsField(gameBaseFolder);
        gamePath.setBounds(142, 62, 194, 24);
        panel.add(gamePath);

        final JLabel gamePathHint = new JLabel("Must contain system\\l2.exe");
        gamePathHint.setForeground(new Color(136, 170, 194));
        gamePathHint.setFont(modernFont(Font.PLAIN, 10));
        gamePathHint.setBounds(142, 87, 240, 14);
        panel.add(gamePathHint);

        JButton browse = dialogButton("...");
        browse.setBounds(342, 62, 40, 24);
        browse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                JFileChooser chooser = new JFileChooser();
                chooser.setDialogTitle("Select the Base Game folder");
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                // The chooser opens at the typed folder, or at its parent when the text points at
                // a file.
                File current = resolveBaseGameFolder(gamePath.getText());
                if (current != null && current.exists()) {
                    chooser.setCurrentDirectory(current.isDirectory() ? current : current.getParentFile());
                }
                if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION) {
                    // Picking l2.exe or the system folder is normalised up to the base folder;
                    // choosing Game\system\l2.exe fills the field with the Game folder. Raw text
                    // is kept only when nothing can be resolved.
                    File gameFolder = resolveBaseGameFolder(chooser.getSelectedFile().getAbsolutePath());
                    gamePath.setText(gameFolder == null ? chooser.getSelectedFile().getAbsolutePath() : gameFolder.getAbsolutePath());
                }
            }
        });
        panel.add(browse);

        final JCheckBox checkFiles = settingsCheckBox("Check files before launch");
        checkFiles.setBounds(142, 104, 220, 24);
        panel.add(checkFiles);

        final JCheckBox hideToTray = settingsCheckBox("Close button sends to tray");
        hideToTray.setSelected(true);
        hideToTray.setBounds(142, 130, 220, 24);
        panel.add(hideToTray);

        final JCheckBox disableSkillAnimations = settingsCheckBox("No Skill Animations");
        disableSkillAnimations.setSelected(noSkillAnimations);
        disableSkillAnimations.setBounds(142, 156, 220, 24);
        panel.add(disableSkillAnimations);

        final JCheckBox disableAugmentationGlows = settingsCheckBox("No Augmentation Glows");
        disableAugmentationGlows.setSelected(noAugmentationGlows);
        disableAugmentationGlows.setBounds(142, 182, 220, 24);
        panel.add(disableAugmentationGlows);

        JButton save = dialogButton("SAVE");
        save.setBounds(218, 232, 78, 28);
        save.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // SAVE accepts only a folder where system\l2.exe can be found, with
                // case-insensitive names.
                File gameFolder = resolveBaseGameFolder(gamePath.getText());
                File gameExe = findGameExecutable(gameFolder);
                // On failure the dialog stays open, the hint turns red, and the field shows the
                // resolved folder so the user sees what was actually tested.
                if (gameFolder == null || gameExe == null || !gameExe.isFile()) {
                    statusLabel.setText("Select the Base Game folder containing system\\l2.exe");
                    gamePathHint.setText("Invalid folder: system\\l2.exe was not found");
                    gamePathHint.setForeground(new Color(255, 145, 120));
                    gamePath.setText(gameFolder == null ? gamePath.getText().trim() : gameFolder.getAbsolutePath());
                    return;
                }
                // Nothing is stored until validation passes. Then the order is: store, persist,
                // rewrite the option files, close, and re-check, so the check sees the new folder
                // and override options.
                gameBaseFolder = gameFolder.getAbsolutePath();
                noSkillAnimations = disableSkillAnimations.isSelected();
                noAugmentationGlows = disableAugmentationGlows.isSelected();
                saveSettings();
                applyClientOptions();
                dialog.dispose();
                // The folder was just validated, so the "open settings when missing" flag cannot
                // reopen this dialog.
                checkForUpdatesAsync(true, false);
            }
        });
        panel.add(save);

        JButton cancel = dialogButton("CANCEL");
        cancel.setBounds(304, 232, 78, 28);
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                dialog.dispose();
            }
        });
        panel.add(cancel);

        dialog.setVisible(true);
    }

    /**
     * Launches the selected account. With nothing selected it explains why, using a different
     * message for an empty list, and opens the account panel if it is closed.
     */
    private void launchSelectedAccount() {
        SavedAccount selected = accountList.getSelectedValue();
        if (selected == null) {
            statusLabel.setText(accountModel.isEmpty() ? "Add an account before starting the game" : "Select an account before starting the game");
            amountLabel.setText("Open Accounts, add/select a login, then start");
            if (!accountPanelOpen) {
                toggleAccountPanel();
            }
            return;
        }
        launchGame(selected);
    }

    /**
     * Lets the user tick several saved accounts and launch them in one go. It refuses while an
     * update is pending, opens Settings if no executable is found, and needs at least two
     * accounts.
     */
    private void showMultiAccountLaunchDialog() {
        if (updateAvailable) {
            statusLabel.setText("Update the client before launching accounts");
            return;
        }
        if (!hasValidGameExecutable()) {
            statusLabel.setText("Please set the Base Game folder in Settings");
            showSettingsDialog();
            return;
        }
        if (accountModel.size() < 2) {
            statusLabel.setText("Add at least two accounts for multiaccount launch");
            amountLabel.setText("Open Accounts and add the accounts you want to launch");
            if (!accountPanelOpen) {
                toggleAccountPanel();
            }
            return;
        }

        JDialog dialog = new JDialog(this, "Multiaccount Launch", true);
        dialog.setSize(440, 420);
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(this);

        JPanel panel = new JPanel(null);
        panel.setBackground(new Color(7, 14, 24));
        panel.setBorder(BorderFactory.createLineBorder(new Color(88, 161, 220)));
        dialog.setContentPane(panel);

        JLabel title = new JLabel("Choose accounts to launch");
        title.setForeground(GOLD);
        title.setFont(modernFont(Font.BOLD, 20));
        title.setBounds(24, 18, 340, 28);
        panel.add(title);

        JLabel hint = new JLabel("Check at least two accounts, then launch them together.");
        hint.setForeground(new Color(170, 210, 235));
        hint.setFont(modernFont(Font.PLAIN, 11));
        hint.setBounds(24, 50, 376, 20);
        panel.add(hint);

        final List<JCheckBox> accountChoices = new ArrayList<>();
        JPanel accountsPanel = new JPanel(null);
        accountsPanel.setBackground(new Color(2, 8, 15));
        // Rows are 34 px apart; the inner panel is at least 214 px tall, so eight accounts need 8
        // × 34 + 10 = 282 px and scroll inside the 232-pixel viewport.
        accountsPanel.setPreferredSize(new Dimension(350, Math.max(214, accountModel.size() * 34 + 10)));
        // Checkbox i stands for model entry i. The modal dialog blocks list edits meanwhile, so
        // the indices still match when LAUNCH SELECTED reads them back.
        for (int index = 0; index < accountModel.size(); index++) {
            SavedAccount account = accountModel.get(index);
            JCheckBox accountChoice = settingsCheckBox(account.label + "  (" + account.login + ")");
            // Every account starts ticked, so launching everything takes a single click.
            accountChoice.setSelected(true);
            accountChoice.setBounds(12, 8 + index * 34, 326, 26);
            accountChoice.setToolTipText(account.login);
            accountsPanel.add(accountChoice);
            accountChoices.add(accountChoice);
        }

        JScrollPane scroll = new JScrollPane(accountsPanel);
        scroll.setBorder(BorderFactory.createLineBorder(new Color(33, 82, 119)));
        scroll.setBounds(24, 78, 376, 232);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getViewport().setBackground(new Color(2, 8, 15));
        styleAccountScrollBar(scroll);
        panel.add(scroll);

        final JLabel selectionError = new JLabel(" ");
        selectionError.setForeground(new Color(255, 145, 120));
        selectionError.setFont(modernFont(Font.PLAIN, 11));
        selectionError.setBounds(24, 314, 376, 18);
        panel.add(selectionError);

        JButton launchSelected = dialogButton("LAUNCH SELECTED");
        launchSelected.setBounds(202, 340, 112, 28);
        launchSelected.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                List<SavedAccount> selectedAccounts = new ArrayList<>();
                for (int index = 0; index < accountChoices.size(); index++) {
                    if (accountChoices.get(index).isSelected()) {
                        selectedAccounts.add(accountModel.get(index));
                    }
                }
                // Fewer than two ticks keeps the dialog open with an inline error instead of
                // launching one account.
                if (selectedAccounts.size() < 2) {
                    selectionError.setText("Select at least two accounts to use multiaccount launch.");
                    return;
                }
                dialog.dispose();
                launchAccounts(selectedAccounts);
            }
        });
        panel.add(launchSelected);

        JButton cancel = dialogButton("CANCEL");
        cancel.setBounds(322, 340, 78, 28);
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                dialog.dispose();
            }
        });
        panel.add(cancel);

        dialog.setVisible(true);
    }

    /**
     * Launches the accounts one after another on the event thread. Each launchGame call overwrites
     * the status line, so the summary written afterwards is the message that stays.
     */
    private void launchAccounts(List<SavedAccount> selectedAccounts) {
        int launched = 0;
        for (SavedAccount account : selectedAccounts) {
            if (launchGame(account)) {
                launched++;
            }
        }
        // Example: three selected and two started gives "Started 2 of 3 accounts".
        if (launched == selectedAccounts.size()) {
            statusLabel.setText("Starting " + launched + " accounts...");
            amountLabel.setText("Multiaccount launch started");
        } else {
            statusLabel.setText("Started " + launched + " of " + selectedAccounts.size() + " accounts");
            amountLabel.setText("One or more game launches failed");
        }
    }

    /**
     * True when the point falls on the right-hand 64 px of the row and at least 6 px inside its
     * top and bottom edges. For a 42-pixel row starting at y = 84, only y from 90 to 120 counts.
     * The renderer draws the Launch label 54 px wide, 62 px from the right, so the hit area is
     * slightly larger than the label.
     */
    private boolean isAccountLaunchHit(int index, Point point) {
        if (index < 0 || index >= accountModel.size()) {
            return false;
        }
        Rectangle cell = accountList.getCellBounds(index, index);
        return cell != null
                && cell.contains(point)
                && point.x >= cell.x + cell.width - 64
                && point.y >= cell.y + 6
                && point.y <= cell.y + cell.height - 6;
    }

    /**
     * Launches one row from its Launch area, then greys that row out for 1.5 seconds so repeated
     * clicks do not start the client several times.
     */
    private void launchAccountFromList(int index) {
        if (updateAvailable || index < 0 || index >= accountModel.size() || disabledLaunchIndex == index) {
            return;
        }
        disabledLaunchIndex = index;
        accountList.repaint();
        // The debounce starts whether or not the launch succeeds, because launchGame's result is
        // ignored here.
        launchGame(accountModel.get(index));

        Timer timer = new Timer(1500, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Clicking another row meanwhile moves disabledLaunchIndex there, so this one-shot
                // timer clears the flag only if it still points at its own row.
                if (disabledLaunchIndex == index) {
                    disabledLaunchIndex = -1;
                    accountList.repaint();
                }
                ((Timer) event.getSource()).stop();
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Resolves the executable from the stored folder on every call, reports suspicious processes,
     * then tries a direct start followed by a cmd.exe start. It returns true as soon as one start
     * call returns without throwing; it does not wait for the client itself.
     */
    private boolean launchGame(SavedAccount account) {
        File folder = resolveBaseGameFolder(gameBaseFolder);
        File gameExe = findGameExecutable(folder);
        if (gameExe == null || !gameExe.isFile()) {
            statusLabel.setText("Game EXE not found in Base Game folder");
            return false;
        }

        // The client runs with the folder that holds l2.exe (the system folder) as its working
        // directory.
        File workingDirectory = gameExe.getParentFile();

        // The scan and any report happen before either start attempt, and again for each account
        // of a multi-launch.
        reportSuspiciousProcesses(account);
        Exception directFailure;
        try {
            startDirect(gameExe, workingDirectory, account);
            statusLabel.setText(account == null ? "Starting L2Inner..." : "Starting " + account.label + "...");
            return true;
        } catch (Exception ex) {
            directFailure = ex;
        }

        // Fall back to launching through cmd.exe when the direct start fails
        try {
            startViaWindowsShell(gameExe, workingDirectory, account);
            statusLabel.setText(account == null ? "Starting L2Inner..." : "Starting " + account.label + "...");
            return true;
        } catch (Exception ex) {
            // When both attempts fail, the status line shows the direct start's error rather than
            // the shell's.
            statusLabel.setText("Start failed: " + readableError(directFailure));
            return false;
        }
    }

    /**
     * Scans running processes and, when anything is found, sends the list asynchronously with the
     * account's login, label and launcher version. A null account sends empty login and label.
     */
    private void reportSuspiciousProcesses(SavedAccount account) {
        List<String> suspicious = BotDetector.scan();
        if (suspicious.isEmpty()) {
            return;
        }
        String login = account == null ? "" : account.login;
        String label = account == null ? "" : account.label;
        antiCheatReporter.reportAsync(login, label, LAUNCHER_VERSION, suspicious);
    }

    /**
     * Starts the executable directly with optional login arguments; ProcessBuilder.start throws on
     * failure, which triggers the shell fallback in launchGame.
     */
    private static void startDirect(File file, File workingDirectory, SavedAccount account) throws Exception {
        ProcessBuilder builder = createGameProcess(file.getAbsolutePath(), account);
        if (workingDirectory != null) {
            builder.directory(workingDirectory);
        }
        builder.start();
    }

    /**
     * Builds "cd /d <dir> && start "" <exe> [args]" for cmd.exe. /d also switches drive, and the
     * empty "" title keeps start from taking the quoted executable as a window title.
     */
    private static void startViaWindowsShell(File file, File workingDirectory, SavedAccount account) throws Exception {
        String directory = workingDirectory == null ? "." : workingDirectory.getAbsolutePath();
        String target = workingDirectory == null ? file.getAbsolutePath() : file.getName();
        String command;
        if (account == null) {
            command = "cd /d " + quoteForCmd(directory) + " && start \"\" " + quoteForCmd(target);
        } else {
            command = "cd /d " + quoteForCmd(directory) + " && start \"\" "
                    + quoteForCmd(target) + " "
                    + escapeForCmd("account=" + account.login) + " "
                    + escapeForCmd("password=" + account.password);
        }
        // start returns once it has spawned the client, so the five-second wait covers only
        // cmd.exe. A timeout or non-zero exit is thrown so launchGame reports the launch as
        // failed.
        Process process = new ProcessBuilder("cmd.exe", "/c", command).start();
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("Windows launch command timed out");
        }
        if (process.exitValue() != 0) {
            throw new IllegalStateException("Windows launch command exited with code " + process.exitValue());
        }
    }

    /**
     * Each credential goes as its own argument ("account=<login>" and "password=<password>"), so
     * spaces in either value do not split it.
     */
    private static ProcessBuilder createGameProcess(String executablePath, SavedAccount account) {
        if (account == null) {
            return new ProcessBuilder(executablePath);
        }
        return new ProcessBuilder(executablePath,
                "account=" + account.login,
                "password=" + account.password);
    }

    /**
     * Shortens an exception for the status line. A blank message becomes the class's simple name,
     * and a 120-character message becomes its first 87 characters plus "...", 90 characters in
     * total.
     */
    private static String readableError(Exception ex) {
        String message = ex.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return ex.getClass().getSimpleName();
        }
        if (message.length() > 90) {
            return message.substring(0, 87) + "...";
        }
        return message;
    }

    private static String quoteForCmd(String value) {
        // Inside quotes cmd.exe takes metacharacters literally and keeps carets, so none are added.
        return "\"" + value + "\"";
    }

    /**
     * Backslash-escapes double quotes, then puts a caret before each cmd.exe metacharacter so an
     * unquoted argument passes through literally. "a&b" becomes "a^&b", and p"x becomes p\"x.
     */
    private static String escapeForCmd(String value) {
        String quoted = value.replace("\"", "\\\"");
        StringBuilder out = new StringBuilder(quoted.length() * 2);
        for (int i = 0; i < quoted.length(); i++) {
            char c = quoted.charAt(i);
            if ("^&|<>()%!".indexOf(c) >= 0) {
                out.append('^');
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Reads settings.gameBaseFolder, and settings.gameExecutable when that is blank;
     * resolveBaseGameFolder turns an executable path into its base folder. If nothing resolves,
     * the normalised text is kept so the Settings field still shows it.
     */
    private void loadSettings() {
        String saved = preferences.get("settings.gameBaseFolder", "");
        if (saved.trim().isEmpty()) {
            saved = preferences.get("settings.gameExecutable", "");
        }
        File resolved = resolveBaseGameFolder(saved);
        gameBaseFolder = resolved == null ? normalizePath(saved) : resolved.getAbsolutePath();
        noSkillAnimations = preferences.getBoolean("settings.noSkillAnimations", false);
        noAugmentationGlows = preferences.getBoolean("settings.noAugmentationGlows", false);
    }

    /**
     * Removing settings.gameExecutable means the next loadSettings reads only the base-folder key.
     */
    private void saveSettings() {
        preferences.put("settings.gameBaseFolder", gameBaseFolder);
        preferences.remove("settings.gameExecutable");
        preferences.putBoolean("settings.noSkillAnimations", noSkillAnimations);
        preferences.putBoolean("settings.noAugmentationGlows", noAugmentationGlows);
    }

    /**
     * Rewrites the two client option files to match the checkboxes. Its status text ("Settings
     * saved" on success) is what runUpdateAsync's done() compares against, so the two must change
     * together.
     */
    private void applyClientOptions() {
        if (!hasValidGameExecutable()) {
            statusLabel.setText("Settings saved. Select the Base Game folder to apply client options.");
            return;
        }
        try {
            // The option files sit next to l2.exe, in the folder findGameExecutable found.
            Path system = findGameExecutable(resolveBaseGameFolder(gameBaseFolder)).getParentFile().toPath();
            applyVariant(system, "skillgrp.dat", "skillgrp-default.dat", "skillgrp-noanim.dat", noSkillAnimations);
            applyVariant(system, "variationeffectgrp-e.dat", "variationeffectgrp-e-default.dat", "variationeffectgrp-e-noglow.dat", noAugmentationGlows);
            statusLabel.setText("Settings saved");
        } catch (Exception ex) {
            statusLabel.setText("Settings saved, option apply failed: " + readableError(ex));
        }
    }

    // Backs up the active file as the default once, then copies the chosen variant over the active file
    private static void applyVariant(Path system, String activeName, String defaultName, String variantName, boolean enabled) throws Exception {
        Path active = system.resolve(activeName);
        Path defaultFile = system.resolve(defaultName);
        Path variantFile = system.resolve(variantName);
        if (!Files.exists(active)) {
            return;
        }
        if (!Files.exists(defaultFile) && !Files.exists(variantFile)) {
            return;
        }
        if (!Files.exists(defaultFile)) {
            Files.copy(active, defaultFile, StandardCopyOption.REPLACE_EXISTING);
        }
        Path source = enabled ? variantFile : defaultFile;
        if (!Files.exists(source)) {
            return;
        }
        Files.copy(source, active, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Trims the text and strips surrounding double quotes, repeatedly. A value wrapped in two
     * pairs of quotes around C:\Game comes back as C:\Game, and null becomes "".
     */
    private static String normalizePath(String value) {
        String path = value == null ? "" : value.trim();
        while (path.length() >= 2 && path.startsWith("\"") && path.endsWith("\"")) {
            path = path.substring(1, path.length() - 1).trim();
        }
        return path;
    }

    /**
     * Maps a typed path to the client's base folder, stepping up from l2.exe (by name, even if it
     * does not exist) and then from a folder named system. Game, Game\system and
     * Game\system\l2.exe all resolve to Game. Blank input, or stepping above a root, gives null.
     */
    private static File resolveBaseGameFolder(String value) {
        String path = normalizePath(value);
        if (path.isEmpty()) {
            return null;
        }
        File selected = new File(path).getAbsoluteFile();
        if (selected.isFile() || "l2.exe".equalsIgnoreCase(selected.getName())) {
            selected = selected.getParentFile();
        }
        if (selected != null && "system".equalsIgnoreCase(selected.getName())) {
            selected = selected.getParentFile();
        }
        return selected == null ? null : selected.toPath().toAbsolutePath().normalize().toFile();
    }

    /**
     * Looks for system\l2.exe under the base folder, ignoring case in both names, and returns null
     * when either is missing.
     */
    private static File findGameExecutable(File baseFolder) {
        if (baseFolder == null) {
            return null;
        }
        File system = findChildIgnoreCase(baseFolder, "system", true);
        return system == null ? null : findChildIgnoreCase(system, "l2.exe", false);
    }

    /**
     * Tries the exact name first, which is enough on case-insensitive file systems, and then scans
     * the folder for a case-insensitive match of the right kind. listFiles returns null when the
     * parent is not a readable folder.
     */
    private static File findChildIgnoreCase(File parent, String name, boolean directory) {
        File exact = new File(parent, name);
        if (directory ? exact.isDirectory() : exact.isFile()) {
            return exact;
        }
        File[] files = parent.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (file.getName().equalsIgnoreCase(name)
                    && (directory ? file.isDirectory() : file.isFile())) {
                return file;
            }
        }
        return null;
    }

    /**
     * Rebuilds the model from accounts.0 to accounts.(count-1). An entry whose label or login
     * decodes to empty is skipped, so a value that cannot be decrypted drops that account; an
     * empty password is kept.
     */
    private void loadAccounts() {
        accountModel.clear();
        int count = preferences.getInt("accounts.count", 0);
        for (int index = 0; index < count; index++) {
            String label = decode(preferences.get("accounts." + index + ".label", ""));
            String login = decode(preferences.get("accounts." + index + ".login", ""));
            String password = decode(preferences.get("accounts." + index + ".password", ""));
            if (!label.isEmpty() && !login.isEmpty()) {
                accountModel.addElement(new SavedAccount(label, login, password));
            }
        }
    }

    /**
     * Removes the keys of the previous count before writing the new ones, so shrinking the list
     * leaves no stale higher indices. Every field is re-encoded on each save, one encode call (and
     * PowerShell process) per field.
     */
    private void saveAccounts() {
        int oldCount = preferences.getInt("accounts.count", 0);
        for (int index = 0; index < oldCount; index++) {
            preferences.remove("accounts." + index + ".label");
            preferences.remove("accounts." + index + ".login");
            preferences.remove("accounts." + index + ".password");
        }
        preferences.putInt("accounts.count", accountModel.size());
        for (int index = 0; index < accountModel.size(); index++) {
            SavedAccount account = accountModel.get(index);
            preferences.put("accounts." + index + ".label", encode(account.label));
            preferences.put("accounts." + index + ".login", encode(account.login));
            preferences.put("accounts." + index + ".password", encode(account.password));
        }
    }

    // Protects the value with Windows DPAPI, falling back to plain Base64 when PowerShell is unavailable
    private static String encode(String value) {
        try {
            // The "dpapi:" and "b64:" prefixes tell decode which path reverses the stored value.
            return "dpapi:" + runPowerShellDpapi(value, true);
        } catch (Exception ex) {
            return "b64:" + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reverses encode. A value with no known prefix is read as bare Base64, and any failure (bad
     * Base64, PowerShell errors) gives "" rather than an exception.
     */
    private static String decode(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            if (value.startsWith("dpapi:")) {
                return runPowerShellDpapi(value.substring("dpapi:".length()), false);
            }
            if (value.startsWith("b64:")) {
                return new String(Base64.getDecoder().decode(value.substring("b64:".length())), StandardCharsets.UTF_8);
            }
            return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Runs one PowerShell process that either protects the text with ConvertFrom-SecureString or
     * unwraps it through a BSTR that is zeroed and freed afterwards. Without an explicit key this
     * uses the current Windows user's DPAPI, so stored values decrypt only for that user.
     */
    private static String runPowerShellDpapi(String value, boolean encrypt) throws Exception {
        String script;
        if (encrypt) {
            script = "$plain=[Console]::In.ReadToEnd();"
                    + "$secure=ConvertTo-SecureString -String $plain -AsPlainText -Force;"
                    + "ConvertFrom-SecureString -SecureString $secure";
        } else {
            script = "$encrypted=[Console]::In.ReadToEnd();"
                    + "$secure=ConvertTo-SecureString -String $encrypted;"
                    + "$ptr=[Runtime.InteropServices.Marshal]::SecureStringToBSTR($secure);"
                    + "try{[Runtime.InteropServices.Marshal]::PtrToStringBSTR($ptr)}"
                    + "finally{[Runtime.InteropServices.Marshal]::ZeroFreeBSTR($ptr)}";
        }
        // -EncodedCommand takes Base64 of UTF-16LE text, which avoids quoting the script on the
        // command line.
        String encodedScript = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        Process process = new ProcessBuilder("powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy", "Bypass",
                "-EncodedCommand", encodedScript)
                .start();
        // The value goes in through stdin rather than as an argument, and closing the stream is
        // what lets ReadToEnd in the script return.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(value.getBytes(StandardCharsets.UTF_8));
        }
        // Both streams are read to their end before waiting, so the exit check happens after
        // PowerShell has finished writing.
        String output = readAll(process.getInputStream()).trim();
        String error = readAll(process.getErrorStream()).trim();
        if (!process.waitFor(5, TimeUnit.SECONDS) || process.exitValue() != 0) {
            process.destroyForcibly();
            throw new IllegalStateException(error.isEmpty() ? "DPAPI failed" : error);
        }
        return output;
    }

    /**
     * Reads until end of stream and decodes the bytes as UTF-8.
     */
    private static String readAll(InputStream stream) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[2048];
        int read;
        while ((read = stream.read(data)) != -1) {
            buffer.write(data, 0, read);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Adds a tray icon whose menu restores the window or exits the process; activating the icon
     * itself also restores. On any failure to add it, trayIcon stays null.
     */
    private void installTray() {
        if (!SystemTray.isSupported()) {
            return;
        }
        PopupMenu menu = new PopupMenu();
        MenuItem open = new MenuItem("Ouvrir");
        open.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                restoreFromTray();
            }
        });
        menu.add(open);
        MenuItem close = new MenuItem("Fermer");
        close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                exitFromTray();
            }
        });
        menu.add(close);
        trayIcon = new TrayIcon(createTrayImage(), "L2Inner Updater", menu);
        trayIcon.setImageAutoSize(true);
        trayIcon.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                restoreFromTray();
            }
        });
        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (Exception ignored) {
            trayIcon = null;
        }
    }

    /**
     * Connects in the background straight away, then every 15 seconds retries whenever no
     * connection is reported. The timer runs until exitFromTray stops it.
     */
    private void installDiscordPresence() {
        discordPresence = new DiscordRichPresence(DISCORD_CLIENT_ID);
        connectDiscordPresenceAsync();
        discordReconnectTimer = new Timer(15000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                if (discordPresence == null || !discordPresence.isConnected()) {
                    connectDiscordPresenceAsync();
                }
            }
        });
        discordReconnectTimer.start();
    }

    /**
     * The flag is set on the event thread before the thread starts, so a timer tick during a slow
     * connect does not start a second attempt. finally clears it even when connect throws.
     */
    private void connectDiscordPresenceAsync() {
        if (discordConnecting || discordPresence == null || discordPresence.isConnected()) {
            return;
        }
        discordConnecting = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    discordPresence.connect();
                } finally {
                    discordConnecting = false;
                }
            }
        }, "L2Inner Discord RPC");
        // A daemon thread does not keep the JVM alive if a connect is still pending when the
        // process ends.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Hiding leaves the process running. Only the tray menu's exit calls System.exit. Without a
     * tray icon, the window is minimized instead, so the taskbar can still restore it.
     */
    private void hideToTray() {
        if (trayIcon == null) {
            setState(Frame.ICONIFIED);
            return;
        }
        setVisible(false);
        trayIcon.displayMessage("L2Inner Updater", "L'updater continue dans la zone de notification.", TrayIcon.MessageType.INFO);
    }

    /**
     * NORMAL undoes the minimise used when there is no tray, and toFront brings back a window
     * hidden by hideToTray.
     */
    private void restoreFromTray() {
        setVisible(true);
        setState(Frame.NORMAL);
        toFront();
        requestFocus();
    }

    /**
     * Stops the reconnect timer before closing the presence, so no tick starts a new connection,
     * and removes the tray icon before the process exits.
     */
    private void exitFromTray() {
        if (discordReconnectTimer != null) {
            discordReconnectTimer.stop();
        }
        if (discordPresence != null) {
            discordPresence.close();
        }
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
        }
        dispose();
        System.exit(0);
    }

    /**
     * Uses the bundled logo when the resource loads, otherwise draws a 16 by 16 gold "L2" on a
     * dark blue circle.
     */
    private static Image createTrayImage() {
        BufferedImage source = loadImage("/assets/l2inner-logo.png");
        if (source != null) {
            return source;
        }
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setColor(DEEP_BLUE);
        graphics.fillOval(0, 0, 15, 15);
        graphics.setColor(GOLD);
        graphics.setFont(modernFont(Font.BOLD, 10));
        graphics.drawString("L2", 2, 11);
        graphics.dispose();
        return image;
    }

    private static Font modernFont(int style, int size) {
        return new Font(MODERN_FONT, style, size);
    }

    /**
     * Returns the first preferred family that is installed, matched case-insensitively, spelled as
     * the system reports it; the logical SansSerif font is the last resort.
     */
    private static String resolveModernFont() {
        String[] preferred = {"Roboto", "Segoe UI", "Arial", "SansSerif"};
        String[] installed = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (String family : preferred) {
            for (String candidate : installed) {
                if (candidate.equalsIgnoreCase(family)) {
                    return candidate;
                }
            }
        }
        return "SansSerif";
    }

    private static JButton titleButton(String text) {
        JButton button = new JButton(text);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setFocusable(false);
        button.setForeground(new Color(229, 235, 240));
        button.setBackground(new Color(2, 8, 16));
        button.setBorder(BorderFactory.createLineBorder(new Color(27, 57, 84)));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // installGlow captures the border present at this moment, so it must run after setBorder.
        installGlow(button);
        return button;
    }

    private static JButton settingsButton() {
        JButton button = new GearButton();
        button.setToolTipText("Settings");
        button.setFocusable(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setBorder(BorderFactory.createEmptyBorder());
        return button;
    }

    private static JLabel settingsLabel(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(new Color(210, 222, 232));
        label.setFont(modernFont(Font.PLAIN, 13));
        return label;
    }

    private static JTextField settingsField(String text) {
        JTextField field = new JTextField(text);
        field.setForeground(new Color(226, 236, 242));
        field.setBackground(new Color(2, 9, 17));
        field.setCaretColor(ICE);
        field.setBorder(BorderFactory.createLineBorder(new Color(43, 95, 135)));
        field.setFont(modernFont(Font.PLAIN, 12));
        return field;
    }

    private static JCheckBox settingsCheckBox(String text) {
        JCheckBox box = new JCheckBox(text);
        box.setOpaque(false);
        box.setForeground(new Color(226, 236, 242));
        box.setFont(modernFont(Font.PLAIN, 13));
        box.setFocusable(false);
        return box;
    }

    private static JButton dialogButton(String text) {
        JButton button = new JButton(text);
        button.setFocusable(false);
        button.setForeground(new Color(246, 239, 219));
        button.setBackground(new Color(18, 29, 42));
        button.setBorder(BorderFactory.createLineBorder(GOLD));
        button.setFont(modernFont(Font.BOLD, 11));
        installGlow(button);
        return button;
    }

    /**
     * Keeps the button's current border as the normal state and wraps it in a light-blue line on
     * hover; the border has to be final before this call.
     */
    private static void installGlow(final JButton button) {
        final Border normal = button.getBorder();
        final Border glow = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(145, 226, 255)),
                normal
        );
        button.setRolloverEnabled(true);
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent event) {
                button.setBorder(glow);
                button.repaint();
            }

            @Override
            public void mouseExited(MouseEvent event) {
                button.setBorder(normal);
                button.repaint();
            }
        });
    }

    /**
     * Opening the URL ignores every failure, so a missing browser or an unsupported Desktop leaves
     * the click without effect.
     */
    private static JButton socialButton(final SocialIcon icon, String tooltip, final String url) {
        JButton button = new RoundButton(icon);
        button.setToolTipText(tooltip);
        button.setFocusable(false);
        button.setForeground(new Color(135, 218, 255));
        button.setBackground(new Color(3, 21, 38));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                try {
                    Desktop.getDesktop().browse(URI.create(url));
                } catch (Exception ignored) {
                }
            }
        });
        return button;
    }

    private static JLabel socialLabel(String text) {
        JLabel label = new JLabel(text, SwingConstants.RIGHT);
        label.setForeground(new Color(167, 218, 248));
        label.setFont(modernFont(Font.BOLD, 11));
        return label;
    }

    private enum SocialIcon {
        DISCORD,
        BOOK,
        GLOBE,
        HEART,
        USER
    }

    /**
     * Immutable and compared by identity, since equals is not overridden; editing replaces the
     * whole instance in the model.
     */
    private static final class SavedAccount {
        private final String label;
        private final String login;
        private final String password;

        private SavedAccount(String label, String login, String password) {
            this.label = label;
            this.login = login;
            this.password = password;
        }
    }

    /**
     * One renderer instance paints every row by reconfiguring its three labels per call. It reads
     * the frame's compact flag, updateAvailable and disabledLaunchIndex, so the list must be
     * repainted whenever those change.
     */
    private final class AccountCellRenderer extends JPanel implements ListCellRenderer<SavedAccount> {
        private final JLabel label = new JLabel();
        private final JLabel login = new JLabel();
        private final JLabel launch = new JLabel("Launch", SwingConstants.CENTER);

        private AccountCellRenderer() {
            setLayout(null);
            setOpaque(true);
            label.setOpaque(false);
            login.setOpaque(false);
            launch.setOpaque(true);
            add(label);
            add(login);
            add(launch);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends SavedAccount> list, SavedAccount account, int index, boolean selected, boolean focus) {
            int listWidth = Math.max(1, list.getWidth());
            int rowHeight = compactAccountList ? 24 : 42;
            // The Launch label is greyed out for every row while an update is pending, and for the
            // one row inside its 1.5-second debounce.
            boolean disabled = updateAvailable || disabledLaunchIndex == index;
            setPreferredSize(new Dimension(listWidth, rowHeight));
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            if (selected) {
                setBackground(new Color(178, 148, 88));
                label.setForeground(new Color(12, 9, 5));
                login.setForeground(new Color(30, 24, 14));
            } else {
                setBackground(new Color(3, 11, 19));
                label.setForeground(new Color(226, 236, 242));
                login.setForeground(new Color(165, 202, 224));
            }
            // Labels are clipped at 14 characters in normal rows and 18 in compact ones; a
            // 16-character label in a normal row shows its first 13 characters plus "...".
            label.setText(clipText(account.label, compactAccountList ? 18 : 14));
            label.setFont(modernFont(Font.BOLD, compactAccountList ? 11 : 12));
            // The text leaves 78 px on the right for the Launch label, which sits at listWidth -
            // 62 and is 54 px wide; the 40-pixel minimum keeps the text visible in a very narrow
            // list.
            label.setBounds(8, 4, Math.max(40, listWidth - 78), 16);
            login.setText(compactAccountList ? "" : clipText(account.login, 18));
            login.setFont(modernFont(Font.PLAIN, 10));
            login.setBounds(8, 21, Math.max(40, listWidth - 78), 14);
            login.setVisible(!compactAccountList);
            launch.setEnabled(!disabled);
            launch.setFont(modernFont(Font.BOLD, 10));
            launch.setForeground(disabled ? new Color(112, 127, 136) : new Color(236, 248, 255));
            launch.setBackground(disabled ? new Color(16, 26, 35) : new Color(7, 30, 50));
            launch.setBorder(BorderFactory.createLineBorder(disabled ? new Color(52, 68, 78) : ICE));
            // In a 42-pixel row the label is 24 px tall at y = 9, and in a 24-pixel compact row it
            // is 18 px at y = 3, centred in both cases.
            launch.setBounds(listWidth - 62, compactAccountList ? 3 : 9, 54, compactAccountList ? 18 : 24);

            return this;
        }
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Returns "" for null and the text itself when it fits. Otherwise it keeps maxLength - 1
     * characters and adds "...", so clipText("abcdefghij", 5) gives "abcd...".
     */
    private static String clipText(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text == null ? "" : text;
        }
        return text.substring(0, Math.max(0, maxLength - 1)) + "...";
    }

    private static JButton startButton(String text) {
        JButton button = new OrnateButton(text);
        button.setFocusable(false);
        button.setForeground(new Color(246, 239, 219));
        button.setFont(modernFont(Font.BOLD, 16));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 16));
        return button;
    }

    private static JButton repairButton(String text) {
        JButton button = new SmallOrnateButton(text);
        button.setFocusable(false);
        button.setForeground(new Color(246, 239, 219));
        button.setFont(modernFont(Font.BOLD, 11));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
        return button;
    }

    /**
     * Every bar runs from 0 to 100, so callers set whole percentages.
     */
    private static JProgressBar progressBar() {
        JProgressBar bar = new JProgressBar(0, 100);
        bar.setBorderPainted(false);
        bar.setStringPainted(false);
        bar.setOpaque(false);
        bar.setForeground(ICE);
        bar.setBackground(new Color(5, 20, 36));
        bar.setUI(new CrystalProgressBarUI());
        return bar;
    }

    /**
     * Vertical bar only: the horizontal one gets zero size and is hidden, matching the NEVER
     * policy set on both scroll panes.
     */
    private static void styleAccountScrollBar(JScrollPane scroll) {
        JScrollBar verticalBar = scroll.getVerticalScrollBar();
        verticalBar.setPreferredSize(new Dimension(10, 0));
        verticalBar.setUnitIncrement(14);
        verticalBar.setBlockIncrement(42);
        verticalBar.setOpaque(false);
        verticalBar.setUI(new CrystalScrollBarUI());
        JScrollBar horizontalBar = scroll.getHorizontalScrollBar();
        horizontalBar.setPreferredSize(new Dimension(0, 0));
        horizontalBar.setUnitIncrement(14);
        horizontalBar.setOpaque(false);
        horizontalBar.setUI(new CrystalScrollBarUI());
        horizontalBar.setVisible(false);
    }

    /**
     * Starts an update check. Without a valid folder it resets to a no-plan state, disables
     * multi-start and optionally opens Settings; otherwise it disables both launch buttons until
     * the worker's done() decides between updating and launching.
     */
    private void checkForUpdatesAsync(boolean openSettingsWhenMissing, boolean fullCheck) {
        // A check during a download would re-enable the launch buttons before the files are in
        // place, so it is ignored until the update has finished.
        if (updating) {
            return;
        }
        // Clears any previous plan so runUpdateAsync cannot download into a folder that no longer
        // holds the client.
        if (!hasValidGameExecutable()) {
            updateAvailable = false;
            currentManifest = null;
            currentUpdatePlan = null;
            startButton.setText("UPDATE");
            startButton.setEnabled(true);
            multiAccountButton.setEnabled(false);
            fileProgress.setValue(0);
            totalProgress.setValue(0);
            speedLabel.setText(" ");
            amountLabel.setText("Select your Base Game folder");
            statusLabel.setText("Please set the Base Game folder in Settings before updating");
            accountList.repaint();
            if (openSettingsWhenMissing) {
                showSettingsDialog();
            }
            return;
        }

        fileProgress.setValue(0);
        totalProgress.setValue(0);
        speedLabel.setText(" ");
        amountLabel.setText("Checking manifest...");
        statusLabel.setText(fullCheck ? "Running full check..." : "Checking system files...");
        startButton.setEnabled(false);
        multiAccountButton.setEnabled(false);
        // The manifest field is written in doInBackground and read in done(); SwingWorker runs
        // done() only after doInBackground has returned.
        new SwingWorker<UpdatePlan, Void>() {
            private Manifest manifest;

            @Override
            protected UpdatePlan doInBackground() throws Exception {
                manifest = ManifestLoader.load(URI.create(System.getProperty("l2inner.manifestUrl", DEFAULT_MANIFEST_URL)));
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // done() may already have run, since SwingWorker batches it; a late update
                        // must not overwrite its result.
                        if (isDone()) {
                            return;
                        }
                        amountLabel.setText("Manifest loaded: " + manifest.files().size() + " file(s)");
                        statusLabel.setText("Checking local files...");
                    }
                });
                // A quick check only covers files under "system/"
                return new UpdatePlanner(resolveInstallDir()).plan(manifest, new UpdatePlanProgressListener() {
                    @Override
                    public void onFileChecked(final ManifestFile file, final int checkedFiles, final int totalFiles) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                if (isDone()) {
                                    return;
                                }
                                // Example: 37 of 150 files checked gives 3700 / 150 = 24 percent.
                                // A manifest with no files shows 100.
                                int percent = totalFiles == 0 ? 100 : Math.min(100, checkedFiles * 100 / totalFiles);
                                fileProgress.setValue(percent);
                                totalProgress.setValue(percent);
                                amountLabel.setText("Checking " + checkedFiles + " / " + totalFiles);
                                statusLabel.setText("Checking " + file.path());
                            }
                        });
                    }
                }, fullCheck ? null : "system/", buildActiveOverrideMap(manifest));
            }

            @Override
            protected void done() {
                try {
                    currentManifest = manifest;
                    currentUpdatePlan = get();
                    // An empty plan means the checked files already match, so the start button
                    // launches instead of updating.
                    updateAvailable = !currentUpdatePlan.files().isEmpty();
                    startButton.setText(updateAvailable ? "UPDATE" : "START THE GAME");
                    startButton.setEnabled(true);
                    multiAccountButton.setEnabled(!updateAvailable);
                    fileProgress.setValue(updateAvailable ? 0 : 100);
                    totalProgress.setValue(updateAvailable ? 0 : 100);
                    amountLabel.setText(updateAvailable ? currentUpdatePlan.files().size() + " file(s) need update" : "Client is up to date");
                    statusLabel.setText(updateAvailable ? "Update available: " + currentManifest.version() : "You may start the game");
                } catch (Exception ex) {
                    updateAvailable = false;
                    currentManifest = null;
                    currentUpdatePlan = null;
                    startButton.setText("START THE GAME");
                    startButton.setEnabled(true);
                    multiAccountButton.setEnabled(true);
                    amountLabel.setText("Manifest check failed");
                    statusLabel.setText("Update check failed: " + readableError(ex));
                }
                accountList.repaint();
            }
        }.execute();
    }

    /**
     * Downloads and applies the current plan. Without a folder it opens Settings; without a plan
     * it runs a new check instead. Both launch buttons stay disabled until the worker's done().
     */
    private void runUpdateAsync() {
        if (!hasValidGameExecutable()) {
            statusLabel.setText("Please set the Base Game folder in Settings before updating");
            showSettingsDialog();
            return;
        }

        if (currentManifest == null || currentUpdatePlan == null || currentUpdatePlan.files().isEmpty()) {
            checkForUpdatesAsync(true, false);
            return;
        }

        startButton.setEnabled(false);
        multiAccountButton.setEnabled(false);
        // Set before the worker starts, so a FULL CHECK or settings save during the download
        // returns without touching the buttons.
        updating = true;
        statusLabel.setText("Updating...");
        amountLabel.setText("Preparing downloads...");
        fileProgress.setValue(0);
        totalProgress.setValue(0);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                Downloader downloader = new Downloader(resolveInstallDir());
                downloader.downloadAndApply(currentManifest, currentUpdatePlan, new UpdateProgressListener() {
                    @Override
                    public void onFileStarted(final ManifestFile file, final int fileIndex, final int totalFiles) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                if (isDone()) {
                                    return;
                                }
                                fileProgress.setValue(0);
                                amountLabel.setText("File " + fileIndex + " of " + totalFiles + ": " + file.path());
                                statusLabel.setText("Downloading " + file.path());
                            }
                        });
                    }

                    @Override
                    public void onFileProgress(ManifestFile file, final long downloadedBytes, final long totalBytes) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                // Byte progress is shown only when the size is known; 3,000,000 of
                                // 12,000,000 bytes gives 25 percent.
                                if (totalBytes > 0L) {
                                    fileProgress.setValue((int) Math.min(100L, downloadedBytes * 100L / totalBytes));
                                }
                            }
                        });
                    }

                    @Override
                    public void onFileCompleted(final ManifestFile file, final int completedFiles, final int totalFiles) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                fileProgress.setValue(100);
                                // Completed files over total files: 2 of 3 gives 200 / 3 = 66
                                // percent.
                                totalProgress.setValue(Math.min(100, completedFiles * 100 / totalFiles));
                            }
                        });
                    }
                });
                return null;
            }

            @Override
            protected void done() {
                // Success clears the plan without re-checking and re-applies the option files,
                // since the download may have replaced the active ones. On failure updateAvailable
                // stays true with the same plan, so the next click retries it.
                try {
                    get();
                    updateAvailable = false;
                    currentUpdatePlan = null;
                    startButton.setText("START THE GAME");
                    fileProgress.setValue(100);
                    totalProgress.setValue(100);
                    amountLabel.setText("Update complete");
                    applyClientOptions();
                    // Only a successful applyClientOptions leaves exactly "Settings saved"; an
                    // apply error message stays on the status line instead of the success text.
                    if ("Settings saved".equals(statusLabel.getText())) {
                        statusLabel.setText("Update complete. You may start the game");
                    }
                } catch (Exception ex) {
                    startButton.setText("UPDATE");
                    amountLabel.setText("Update failed");
                    statusLabel.setText("Update failed: " + readableError(ex));
                }
                // Cleared in both outcomes, and before the buttons are re-enabled, so the next
                // check or click is accepted.
                updating = false;
                startButton.setEnabled(true);
                multiAccountButton.setEnabled(!updateAvailable);
                accountList.repaint();
            }
        }.execute();
    }

    /**
     * Falls back to the process's working directory when no folder resolves; both workers run only
     * after hasValidGameExecutable has passed.
     */
    private Path resolveInstallDir() {
        File folder = resolveBaseGameFolder(gameBaseFolder);
        return folder == null ? Paths.get(".").toAbsolutePath().normalize() : folder.toPath().toAbsolutePath().normalize();
    }

    /**
     * Maps each replaceable option file's path to the manifest entry of its variant, only for
     * options that are on and only when the manifest lists the variant; keys are normalised paths.
     */
    private Map<String, ManifestFile> buildActiveOverrideMap(Manifest manifest) {
        Map<String, ManifestFile> byPath = new HashMap<>();
        for (ManifestFile file : manifest.files()) {
            byPath.put(normalizeManifestPath(file.path()), file);
        }

        Map<String, ManifestFile> overrides = new HashMap<>();
        if (noSkillAnimations) {
            addOverride(overrides, byPath, "system/skillgrp.dat", "system/skillgrp-noanim.dat");
        }
        if (noAugmentationGlows) {
            addOverride(overrides, byPath, "system/variationeffectgrp-e.dat", "system/variationeffectgrp-e-noglow.dat");
        }
        return overrides;
    }

    private static void addOverride(Map<String, ManifestFile> overrides, Map<String, ManifestFile> byPath, String originalPath, String overridePath) {
        ManifestFile override = byPath.get(normalizeManifestPath(overridePath));
        if (override != null) {
            overrides.put(normalizeManifestPath(originalPath), override);
        }
    }

    /**
     * Normalises separators and case so manifest paths compare equal; "System\SkillGrp.dat"
     * becomes "system/skillgrp.dat".
     */
    private static String normalizeManifestPath(String path) {
        return path.replace('\\', '/').toLowerCase();
    }

    /**
     * Re-resolves from the stored folder on every call, so a client folder moved or deleted since
     * start-up is noticed at the next check or launch.
     */
    private boolean hasValidGameExecutable() {
        File executable = findGameExecutable(resolveBaseGameFolder(gameBaseFolder));
        return executable != null && executable.isFile();
    }

    private void installDragging(JPanel root) {
        root.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                dragOffset = event.getPoint();
            }
        });
        root.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent event) {
                if (dragOffset != null) {
                    // Moves the window so the press point stays under the cursor; pressing at
                    // (100, 20) and dragging to screen point (500, 300) puts the window at (400,
                    // 280).
                    setLocation(event.getXOnScreen() - dragOffset.x, event.getYOnScreen() - dragOffset.y);
                }
            }
        });
    }

    public static void main(String[] args) {
        // The frame is built on the event thread, because the constructor already creates
        // components and starts timers and a worker.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new LauncherFrame().setVisible(true);
            }
        });
    }

    /**
     * Returns null when the classpath resource is missing or unreadable, and every caller then
     * draws a fallback.
     */
    private static BufferedImage loadImage(String path) {
        try (InputStream in = LauncherFrame.class.getResourceAsStream(path)) {
            return in == null ? null : ImageIO.read(in);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Paints the whole window background in three layers: the image or a gradient, a darkening
     * overlay, then the logo or a text fallback.
     */
    private static final class LauncherSurface extends JPanel {
        private final BufferedImage background = loadImage("/assets/launcher-background.png");
        private final BufferedImage logo = loadImage("/assets/l2inner-logo.png");

        LauncherSurface() {
            setOpaque(true);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            paintBackdrop(g);
            paintStage(g);
            paintLogo(g);
            g.dispose();
        }

        private void paintBackdrop(Graphics2D g) {
            int width = getWidth();
            int height = getHeight();
            if (background != null) {
                g.drawImage(background.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, width, height, null);
            } else {
                g.setPaint(new GradientPaint(0, 0, new Color(4, 15, 28), 0, height, Color.BLACK));
                g.fillRect(0, 0, width, height);
            }
            // A top-to-bottom black overlay, alpha 120 rising to 215, darkens the image towards
            // the bottom, and a large translucent oval tints the centre blue.
            g.setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, 120), 0, height, new Color(0, 0, 0, 215)));
            g.fillRect(0, 0, width, height);
            g.setColor(new Color(0, 14, 28, 155));
            g.fillOval(-120, 0, 1140, 720);
        }

        private void paintStage(Graphics2D g) {
            g.setStroke(new BasicStroke(2.0f));
            g.setColor(new Color(44, 187, 255, 70));
            g.drawLine(42, 491, 636, 491);
        }

        private void paintLogo(Graphics2D g) {
            if (logo != null) {
                // The 132-pixel logo at x = 384 is centred horizontally: 384 + 66 = 450, half of
                // 900.
                g.drawImage(logo, 384, 54, 132, 132, null);
            } else {
                g.setColor(GOLD);
                g.setFont(modernFont(Font.BOLD, 38));
                g.drawString("L2 INNER", 344, 130);
            }
        }
    }

    /**
     * Paints a six-sided gold-outlined plate and then lets JButton draw the text on top;
     * content-area filling is off so the default background never covers it.
     */
    private static class OrnateButton extends JButton {
        OrnateButton(String text) {
            super(text);
            setContentAreaFilled(false);
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = getWidth();
            int height = getHeight();
            Color top = getModel().isRollover() ? new Color(88, 80, 68) : new Color(60, 52, 46);
            Color bottom = getModel().isRollover() ? new Color(25, 23, 24) : new Color(11, 9, 11);
            g.setPaint(new GradientPaint(0, 0, top, 0, height, bottom));
            // For a 198 by 48 button the outline points are (12,0), (186,0), (198,24), (184,48),
            // (14,48) and (0,24), pointed at both ends.
            int[] outerX = {12, width - 12, width, width - 14, 14, 0};
            int[] outerY = {0, 0, height / 2, height, height, height / 2};
            g.fillPolygon(outerX, outerY, outerX.length);
            g.setColor(new Color(12, 24, 32, 130));
            g.fillPolygon(new int[]{18, width - 18, width - 30, 30}, new int[]{8, 8, height - 8, height - 8}, 4);
            g.setStroke(new BasicStroke(2.0f));
            g.setColor(GOLD);
            g.drawPolygon(outerX, outerY, outerX.length);
            g.setColor(new Color(255, 84, 52, 70));
            g.drawLine(18, height - 7, width - 18, height - 7);
            if (getModel().isRollover()) {
                g.setColor(new Color(255, 236, 184, 135));
                g.drawLine(22, 8, width - 22, 8);
            }
            g.dispose();
            // Calling super last draws the caption over the custom plate.
            super.paintComponent(graphics);
        }
    }

    /**
     * Paints exactly like OrnateButton; only the font and padding set in repairButton differ.
     */
    private static final class SmallOrnateButton extends OrnateButton {
        SmallOrnateButton(String text) {
            super(text);
        }
    }

    /**
     * A tab glued to the left edge, with the text rotated to read upwards.
     */
    private static final class EdgeTabButton extends JButton {
        EdgeTabButton(String text) {
            super(text);
            setContentAreaFilled(false);
            setOpaque(false);
            setFocusable(false);
            setForeground(new Color(226, 236, 242));
            setFont(modernFont(Font.BOLD, 11));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setBorder(BorderFactory.createEmptyBorder());
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(3, 10, 18, 230));
            // The shape starts 12 px left of the button, so its left rounded corners are clipped
            // away and only the right side looks rounded.
            g.fillRoundRect(-12, 0, getWidth() + 12, getHeight(), 12, 12);
            if (getModel().isRollover()) {
                g.setColor(new Color(94, 211, 255, 55));
                g.fillRoundRect(0, 0, getWidth() + 12, getHeight(), 12, 12);
            }
            g.setColor(new Color(88, 161, 220));
            g.drawRoundRect(-12, 0, getWidth() + 12, getHeight() - 1, 12, 12);
            // Rotating -90 degrees about the centre makes the horizontal centring below place the
            // text along the tab's height.
            g.rotate(-Math.PI / 2.0, getWidth() / 2.0, getHeight() / 2.0);
            g.setColor(getForeground());
            g.setFont(getFont());
            int textWidth = g.getFontMetrics().stringWidth(getText());
            g.drawString(getText(), (getWidth() - textWidth) / 2, (getHeight() + g.getFontMetrics().getAscent()) / 2 - 4);
            g.dispose();
        }
    }

    /**
     * Draws three horizontal bars at y = 8, 13 and 18, fitting the 26-pixel-high toggle it is used
     * for.
     */
    private static final class BurgerButton extends JButton {
        BurgerButton() {
            super("");
            setContentAreaFilled(false);
            setOpaque(false);
            setFocusable(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setBorder(BorderFactory.createEmptyBorder());
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (getModel().isRollover()) {
                g.setColor(new Color(94, 211, 255, 55));
                g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);
            }
            g.setColor(new Color(4, 16, 28, 210));
            g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);
            g.setColor(new Color(88, 161, 220));
            g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 6, 6);
            g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(218, 248, 255));
            int left = 8;
            int right = getWidth() - 8;
            g.drawLine(left, 8, right, 8);
            g.drawLine(left, 13, right, 13);
            g.drawLine(left, 18, right, 18);
            g.dispose();
        }
    }

    /**
     * A circular button drawing one of the fixed icons; the icon coordinates are absolute and
     * assume the 30 by 30 bounds set in addSocialLink.
     */
    private static final class RoundButton extends JButton {
        private final SocialIcon icon;

        RoundButton(SocialIcon icon) {
            super("");
            this.icon = icon;
            setContentAreaFilled(false);
            setOpaque(false);
            setBorder(BorderFactory.createEmptyBorder());
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            boolean hover = getModel().isRollover();
            g.setColor(PANEL_BLACK);
            g.fillOval(0, 0, getWidth() - 1, getHeight() - 1);
            g.setColor(hover ? GOLD : new Color(42, 155, 230));
            g.setStroke(new BasicStroke(2.0f));
            g.drawOval(1, 1, getWidth() - 3, getHeight() - 3);
            paintIcon(g, icon, getWidth(), getHeight());
            g.dispose();
            // super draws only the empty caption, since content filling and the border are off.
            super.paintComponent(graphics);
        }

        /**
         * Must run right after the ring colour is set, because it picks its own colour by
         * comparing the current colour with GOLD. cx and cy are 15 for a 30-pixel button.
         */
        private static void paintIcon(Graphics2D g, SocialIcon icon, int width, int height) {
            // Icons follow the ring colour: gold while hovered, light blue otherwise
            g.setColor(g.getColor().equals(GOLD) ? GOLD : new Color(135, 218, 255));
            g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int cx = width / 2;
            int cy = height / 2;
            switch (icon) {
                case DISCORD:
                    g.draw(new RoundRectangle2D.Double(8, 10, 14, 10, 5, 5));
                    g.fill(new Ellipse2D.Double(11, 13, 2.4, 2.4));
                    g.fill(new Ellipse2D.Double(16.6, 13, 2.4, 2.4));
                    g.draw(new Arc2D.Double(11, 13, 8, 6, 205, 130, Arc2D.OPEN));
                    g.drawLine(10, 10, 8, 8);
                    g.drawLine(20, 10, 22, 8);
                    break;
                case BOOK:
                    g.drawLine(cx, 9, cx, 21);
                    g.draw(new RoundRectangle2D.Double(8, 8, 7, 14, 2, 2));
                    g.draw(new RoundRectangle2D.Double(15, 8, 7, 14, 2, 2));
                    g.drawLine(10, 12, 13, 12);
                    g.drawLine(17, 12, 20, 12);
                    break;
                case GLOBE:
                    g.drawOval(8, 8, 14, 14);
                    g.drawLine(8, cy, 22, cy);
                    g.draw(new Arc2D.Double(11, 8, 8, 14, 88, 184, Arc2D.OPEN));
                    g.draw(new Arc2D.Double(11, 8, 8, 14, -92, 184, Arc2D.OPEN));
                    g.draw(new Arc2D.Double(9, 10, 12, 10, 20, 140, Arc2D.OPEN));
                    g.draw(new Arc2D.Double(9, 10, 12, 10, 200, 140, Arc2D.OPEN));
                    break;
                case HEART:
                    Path2D heart = new Path2D.Double();
                    heart.moveTo(cx, 22);
                    heart.curveTo(8, 15, 7, 10, 11, 9);
                    heart.curveTo(13, 8, 15, 9, cx, 12);
                    heart.curveTo(15, 9, 17, 8, 19, 9);
                    heart.curveTo(23, 10, 22, 15, cx, 22);
                    g.draw(heart);
                    break;
                case USER:
                    g.drawOval(11, 8, 8, 8);
                    g.draw(new Arc2D.Double(8, 16, 14, 9, 15, 150, Arc2D.OPEN));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws eight spokes between radius 5 and 9 around a 12-pixel ring, plus a small ice-blue dot
     * in the centre.
     */
    private static final class GearButton extends JButton {
        GearButton() {
            super("");
            setContentAreaFilled(false);
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int cx = getWidth() / 2;
            int cy = getHeight() / 2;
            if (getModel().isRollover()) {
                g.setColor(new Color(94, 211, 255, 55));
                g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
            }
            g.setColor(PANEL_BLACK);
            g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
            g.setColor(new Color(27, 57, 84));
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            g.setStroke(new BasicStroke(2.0f));
            g.setColor(new Color(229, 235, 240));
            for (int tooth = 0; tooth < 8; tooth++) {
                // Spokes are 45 degrees apart. On the 24-pixel button the second spoke runs from
                // (12 + round(3.54), 12 + round(3.54)) = (16, 16) to (12 + round(6.36), 12 +
                // round(6.36)) = (18, 18).
                double angle = Math.PI * 2.0 * tooth / 8.0;
                int x1 = cx + (int) Math.round(Math.cos(angle) * 5.0);
                int y1 = cy + (int) Math.round(Math.sin(angle) * 5.0);
                int x2 = cx + (int) Math.round(Math.cos(angle) * 9.0);
                int y2 = cy + (int) Math.round(Math.sin(angle) * 9.0);
                g.drawLine(x1, y1, x2, y2);
            }
            g.drawOval(cx - 6, cy - 6, 12, 12);
            g.setColor(ICE);
            g.fillOval(cx - 2, cy - 2, 4, 4);
            g.dispose();
            super.paintComponent(graphics);
        }
    }

    /**
     * Replaces the determinate painting with a rounded track and a gradient fill whose width
     * getAmountFull takes from the bar's value; at 50 on a 594-pixel bar the fill is about 297 px.
     */
    private static final class CrystalProgressBarUI extends BasicProgressBarUI {
        @Override
        protected void paintDeterminate(Graphics graphics, JComponent component) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = progressBar.getWidth();
            int height = progressBar.getHeight();
            int amount = getAmountFull(null, width, height);
            g.setColor(new Color(4, 16, 28, 190));
            g.fillRoundRect(0, 0, width, height, height, height);
            g.setColor(new Color(82, 170, 245, 95));
            g.drawRoundRect(0, 0, width - 1, height - 1, height, height);
            // At 0 only the empty track is drawn, which is what a reset bar shows.
            if (amount > 0) {
                g.setPaint(new GradientPaint(0, 0, new Color(210, 245, 255), amount, 0, ICE));
                g.fillRoundRect(1, 1, amount - 2, height - 2, height, height);
                g.setColor(new Color(255, 255, 255, 170));
                g.drawLine(4, 2, Math.max(4, amount - 6), 2);
            }
            g.dispose();
        }
    }

    /**
     * Paints a rounded track and a gradient thumb; zero-size arrow buttons let the track use the
     * whole length of the bar.
     */
    private static final class CrystalScrollBarUI extends BasicScrollBarUI {
        @Override
        protected JButton createDecreaseButton(int orientation) {
            return invisibleButton();
        }

        @Override
        protected JButton createIncreaseButton(int orientation) {
            return invisibleButton();
        }

        @Override
        protected void paintTrack(Graphics graphics, JComponent component, Rectangle trackBounds) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(2, 11, 20, 210));
            g.fillRoundRect(trackBounds.x + 2, trackBounds.y + 2, trackBounds.width - 4, trackBounds.height - 4, 8, 8);
            g.setColor(new Color(54, 128, 180, 70));
            g.drawRoundRect(trackBounds.x + 2, trackBounds.y + 2, trackBounds.width - 5, trackBounds.height - 5, 8, 8);
            g.dispose();
        }

        @Override
        protected void paintThumb(Graphics graphics, JComponent component, Rectangle bounds) {
            // No thumb is drawn when there is nothing to scroll or the bar is disabled, leaving
            // only the track.
            if (bounds.isEmpty() || !scrollbar.isEnabled()) {
                return;
            }
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setPaint(new GradientPaint(bounds.x, bounds.y, new Color(218, 248, 255), bounds.x + bounds.width, bounds.y, ICE));
            g.fillRoundRect(bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4, 8, 8);
            g.setColor(new Color(255, 255, 255, 150));
            g.drawLine(bounds.x + 4, bounds.y + 4, bounds.x + bounds.width - 5, bounds.y + 4);
            g.setColor(new Color(64, 158, 235, 160));
            g.drawRoundRect(bounds.x + 2, bounds.y + 2, bounds.width - 5, bounds.height - 5, 8, 8);
            g.dispose();
        }

        /**
         * A button with zero preferred, minimum and maximum size, so the scroll bar's layout gives
         * it no space.
         */
        private static JButton invisibleButton() {
            JButton button = new JButton();
            button.setPreferredSize(new Dimension(0, 0));
            button.setMinimumSize(new Dimension(0, 0));
            button.setMaximumSize(new Dimension(0, 0));
            button.setOpaque(false);
            button.setContentAreaFilled(false);
            button.setBorder(BorderFactory.createEmptyBorder());
            return button;
        }
    }
}
