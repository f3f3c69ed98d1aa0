package com.belrorel.hotfolder.gui;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Tray icon that starts and stops the Hot Folder service, opens its settings and shows whether it
 * runs: colored while a pid file exists in the service folder, gray otherwise.
 */
public class Tray {

	/**
	 * Run <strong>java Tray [HOTFOLDER_PATH]</strong> to activate the tray icon
	 * that will notify the status and will allow to set up the Hot Folder
	 * 
	 * @param args the first argument is the Hot Folder path
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		// If the path was specified, use it otherwise assume to run the current
		// folder
		String servicePath = args.length > 0 ? args[0] : System.getProperty("user.dir");

		Image imageStart = ImageIO.read(ClassLoader.getSystemResource("images/app16.png"));
		Image imageStop = ImageIO.read(ClassLoader.getSystemResource("images/app16gray.png"));

		// SystemTray.getSystemTray throws UnsupportedOperationException on platforms without a
		// tray, so main then ends before any icon is built.
		final SystemTray tray = SystemTray.getSystemTray();

		PopupMenu popup = new PopupMenu();
		MenuItem startItem = new MenuItem(I18N.message("start"));
		startItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Start and stop each build a fresh Daemon on the same path, so the two items
				// share no state in this class.
				new Daemon(servicePath).start();
			}
		});
		popup.add(startItem);

		MenuItem stopItem = new MenuItem(I18N.message("stop"));
		stopItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new Daemon(servicePath).stop();
			}
		});
		popup.add(stopItem);

		MenuItem settingsItem = new MenuItem(I18N.message("settings"));
		settingsItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The settings window gets the tray's own arguments unchanged, so it works on the
				// same Hot Folder path.
				Main.main(args);
			}
		});
		popup.add(settingsItem);

		MenuItem exitItem = new MenuItem(I18N.message("exit"));
		exitItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		popup.add(exitItem);

		final TrayIcon trayIcon = new TrayIcon(imageStart, "BelroRel Hot Folder", popup);

		try {
			// If the icon cannot be added, the error is only printed and the status thread still
			// starts.
			tray.add(trayIcon);
		} catch (AWTException e) {
			System.err.println(e);
		}

		// Create a thread that will check the changes in the pid file and
		// change the tray icon accordingly
		Thread statusChecker = new Thread() {
			@Override
			public void run() {
				// The service counts as running whenever servicePath/pid exists.
				File pidFile = new File(servicePath + "/pid");
				while (true) {
					try {
						// Polls every 4 seconds, so the icon can lag a state change by up to that
						// long. This is a non-daemon thread that never leaves the loop, so the JVM
						// keeps running after main returns until Exit calls System.exit.
						Thread.sleep(4000);
					} catch (InterruptedException e) {
					}
					if (pidFile.exists())
						trayIcon.setImage(imageStart);
					else
						trayIcon.setImage(imageStop);
				}
			}
		};
		statusChecker.start();
	}

	/**
	 * Case-insensitive match of "win" anywhere in os.name.
	 */
	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
	}
}
