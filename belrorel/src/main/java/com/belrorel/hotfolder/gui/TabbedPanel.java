/*
 * Builds the window's two tabs, the connection form first and the configuration form second. Each
 * tab has a label translated through I18N and an icon loaded from the classpath.
 */
package com.belrorel.hotfolder.gui;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Tabbed panel
 */
public class TabbedPanel extends JTabbedPane {

	public TabbedPanel() {
		// Connection
		JPanel panel = new ConnectForm();
		ImageIcon icon = new ImageIcon(getClass().getResource("/images/connect.png"));
		addTab(I18N.message("connection"), icon, panel);

		// Configuration
		panel = new ConfigForm();
		icon = new ImageIcon(getClass().getResource("/images/brick.png"));
		addTab(I18N.message("configuration"), icon, panel);
	}
}
