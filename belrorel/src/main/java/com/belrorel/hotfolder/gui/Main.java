package com.belrorel.hotfolder.gui;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * Configuration window of the BelroRel Hot Folders; when closed it restarts
 * the service.
 */
public class Main {

	public static void main(String[] args) {
		final JFrame frame = new JFrame("BelroRel Hot Folders");
		ImageIcon icon = new ImageIcon(Main.class.getResource("/images/app32.png"));
		frame.setIconImage(icon.getImage());
		// The window stays open until the listener below has finished restarting the service.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		JTabbedPane tab = new TabbedPanel();

		frame.add(tab, BorderLayout.CENTER);
		frame.setSize(500, 400);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);

		frame.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				super.windowClosing(e);
				/*
				 * Get the base path from the command line arguments
				 */
				String servicePath = args.length > 0 ? args[0] : System.getProperty("user.dir");

				Daemon daemon = new Daemon(servicePath);
				daemon.stop();

				// Polls every two seconds until the pid file disappears, for at most ten seconds.
				// This runs on the event thread, so the window is unresponsive meanwhile.
				for (int i = 0; i < 5 && daemon.isRunning(); i++) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
						;
					}
				}

				// A service that did not stop is not started a second time
				if (!daemon.isRunning())
					daemon.start();

				frame.setVisible(false);
				frame.dispose();
			}
		});
	}
}
