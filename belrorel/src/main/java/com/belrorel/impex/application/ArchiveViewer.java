/*
 * Runs a single-window Swing viewer for an exported archive directory. The Open action lets the
 * user pick a folder and stores it in a static field. initVerifier then creates the database
 * schema, builds an ArchiveVerifier and publishes its index through static accessors, which other
 * panels can read. The Browse and Search actions swap the centre content panel while a wait cursor
 * is shown. Both buttons stay disabled until an index has been loaded.
 */
package com.belrorel.impex.application;

import com.belrorel.i18n.I18N;
import com.belrorel.impex.ArchiveVerifier;
import com.belrorel.impex.Index;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the ImpEx application.
 * 
 */
public class ArchiveViewer extends SingleFrameApplication {

	/**
	 * Static so that other classes reach the open archive through getIndex without a reference to
	 * the application; null while no archive is loaded.
	 */
	private static Index index;

	private static File archiveDir;

	private JPanel topPanel;

	private JButton browseButton;

	private JButton searchButton;

	private JPanel contentPanel;

	private ArchiveVerifier verifier;

	private String title = "";

	/**
	 * Replaces the current content panel with the given one and shows it.
	 */
	public void showContentPanel(JPanel panel) {
		// The old panel is removed before the new one is added at the centre, because BorderLayout
		// holds only one component per region.
		topPanel.remove(contentPanel);
		contentPanel = panel;
		topPanel.add(contentPanel, BorderLayout.CENTER);
		show(topPanel);
	}

	@Action
	public void open() {
		/* Disable both buttons */
		browseButton.setEnabled(false);
		searchButton.setEnabled(false);

		/*
		 * Source folder Selection panel
		 */
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		try {
			File f = new File(new File(".").getCanonicalPath());
			fc.setCurrentDirectory(f);
		} catch (IOException e) {
		}

		String userHome = StrSubstitutor.replaceSystemProperties("${user.home}");
		// Whatever the current directory was, the chooser finally opens in the user's home
		// directory, with separators converted for the platform.
		fc.setCurrentDirectory(new File(FilenameUtils.separatorsToSystem(userHome)));
		fc.setPreferredSize(new Dimension(600, 400));
		fc.setSize(600, 400);

		int result = fc.showOpenDialog(topPanel);

		if (result == JFileChooser.APPROVE_OPTION) {
			setArchiveDir(fc.getSelectedFile());

			showContentPanel(new JPanel());

			getMainView().getFrame()
					.setTitle(title + " - " + I18N.message("archiveloading", Locale.getDefault()));

			initVerifier();

			/*
			 * Let's clean the previous search
			 */
			SearchPanel.clean();
		} else if (getIndex() != null) {
			// Cancelled: the archive already open stays usable
			browseButton.setEnabled(true);
			searchButton.setEnabled(true);
		}
	}

	private void initVerifier() {
		/*
		 * Create or update the SQL database schema
		 */
		Database database = Database.getInstance();
		database.createSchema();
		// The index is cleared before the verifier is built, so if the build fails no earlier
		// archive stays reachable through getIndex.
		setIndex(null);

		try {
			verifier = ArchiveVerifier.getInstance(getArchiveDir(), new DatabaseHandler());
		} catch (Exception e) {
			// On failure the frame title keeps the loading message and the user must open another
			// folder.
			browseButton.setEnabled(false);
			searchButton.setEnabled(false);

			JOptionPane.showMessageDialog(null,
					I18N.message("archivecheckundeterminate", Locale.getDefault()),
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		verifier.setLogsLocale(Locale.getDefault());

		browseButton.setEnabled(true);
		searchButton.setEnabled(true);

		// Must follow a successful verifier build, because the database loading below and the
		// title read the index from here.
		setIndex(getVerifier().getIndex());

		/*
		 * Load the index in memory
		 */
		database.search("");

		/*
		 * Load the templates
		 */
		database.collectTemplates();

		/*
		 * Load the languages
		 */
		database.collectLanguages();

		getMainView().getFrame().setTitle(title + " - " + getIndex().getArchive().getName());
	}

	@Action
	public void browse() {
		topPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			showContentPanel(new BrowsePanel(this));
		} finally {
			topPanel.setCursor(Cursor.getDefaultCursor());
		}
	}

	@Action
	public void search() {
		topPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			SearchPanel searchPanel = SearchPanel.getInstance(this);
			showContentPanel(searchPanel);
		} finally {
			topPanel.setCursor(Cursor.getDefaultCursor());
		}
	}

	private javax.swing.ActionMap getAppActionMap() {
		return Application.getInstance().getContext().getActionMap(this);
	}

	/**
	 * This method is called to initialize the application's GUI.
	 */
	@Override
	protected void startup() {
		// Lays out a north toolbar with Browse and Search buttons, a centre content panel and a
		// File menu with Open.
		getMainFrame().setPreferredSize(new Dimension(500, 400));
		getMainFrame().setSize(550, 400);

		topPanel = new JPanel();
		BorderLayout panelLayout = new BorderLayout();
		topPanel.setLayout(panelLayout);
		topPanel.setPreferredSize(new Dimension(390, 300));
		topPanel.setSize(390, 224);

		contentPanel = new JPanel();
		contentPanel.setSize(550, 199);
		topPanel.add(contentPanel, BorderLayout.CENTER);

		JPanel toolBarPanel = new JPanel();
		topPanel.add(toolBarPanel, BorderLayout.NORTH);
		BorderLayout toolBarPanelLayout = new BorderLayout();
		toolBarPanel.setLayout(toolBarPanelLayout);
		toolBarPanel.setSize(495, 25);

		JToolBar toolBar = new JToolBar();
		toolBarPanel.add(toolBar, BorderLayout.CENTER);
		toolBar.setSize(450, 23);

		browseButton = new JButton();
		toolBar.add(browseButton);
		browseButton.setAction(getAppActionMap().get("browse"));
		browseButton.setName("browseButton");
		browseButton.setFocusable(false);
		browseButton.setText(I18N.message("browse", Locale.getDefault()));
		browseButton.setToolTipText(I18N.message("browsearchive", Locale.getDefault()));

		searchButton = new JButton();
		toolBar.add(searchButton);
		searchButton.setAction(getAppActionMap().get("search"));
		searchButton.setName("searchButton");
		searchButton.setFocusable(false);
		searchButton.setText(I18N.message("search", Locale.getDefault()));
		searchButton.setToolTipText(I18N.message("searcharchive", Locale.getDefault()));

		JSeparator jSeparator = new JSeparator();
		toolBarPanel.add(jSeparator, BorderLayout.SOUTH);

		/*
		 * Create the menu
		 */
		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu();
		menuBar.add(fileMenu);
		fileMenu.setName("fileMenu");
		javax.swing.JMenuItem openMenuItem = new javax.swing.JMenuItem();
		fileMenu.add(openMenuItem);
		openMenuItem.setAction(getAppActionMap().get("open"));
		openMenuItem.setText(I18N.message("open", Locale.getDefault()));
		openMenuItem.setToolTipText(I18N.message("openarchive", Locale.getDefault()));

		// The frame's initial title is saved as the prefix to which the loading message or archive
		// name is appended.
		title = getMainView().getFrame().getTitle();
		getMainFrame().setJMenuBar(menuBar);
		show(topPanel);

		// Disabled until open() loads an archive, since browsing and searching need an index.
		browseButton.setEnabled(false);
		searchButton.setEnabled(false);
	}

	/**
	 * Main method launching the application.
	 */
	public static void main(String[] args) {
		launch(ArchiveViewer.class, args);
	}

	public ArchiveVerifier getVerifier() {
		return verifier;
	}

	public static File getArchiveDir() {
		return archiveDir;
	}

	public static void setArchiveDir(File archiveDir) {
		ArchiveViewer.archiveDir = archiveDir;
	}

	public static Index getIndex() {
		return index;
	}

	public static void setIndex(Index index) {
		ArchiveViewer.index = index;
	}
}
