/*
 * Drives the hot folder's tray icon, settings window and folder chooser the way a user would,
 * against a server and a service home that each test prepares. Each home has a bin script that
 * runs the service script with the test class path, and a conf file with the server URL and key.
 * The windows start and stop that service. Its process id is read from the home's pid file and
 * kept in pids, so that the teardown can end it. Swing work goes through the event queue: click
 * queues a press without waiting, answer finds the dialog it opens and presses its first button,
 * and await polls a condition until it holds.
 */
package com.belrorel.hotfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.belrorel.ServerTestSupport;
import com.belrorel.core.folder.Folder;
import com.belrorel.hotfolder.gui.ConfigForm;
import com.belrorel.hotfolder.gui.FolderChooser;
import com.belrorel.hotfolder.gui.FolderTreeNode;
import com.belrorel.hotfolder.gui.Main;
import com.belrorel.hotfolder.gui.TabbedPanel;
import com.belrorel.hotfolder.gui.Tray;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.webservice.model.WSFolder;
import com.belrorel.webservice.soap.client.SoapFolderClient;

/**
 * The hot folder's tray, settings window and folder chooser on the stand-in server. The windows
 * read and save the configuration file; the service they start and stop runs in a home of its
 * own, as a process of its own. They need a display, the tray also a system tray.
 */
class HotFolderWindowsTest {

	/**
	 * Every process id read from the pid file during a test; each one still alive is destroyed
	 * after the test.
	 */
	private final Set<Long> pids = new HashSet<>();

	/**
	 * Session returned by connectFile, used to list folders on the server through the SOAP client.
	 */
	private String sid;

	/**
	 * Home of the service: bin holds the scripts, conf the connection settings, and the pid file
	 * sits at its top.
	 */
	private Path home;

	@BeforeEach
	void home() throws Exception {
		// Skips every test on a headless environment, since each one opens a window or a dialog.
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		// Keeps the session from connectFile; the same call is made again after tests that change
		// the connection settings.
		sid = HotFolderTestSupport.connectFile();
		home = ServerTestSupport.newFolder("home");
		Path bin = Files.createDirectories(home.resolve("bin"));
		// The shipped service script is copied under another name, so that hotfolder.sh can wrap
		// it.
		Files.copy(Path.of("src/main/dist/bin/hotfolder.sh"), bin.resolve("service.sh"));
		// The script the windows run, with the class path of the tests
		Files.writeString(bin.resolve("hotfolder.sh"), "HOTFOLDER_CP='%s' exec sh \"$(dirname \"$0\")/service.sh\" \"$@\"%n"
				.formatted(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
		// Marks the wrapper executable for any caller that runs it directly rather than through
		// sh.
		bin.resolve("hotfolder.sh").toFile().setExecutable(true);
		Files.createDirectories(home.resolve("conf"));
		// Connection settings of the service: the test server's URL and a fixed key.
		Files.writeString(home.resolve("conf/context.properties"),
				"url=%s%napikey=test-key%n".formatted(HotFolderTestSupport.url));
	}

	@AfterEach
	void stop() {
		// Reads the pid file once more so that a service started by the windows during the test is
		// added to pids before they are destroyed; the boolean result is not needed.
		running();
		for (long pid : pids)
			ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
	}

	/**
	 * Reads the process id from the home's pid file and records it for the teardown; throws when
	 * the file is missing or holds no number, as in the test that leaves it empty.
	 */
	private long pid() throws Exception {
		long pid = Long.parseLong(Files.readString(home.resolve("pid")).trim());
		pids.add(pid);
		return pid;
	}

	/**
	 * True only while the process named in the pid file is alive; a missing, empty or unreadable
	 * pid file counts as not running.
	 */
	private boolean running() {
		try {
			return ProcessHandle.of(pid()).map(ProcessHandle::isAlive).orElse(false);
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean alive(long pid) {
		return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
	}

	/**
	 * Polls the condition every 250 ms up to 120 times, about 30 seconds, and returns the first
	 * value that is neither null nor Boolean.FALSE. A Boolean condition therefore waits for true,
	 * and a lookup waits for a found object. Exceptions from the call propagate at once.
	 */
	private static <T> T await(Callable<T> found) throws Exception {
		for (int i = 0; i < 120; i++) {
			T value = found.call();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			Thread.sleep(250);
		}
		throw new AssertionError("not found in time");
	}

	/**
	 * Depth-first collection of every component of the given type under the container, at any
	 * depth and in component order; the container itself is not tested.
	 */
	private static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	/**
	 * The field after the label
	 */
	private static <T extends Component> T field(Container form, String label, Class<T> type) {
		// Takes the first label anywhere in the form whose text equals the given text; get throws
		// when none matches.
		JLabel found = find(form, JLabel.class).stream().filter(l -> label.equals(l.getText())).findFirst().get();
		Container row = found.getParent();
		// The field is the label's next sibling in the same parent, so the form must place each
		// field right after its label; the cast fails if the component there has another type.
		return type.cast(row.getComponent(Arrays.asList(row.getComponents()).indexOf(found) + 1));
	}

	private static AbstractButton button(Container container, String text) {
		// First button of any kind whose text equals the given text, searched depth-first.
		return find(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
				.get();
	}

	/**
	 * Clicks the button on the event thread, without waiting: it may open a modal dialog
	 */
	private static void click(AbstractButton button) {
		// The test thread returns at once, so a modal dialog opened by the button cannot block it,
		// and the test can then answer that dialog.
		EventQueue.invokeLater(button::doClick);
	}

	/**
	 * Answers the dialog that opens: writes the text, if any, and presses the first button
	 */
	private static void answer(String text) throws Exception {
		// Waits for any showing dialog; when several are open, the first one in getWindows order
		// is taken.
		JDialog dialog = await(() -> Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof JDialog && w.isShowing()).map(w -> (JDialog) w).findFirst().orElse(null));
		// The text and the press both run on the event thread. The first button in component order
		// is the one pressed, so the dialog's confirming button must come first.
		EventQueue.invokeAndWait(() -> {
			if (text != null)
				find(dialog, JTextField.class).get(0).setText(text);
			find(dialog, AbstractButton.class).get(0).doClick();
		});
		// Waits for the dialog to hide. The empty task queued after that returns only once the
		// events ahead of it have run, including the rest of the button's action.
		await(() -> !dialog.isShowing());
		// The action goes on after its dialog
		EventQueue.invokeAndWait(() -> {
		});
	}

	/**
	 * Waits for a showing frame with exactly this title; disposed frames are not showing, so they
	 * are skipped.
	 */
	private static Frame window(String title) throws Exception {
		return await(() -> Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && title.equals(f.getTitle()))
				.findFirst().orElse(null));
	}

	private static int rgb(TrayIcon icon) {
		// Top-left pixel of the tray image, compared with the same pixel of the two icon resources
		// to tell the started and stopped looks apart; the cast needs the tray to hold a
		// BufferedImage.
		return ((BufferedImage) icon.getImage()).getRGB(0, 0);
	}

	private static void select(MenuItem item) {
		// Calls the item's listeners directly with an action event carrying its label, as a menu
		// choice would, without opening the popup.
		for (ActionListener listener : item.getActionListeners())
			listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
	}

	@Test
	void trayStartsStopsAndOpensTheSettings() throws Exception {
		assumeTrue(SystemTray.isSupported(), "no system tray");
		// Reference pixels of the colour icon and the grey icon, the started and stopped looks.
		int started = ImageIO.read(getClass().getResource("/images/app16.png")).getRGB(0, 0);
		int stopped = ImageIO.read(getClass().getResource("/images/app16gray.png")).getRGB(0, 0);

		// No service runs yet, so the icon must first turn grey.
		Tray.main(new String[] { home.toString() });
		// Takes the first tray icon, so no other icon of this process may be present.
		TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
		try {
			await(() -> rgb(icon) == stopped);
			// The first item starts the service: the pid file names a live process and the icon
			// turns to colour.
			select(icon.getPopupMenu().getItem(0));
			await(() -> running() && rgb(icon) == started);
			long pid = pid();

			// The second item stops it; the wait is on the pid recorded above, not on the pid
			// file.
			select(icon.getPopupMenu().getItem(1));
			await(() -> !alive(pid) && rgb(icon) == stopped);

			// The third item opens the settings window with its two tabs.
			select(icon.getPopupMenu().getItem(2));
			Frame settings = window("BelroRel Hot Folders");
			assertEquals(2, find(settings, TabbedPanel.class).get(0).getTabCount());
			settings.dispose();
		} finally {
			// Removing the icon whatever the outcome keeps getTrayIcons()[0] pointing at the next
			// tray test's own icon.
			SystemTray.getSystemTray().remove(icon);
		}
	}

	@Test
	void settingsAreSavedAndClosingRestartsTheService() throws Exception {
		// Starts the service from the wrapper script, so that closing the window has a running
		// service to restart.
		new ProcessBuilder("sh", home.resolve("bin/hotfolder.sh").toString(), "start").start().waitFor();
		await(this::running);
		// Pid of the first service, which must end and be replaced when the window closes.
		long first = pid();

		Main.main(new String[] { home.toString() });
		Frame frame = window("BelroRel Hot Folders");
		TabbedPanel tabs = find(frame, TabbedPanel.class).get(0);
		assertEquals("Connection", tabs.getTitleAt(0));
		assertEquals("Configuration", tabs.getTitleAt(1));
		try {
			Container connection = (Container) tabs.getComponentAt(0);
			// The connection tab shows the URL written into the connection file.
			assertEquals(HotFolderTestSupport.url, field(connection, "Server URL", JTextField.class).getText());
			// The surrounding spaces check that the URL is saved trimmed; port 1 gives an
			// unreachable address, and the save still goes through.
			field(connection, "Server URL", JTextField.class).setText(" http://127.0.0.1:1 ");
			field(connection, "API key", JTextField.class).setText("other-key");
			click(button(tabs, "Save"));
			// The save runs after the click returns, so the key is polled until it is written; the
			// URL then holds its trimmed value.
			await(() -> "other-key".equals(new ContextProperties().getProperty("apikey")));
			assertEquals("http://127.0.0.1:1", new ContextProperties().getProperty("url"));
		} finally {
			// Puts back the working connection settings whatever the assertions did, for the rest
			// of this test and for the next ones.
			HotFolderTestSupport.connectFile();
		}

		// Folder 3: path, target, enabled, depth...
		ConfigForm config = (ConfigForm) tabs.getComponentAt(1);
		// Folder 3's fields are set on the event thread; the target is set through the form, with
		// path /Default and folder id 6.
		EventQueue.invokeAndWait(() -> {
			field(config, "Folder", JSpinner.class).setValue(3);
			field(config, "Local folder", JTextField.class).setText(home.toString());
			config.setTargetFolder("/Default", 6);
			field(config, "Enabled", JCheckBox.class).setSelected(true);
			field(config, "Depth", JTextField.class).setText("x");
		});
		// ...read as a number
		click(button(config, "Save"));
		// The depth x is not a number: the status label beside Save reports it, and nothing of
		// folder 3 is written.
		await(() -> find(button(config, "Save").getParent(), JLabel.class).get(0).getText().contains("numbers"));
		assertEquals(null, new ContextProperties().getProperty("folder.3.path"));
		// With depth 2 the save goes through; delete, left untouched, is written as false.
		EventQueue.invokeAndWait(() -> field(config, "Depth", JTextField.class).setText("2"));
		click(button(config, "Save"));
		await(() -> home.toString().equals(new ContextProperties().getProperty("folder.3.path")));
		ContextProperties saved = new ContextProperties();
		assertEquals("6", saved.getProperty("folder.3.target"));
		assertEquals("true", saved.getProperty("folder.3.enabled"));
		assertEquals("2", saved.getProperty("folder.3.depth"));
		assertEquals("false", saved.getProperty("folder.3.delete"));

		// Closing is queued rather than waited on, since closing stops and starts the service.
		EventQueue.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		// Closing stops the first service and disposes the frame; a new service then starts with
		// another pid.
		await(() -> !alive(first) && !frame.isDisplayable());
		await(() -> running());
		assertNotEquals(first, pid());
	}

	@Test
	void closingEndsWhenTheServiceDoesNotStop() throws Exception {
		// A pid file that the failing stop leaves
		Files.writeString(home.resolve("pid"), "");
		// The wrapper is replaced by a script that fails at once, so stopping the service on close
		// fails; the window must close all the same.
		Files.writeString(home.resolve("bin/hotfolder.sh"), "exit 1");
		Main.main(new String[] { home.toString() });
		Frame frame = window("BelroRel Hot Folders");
		EventQueue.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		await(() -> !frame.isDisplayable());
	}

	/**
	 * Breadth-first search of the nodes loaded so far for the folder with this id; returns null
	 * when it is not there, so a child appears only once its parent is expanded.
	 */
	private FolderTreeNode node(JTree tree, long id) {
		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		FolderTreeNode root = (FolderTreeNode) model.getRoot();
		for (var e = root.breadthFirstEnumeration(); e.hasMoreElements();) {
			FolderTreeNode node = (FolderTreeNode) e.nextElement();
			if (node.getFolder().getId() == id)
				return node;
		}
		return null;
	}

	private static TreePath path(JTree tree, FolderTreeNode node) {
		return new TreePath(((DefaultTreeModel) tree.getModel()).getPathToRoot(node));
	}

	private static void choose(JTree tree, FolderTreeNode node) throws Exception {
		// The selection is made on the event thread and is complete when this returns, before the
		// next button is clicked.
		EventQueue.invokeAndWait(() -> tree.setSelectionPath(path(tree, node)));
	}

	private List<String> children(long id) {
		// Names of the folder's children as the server lists them, read through the SOAP folder
		// service with the test session.
		return new SoapFolderClient(HotFolderTestSupport.url + "/services/Folder").listChildren(sid, id).stream()
				.map(WSFolder::getName).toList();
	}

	@Test
	void chooserCreatesRenamesDeletesAndSelects() throws Exception {
		Folder target = HotFolderTestSupport.newTarget("chooser");
		ConfigForm form = new ConfigForm();
		FolderChooser[] opened = new FolderChooser[1];
		// The chooser is built and shown on the event thread; the one-slot array carries it out of
		// the lambda.
		EventQueue.invokeAndWait(() -> (opened[0] = new FolderChooser(form)).setVisible(true));
		FolderChooser chooser = opened[0];
		try {
			JTree tree = find(chooser.getContentPane(), JTree.class).get(0);
			// The first level is loaded
			FolderTreeNode workspace = node(tree, 6);
			assertEquals("[Default]", workspace.toString());
			// Expanding the workspace loads its children, the target folder among them.
			EventQueue.invokeAndWait(() -> tree.expandPath(path(tree, workspace)));
			FolderTreeNode folder = node(tree, target.getId());

			choose(tree, folder);
			click(button(chooser, "Create"));
			// The name is trimmed and its slash dropped, giving newone both on the server and in
			// the tree.
			answer(" new/one ");
			assertEquals(List.of("newone"), children(target.getId()));
			assertEquals("newone", folder.getChildAt(0).toString());
			// Expanding the target loads its new child before that child is selected.
			EventQueue.invokeAndWait(() -> tree.expandPath(path(tree, folder)));
			FolderTreeNode created = (FolderTreeNode) folder.getChildAt(0);

			choose(tree, created);
			click(button(chooser, "Rename"));
			answer("renamed");
			assertEquals(List.of("renamed"), children(target.getId()));
			assertEquals("renamed", created.toString());

			// Delete acts on the renamed folder, which is still selected; its dialog is a
			// confirmation with no text field.
			click(button(chooser, "Delete"));
			answer(null);
			assertEquals(List.of(), children(target.getId()));
			assertEquals(0, folder.getChildCount());

			// The root can't be changed nor chosen
			choose(tree, (FolderTreeNode) tree.getModel().getRoot());
			click(button(chooser, "Rename"));
			click(button(chooser, "Select"));
			// Flushes the two queued clicks; neither of them opened a dialog or closed the
			// chooser.
			EventQueue.invokeAndWait(() -> {
			});
			assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()));
			assertTrue(chooser.isDisplayable());

			choose(tree, folder);
			// Choosing a folder below the root closes the chooser and writes its full path into
			// the form's target field, which sits inside the container after the Target folder
			// label.
			click(button(chooser, "Select"));
			await(() -> !chooser.isDisplayable());
			assertEquals("/Default/" + target.getName(),
					find(field(form, "Target folder", Container.class), JTextField.class).get(0).getText());
		} finally {
			chooser.dispose();
		}
	}

	@Test
	void chooserWithoutConnectionCloses() throws Exception {
		// A wrong key in the connection file makes the chooser's calls to the server fail.
		ContextProperties file = new ContextProperties();
		file.setProperty("apikey", "wrong-key");
		file.write();
		try {
			FolderChooser[] opened = new FolderChooser[1];
			// Built with invokeLater because the constructor itself brings up the error dialog,
			// which would block the test thread.
			EventQueue.invokeLater(() -> opened[0] = new FolderChooser(new ConfigForm()));
			answer(null);
			// After the error the chooser is disposed without ever being shown.
			await(() -> opened[0] != null && !opened[0].isDisplayable());
			assertFalse(opened[0].isVisible());
		} finally {
			HotFolderTestSupport.connectFile();
		}
	}
}
