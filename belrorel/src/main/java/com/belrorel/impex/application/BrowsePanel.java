package com.belrorel.impex.application;

import com.belrorel.i18n.I18N;
import com.belrorel.impex.IndexVersion;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the documents found by the last search of the {@link Database} (all the archive's ones
 * right after it was opened). A double click on a document, or the open button, opens its file of
 * the archive folder.
 */
public class BrowsePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final String[] COLUMNS = { "id", "file", "version", "date", "folder", "template" };

	private transient List<IndexVersion> versions = Database.getInstance().getResults();

	private JTable table;

	/**
	 * @param viewer the application that shows the panel
	 */
	public BrowsePanel(ArchiveViewer viewer) {
		super(new BorderLayout());
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		Object[][] rows = new Object[versions.size()][];
		for (int i = 0; i < rows.length; i++) {
			IndexVersion version = versions.get(i);
			rows[i] = new Object[] { version.getDocId(), version.getFileName(), version.getVersion(),
					df.format(version.getVersionDate()), version.getPath(), version.getTemplateName() };
		}
		String[] labels = new String[COLUMNS.length];
		for (int i = 0; i < labels.length; i++)
			labels[i] = I18N.message(COLUMNS[i], Locale.getDefault());

		table = new JTable(new DefaultTableModel(rows, labels) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		});
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					open();
			}
		});
		add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel bottomPanel = new JPanel(new BorderLayout());
		String count = I18N.message("documentsfound", Locale.getDefault(), versions.size());
		if (Database.getInstance().isThereAreMoreResults())
			count += " " + I18N.message("moreresults", Locale.getDefault());
		bottomPanel.add(new JLabel(count), BorderLayout.WEST);
		JButton openButton = new JButton(I18N.message("open", Locale.getDefault()));
		openButton.setToolTipText(I18N.message("opendocument", Locale.getDefault()));
		openButton.addActionListener(e -> open());
		bottomPanel.add(openButton, BorderLayout.EAST);
		add(bottomPanel, BorderLayout.SOUTH);
	}

	/**
	 * The file in the archive folder of the selected document, or null if none is selected
	 */
	File getSelectedFile() {
		int row = table.getSelectedRow();
		return row < 0 ? null : new File(ArchiveViewer.getArchiveDir(), versions.get(row).getDiskPath());
	}

	private void open() {
		File file = getSelectedFile();
		if (file != null)
			Util.openFile(file);
	}
}
