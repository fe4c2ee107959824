/*
 * Tests the launcher and manifest generator windows end to end through an AssertJ Swing robot,
 * judging each step by the status labels shown, the saved preferences and the files left on disk.
 * setUp clears the preference node, builds a game folder whose scripted system/l2.exe records each
 * launch in launches.log, serves a site folder over HTTP, and sets l2inner.manifestUrl before any
 * frame opens. Tests open a LauncherFrame with openLauncher, press buttons matched by exact text,
 * and wait with awaitLabel, which polls for up to 15 seconds instead of checking once.
 * reopenLauncher replaces the frame so that saved settings and accounts can be checked in a new
 * window. Text fields are found by their position in a container, so the tests depend on the field
 * order of each window and dialog.
 */
package l2inner.update;

import static l2inner.update.TestSupport.read;
import static l2inner.update.TestSupport.url;
import static l2inner.update.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.assertj.swing.core.BasicRobot;
import org.assertj.swing.core.GenericTypeMatcher;
import org.assertj.swing.core.Robot;
import org.assertj.swing.core.matcher.JLabelMatcher;
import org.assertj.swing.edt.GuiActionRunner;
import org.assertj.swing.fixture.DialogFixture;
import org.assertj.swing.fixture.FrameFixture;
import org.assertj.swing.fixture.JListFixture;
import org.assertj.swing.fixture.JTextComponentFixture;
import org.assertj.swing.timing.Condition;
import org.assertj.swing.timing.Pause;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives the launcher and generator windows with the AssertJ Swing robot. Each test has its own
 * Base Game folder whose system/l2.exe records its arguments, its own preferences and a served
 * site folder (empty unless the test writes a manifest, so the start-up check answers 404).
 */
class WindowTest {
    /**
     * JUnit gives each test a new folder, so the game, site and launch log never carry over from
     * one test to the next.
     */
    @TempDir
    Path temp;
    private Path game;
    private Path site;
    private Path launches;
    private HttpServer server;
    private Robot robot;
    private FrameFixture window;
    /**
     * LauncherFrame stores its settings in this package node, and tests also write the game folder
     * into it directly so the launcher starts with it.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(LauncherFrame.class);

    @BeforeEach
    void setUp() throws Exception {
        // The node lives in the user's persistent store, so without clearing it a folder saved by
        // an earlier test or run would be read by the next launcher.
        preferences.clear();
        game = temp.resolve("game");
        site = Files.createDirectories(temp.resolve("site"));
        launches = temp.resolve("launches.log");
        // The fake executable goes under system, which is where the settings dialog requires
        // l2.exe to be.
        TestSupport.script(game.resolve("system/l2.exe"), launches);
        // The site folder starts empty, so the start-up manifest request answers 404 until a test
        // generates manifest.json.
        server = TestSupport.serve(site);
        System.setProperty("l2inner.manifestUrl", url(server, "manifest.json"));
        // With a new AWT hierarchy the robot sees only windows created from this point on, so
        // frames left over from other tests are not matched.
        robot = BasicRobot.robotWithNewAwtHierarchy();
    }

    @AfterEach
    void tearDown() {
        // Disposes the windows the robot knows and frees the screen before the server is stopped
        // with no delay.
        robot.cleanUp();
        server.stop(0);
    }

    @Test
    void settingsCheckTheFolderSaveItAndSwapTheDatVariants() throws Exception {
        // Two skill-file variants; saving with the checkbox ticked must move the noanim content
        // into skillgrp.dat and keep the default content as skillgrp-default.dat.
        write(game.resolve("system/skillgrp.dat"), "default");
        write(game.resolve("system/skillgrp-noanim.dat"), "noanim");
        openLauncher();
        // With no folder saved, the launcher asks for one instead of checking for updates.
        awaitLabel("Please set the Base Game folder in Settings before updating");

        DialogFixture settings = openSettings();
        // An existing but empty folder has no system/l2.exe, so SAVE must refuse it and keep the
        // dialog open.
        settings.textBox().setText(Files.createDirectories(temp.resolve("empty")).toString());
        settings.button(text(JButton.class, "SAVE")).click();
        awaitLabel("Select the Base Game folder containing system\\l2.exe");
        // The system subfolder itself is accepted, and the reopened dialog later shows the game
        // folder, so the launcher saves its parent.
        settings.textBox().setText(game.resolve("system").toString());
        settings.checkBox(text(JCheckBox.class, "No Skill Animations")).check();
        settings.button(text(JButton.class, "SAVE")).click();
        settings.requireNotVisible();
        assertEquals("noanim", read(game.resolve("system/skillgrp.dat")));
        assertEquals("default", read(game.resolve("system/skillgrp-default.dat")));

        // A new frame must show the saved folder and ticked box, proving both were stored and not
        // only held by the old frame.
        reopenLauncher();
        settings = openSettings();
        settings.textBox().requireText(game.toString());
        settings.checkBox(text(JCheckBox.class, "No Skill Animations")).requireSelected().uncheck();
        settings.button(text(JButton.class, "SAVE")).click();
        settings.requireNotVisible();
        // Unticking swaps back, so skillgrp.dat again holds the default content.
        assertEquals("default", read(game.resolve("system/skillgrp.dat")));
    }

    @Test
    void accountsAreAddedEditedRemovedAndReloaded() {
        openLauncher();
        window.button(text(JButton.class, "ACCOUNTS")).click();
        Pause.pause(400);
        window.button(text(JButton.class, "ADD")).click();
        // An empty password is refused and the dialog stays open, so the same dialog is refilled
        // by the next calls.
        DialogFixture dialog = fillAccount("Main", "hero", "");
        awaitLabel("Account label, login and password are required");
        // Seventeen characters, one more than the 16 the message allows.
        fillAccount("12345678901234567", "hero", "pw1");
        awaitLabel("Account label must be 16 characters max");
        fillAccount("Main", "hero", "pw1");
        dialog.requireNotVisible();
        addAccount("Alt", "alt", "pw2");
        // The list keeps accounts in the order they were added.
        assertArrayEquals(new String[]{"Main", "Alt"}, accounts().contents());

        accounts().clickItem(0);
        window.button(text(JButton.class, "EDIT")).click();
        fillAccount("Main2", "hero2", "pw3");
        accounts().clickItem(1);
        // The first account is edited and the second removed, so only the edited label remains.
        window.button(text(JButton.class, "REMOVE")).click();
        assertArrayEquals(new String[]{"Main2"}, accounts().contents());

        reopenLauncher();
        assertArrayEquals(new String[]{"Main2"}, accounts().contents());
    }

    @Test
    void startTheGameReportsListedToolsAndLaunchesTheSelectedAccount() throws Exception {
        preferences.put("settings.gameBaseFolder", game.toString());
        System.setProperty("l2inner.anticheatUrl", url(server, "api/launcher/anticheat"));
        openLauncher();
        // With no manifest served, awaiting the failure makes sure the start-up check has finished
        // before the game is started.
        awaitLabel("Manifest check failed");
        window.button(text(JButton.class, "START THE GAME")).click();
        // With no accounts the button only reports, and no launch is recorded.
        awaitLabel("Add an account before starting the game");
        Pause.pause(400);
        // The quotes in the label and the space in the password check that both pass unchanged:
        // the script records the password with its space and the report's JSON escapes the quotes.
        addAccount("Main \"1\"", "hero", "pw 1");
        // The started tool's process name, L2Walker.exe, must appear in the report's processes
        // list.
        Process tool = TestSupport.startListedTool(temp.resolve("tools"));
        try {
            window.button(text(JButton.class, "START THE GAME")).click();
            awaitLabel("Starting Main \"1\"...");
            assertEquals("account=hero password=pw 1\n", TestSupport.awaitLines(launches, 1));
            // The site server logs each posted anti-cheat report to posts.log, which holds the
            // login, label, launcher version and listed running processes.
            assertEquals("{\"login\":\"hero\",\"label\":\"Main \\\"1\\\"\",\"launcherVersion\":\"1.0.2\","
                    + "\"processes\":[\"L2Walker.exe\"]}\n", TestSupport.awaitLines(site.resolve("posts.log"), 1));
        } finally {
            // Destroyed even when an assertion fails, so the tool process does not outlive the
            // test.
            tool.destroy();
        }
    }

    @Test
    void multiStartLaunchesAtLeastTwoTickedAccounts() throws Exception {
        preferences.put("settings.gameBaseFolder", game.toString());
        openLauncher();
        awaitLabel("Manifest check failed");
        window.button(text(JButton.class, "ACCOUNTS")).click();
        Pause.pause(400);
        addAccount("Main", "hero", "pw1");
        addAccount("Alt", "alt", "pw2");
        window.button(text(JButton.class, "MULTI-START")).click();
        DialogFixture dialog = window.dialog();
        // Checkbox text is the label, two spaces, then the login in parentheses; unticking Alt
        // leaves one account, below the minimum of two.
        dialog.checkBox(text(JCheckBox.class, "Alt  (alt)")).uncheck();
        dialog.button(text(JButton.class, "LAUNCH SELECTED")).click();
        awaitLabel("Select at least two accounts to use multiaccount launch.");
        dialog.checkBox(text(JCheckBox.class, "Alt  (alt)")).check();
        dialog.button(text(JButton.class, "LAUNCH SELECTED")).click();
        awaitLabel("Starting 2 accounts...");
        // Both accounts launch in the order they were added, one log line each.
        assertEquals("account=hero password=pw1\naccount=alt password=pw2\n", TestSupport.awaitLines(launches, 2));
    }

    @Test
    void checkUpdateAndFullCheckFollowTheManifest() throws Exception {
        Files.createDirectories(site.resolve("system"));
        // The site's l2.exe is a copy of the game's, so it already matches; readme.txt differs and
        // new.dat is absent from the game.
        Files.copy(game.resolve("system/l2.exe"), site.resolve("system/l2.exe"));
        write(site.resolve("system/new.dat"), "fresh file");
        write(site.resolve("readme.txt"), "v2");
        write(game.resolve("readme.txt"), "v1");
        // The manifest lists the site files with the served base URL and version 3.0.
        ManifestGeneratorApp.generate(site, url(server, ""), site.resolve("manifest.json"), "3.0");
        preferences.put("settings.gameBaseFolder", game.toString());
        openLauncher();
        awaitLabel("1 file(s) need update");

        window.button(text(JButton.class, "UPDATE")).click();
        awaitLabel("Update complete. You may start the game");
        // UPDATE downloaded the missing file from the manifest's base URL.
        assertEquals("fresh file", read(game.resolve("system/new.dat")));

        window.button(text(JButton.class, "FULL CHECK")).click();
        awaitLabel("1 file(s) need update");
        // Moving the property to a missing file makes the next check fail, which shows the
        // launcher reads the URL again on each check.
        System.setProperty("l2inner.manifestUrl", url(server, "missing.json"));
        window.button(text(JButton.class, "FULL CHECK")).click();
        awaitLabel("Manifest check failed");
        // A failed manifest check still leaves START THE GAME enabled.
        window.button(text(JButton.class, "START THE GAME")).requireEnabled();
    }

    @Test
    void fullCheckIsIgnoredWhileAnUpdateDownloads() throws Exception {
        write(site.resolve("system/new.dat"), "fresh file");
        preferences.put("settings.gameBaseFolder", game.toString());
        // The download's server accepts the connection and never answers until it is closed.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Only the file downloads go to the stalled port; the manifest itself is still served
            // by the test server, and closing the socket at the end of the try ends the hung
            // download.
            ManifestGeneratorApp.generate(site, "http://127.0.0.1:" + stalled.getLocalPort(), site.resolve("manifest.json"), "3.0");
            openLauncher();
            awaitLabel("1 file(s) need update");
            window.button(text(JButton.class, "UPDATE")).click();
            // This label proves the download is running before FULL CHECK is pressed.
            awaitLabel("Downloading system/new.dat");
            window.button(text(JButton.class, "FULL CHECK")).click();
            Pause.pause(1500);
            // UPDATE is still disabled 1.5 s after FULL CHECK, which the test takes as the full
            // check not having run.
            window.button(text(JButton.class, "UPDATE")).requireDisabled();
        }
    }

    @Test
    void closeButtonMinimizesTheWindowWithoutATray() {
        openLauncher();
        window.button(text(JButton.class, "X")).click();
        // The X button iconifies the frame, and the frame staying displayable shows it was not
        // disposed.
        assertEquals(Frame.ICONIFIED, ((JFrame) window.target()).getState());
        assertTrue(window.target().isDisplayable());
    }

    @Test
    void generatorRefusesEmptyFieldsAndWritesALoadableManifest() throws Exception {
        write(game.resolve("readme.txt"), "text");
        // The frame is built and shown on the event thread through GuiActionRunner, as Swing
        // requires.
        window = new FrameFixture(robot, GuiActionRunner.execute(() -> show(new ManifestGeneratorFrame())));
        // By the values set below, the field order is source folder, base URL, version and output
        // path.
        List<JTextComponentFixture> fields = textFields(((JFrame) window.target()).getContentPane());
        Path output = temp.resolve("out/manifest.json");
        fields.get(0).setText(game.toString());
        fields.get(1).setText("http://127.0.0.1:8080/client");
        // An empty version field is enough for the generator to refuse.
        fields.get(2).setText("");
        fields.get(3).setText(output.toString());
        JTextArea log = robot.finder().findByType(window.target(), JTextArea.class);
        window.button(text(JButton.class, "GENERATE")).click();
        await("fields refused", () -> log.getText().contains("Please fill all fields."));
        fields.get(2).setText("1.1");
        window.button(text(JButton.class, "GENERATE")).click();
        await("files logged", () -> log.getText().contains("Files: 2"));
        // The game folder holds readme.txt and system/l2.exe, and the output lies outside it, so
        // both the log and the loaded manifest count two files.
        assertEquals(2, ManifestLoader.load(output.toUri()).files().size());
    }

    private void openLauncher() {
        // Creates and shows the frame on the event thread and wraps it in a fixture for the robot.
        window = new FrameFixture(robot, GuiActionRunner.execute(() -> show(new LauncherFrame())));
    }

    /**
     * Disposes the launcher and opens a new one, which reads the saved preferences.
     */
    private void reopenLauncher() {
        final JFrame old = (JFrame) window.target();
        GuiActionRunner.execute(() -> old.dispose());
        openLauncher();
    }

    /**
     * Returns the frame so the call can be the result of GuiActionRunner.execute.
     */
    private static <T extends JFrame> T show(T frame) {
        frame.setVisible(true);
        return frame;
    }

    private DialogFixture openSettings() {
        // The settings button is matched by tooltip rather than text; the true argument makes the
        // matcher accept only a showing button.
        window.button(new GenericTypeMatcher<JButton>(JButton.class, true) {
            @Override
            protected boolean isMatching(JButton button) {
                return "Settings".equals(button.getToolTipText());
            }
        }).click();
        return window.dialog();
    }

    private void addAccount(String label, String login, String password) {
        window.button(text(JButton.class, "ADD")).click();
        // Requiring the dialog to close confirms that SAVE accepted the input.
        fillAccount(label, login, password).requireNotVisible();
    }

    /**
     * Fills the open account dialog and presses SAVE.
     */
    private DialogFixture fillAccount(String label, String login, String password) {
        DialogFixture dialog = window.dialog();
        // Fields in content-pane order: label, login, password, the last counting because a
        // JPasswordField is a JTextField.
        List<JTextComponentFixture> fields = textFields(((JDialog) dialog.target()).getContentPane());
        fields.get(0).setText(label);
        fields.get(1).setText(login);
        fields.get(2).setText(password);
        dialog.button(text(JButton.class, "SAVE")).click();
        return dialog;
    }

    /**
     * The account list, read through the label its renderer shows.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private JListFixture accounts() {
        JListFixture list = window.list();
        // The renderer returns a container, so the reader renders each item unselected and
        // unfocused and takes the text of its first child, cast to JLabel.
        list.replaceCellReader((jlist, index) -> {
            // The raw JList lets any element go to the renderer without a type parameter, hence
            // the suppressed warnings.
            JList raw = jlist;
            Container cell = (Container) raw.getCellRenderer().getListCellRendererComponent(raw, raw.getModel().getElementAt(index), index, false, false);
            return ((JLabel) cell.getComponent(0)).getText();
        });
        return list;
    }

    private List<JTextComponentFixture> textFields(Container container) {
        List<JTextComponentFixture> fields = new ArrayList<JTextComponentFixture>();
        // Only direct children are collected, so a text field nested in an inner panel would not
        // be found.
        for (Component component : container.getComponents()) {
            if (component instanceof JTextField) {
                fields.add(new JTextComponentFixture(robot, (JTextField) component));
            }
        }
        return fields;
    }

    /**
     * Matches a showing button of the given type whose text is exactly equal, so spacing counts,
     * as in "Alt  (alt)".
     */
    private static <T extends AbstractButton> GenericTypeMatcher<T> text(Class<T> type, final String text) {
        return new GenericTypeMatcher<T>(type, true) {
            @Override
            protected boolean isMatching(T button) {
                return text.equals(button.getText());
            }
        };
    }

    private void awaitLabel(String text) {
        // JLabelMatcher.withText does not require the label to be showing, so a matching label in
        // any window of the robot's hierarchy satisfies the wait.
        await("label \"" + text + "\"", () -> !robot.finder().findAll(JLabelMatcher.withText(text)).isEmpty());
    }

    private static void await(String description, final BooleanSupplier test) {
        // Polls the condition until it holds or 15 s pass; on timeout Pause throws a
        // WaitTimedOutError naming the description.
        Pause.pause(new Condition(description) {
            @Override
            public boolean test() {
                return test.getAsBoolean();
            }
        }, 15000);
    }
}
