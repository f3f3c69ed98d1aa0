/*
 * Launches the Swing ArchiveViewer application in the test JVM, waits for its main frame, opens an
 * exported archive folder through File > Open, and then drives the browse and search panels as a
 * user would, reading the results from the browse table. Swing components are touched through edt,
 * which runs an action on the event dispatch thread and waits for it, and conditions that depend
 * on asynchronous UI work are polled by until. The frame and the opened archive are shared by all
 * tests, and showAll resets the results after each one. Components are found by type through a
 * recursive walk of the component tree.
 */
package com.belrorel.impex.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.TextArea;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrorel.enterprise.search.Criterion;
import com.belrorel.impex.ArchiveTestSupport;

/**
 * The viewer as a person uses it, on an archive folder built by the export. It needs a display
 * (.ci/run gives it one with Xvfb); without one the tests are skipped.
 */
class ArchiveViewerTest {

	/**
	 * Set once by openArchive from the frame named "mainFrame" and used by every test.
	 */
	private static JFrame frame;

	@BeforeAll
	static void openArchive() throws Exception {
		// The class is skipped before anything is started when the JVM has no display.
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		ArchiveTestSupport.start();
		File archive = ArchiveTestSupport.exportedArchive("viewed");
		Application.launch(ArchiveViewer.class, new String[0]);
		// The assignment inside the condition runs on every poll, so frame holds the main frame
		// once it exists, and polling continues until that frame is also showing.
		until(() -> (frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> "mainFrame".equals(f.getName()))
				.findFirst().orElse(null)) != null && frame.isShowing());

		// Approving the archive folder loads it; the title gets " - viewed" added once loading is
		// done, which is awaited next.
		open(chooser -> {
			chooser.setSelectedFile(archive);
			chooser.approveSelection();
		});
		until(() -> frame.getTitle().endsWith(" - viewed"));
	}

	/**
	 * File > Open, and what is done in the dialog
	 */
	private static void open(Consumer<JFileChooser> choice) throws Exception {
		// invokeLater is used because the click opens a modal dialog that blocks until it is
		// closed; invokeAndWait would block the test thread with it.
		SwingUtilities.invokeLater(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
		// Waits for any showing window that contains a JFileChooser, which is then handed to the
		// choice on the event thread.
		until(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && find(w, JFileChooser.class) != null));
		edt(() -> choice.accept(Arrays.stream(Window.getWindows()).filter(Window::isShowing)
				.map(w -> find(w, JFileChooser.class)).filter(c -> c != null).findFirst().get()));
	}

	/**
	 * Each test begins with all the documents as results, as after the opening
	 */
	@AfterEach
	void showAll() {
		// An empty search string on the Database singleton gives all documents again.
		Database.getInstance().search("");
	}

	@Test
	void opensAnArchiveFolder() {
		assertEquals("Archive Viewer - viewed", frame.getTitle());
		// Tool bar button 0 opens the browse panel and button 1 the search panel.
		assertTrue(toolBarButton(0).isEnabled());
		// The exported archive has two documents, a.txt and b.txt.
		assertEquals(2, Database.getInstance().getResults().size());
	}

	@Test
	void keepsTheArchiveOpenWhenTheDialogIsCancelled() throws Exception {
		open(JFileChooser::cancelSelection);
		// After a cancelled dialog both tool bar buttons must be enabled again, so the loaded
		// archive is still usable.
		until(() -> toolBarButton(0).isEnabled() && toolBarButton(1).isEnabled());
	}

	@Test
	void browsesTheDocumentsAndOpensOne() throws Exception {
		edt(() -> toolBarButton(0).doClick());
		BrowsePanel browse = find(frame, BrowsePanel.class);
		JTable table = find(browse, JTable.class);
		assertEquals(2, table.getRowCount());
		// Column 1 holds the file name; the row order is not fixed, so the row of a.txt is chosen
		// by name.
		int row = "a.txt".equals(table.getValueAt(0, 1)) ? 0 : 1;
		edt(() -> table.setRowSelectionInterval(row, row));
		// The file selected in the browse panel holds a.txt's content, "first".
		assertEquals("first", Files.readString(browse.getSelectedFile().toPath()));
	}

	@Test
	void searchesByFieldTemplateAndAttributeAndReportsABadDate() throws Exception {
		SearchPanel search = searchPanel();
		edt(() -> {
			// The first JComboBox of the panel's tree is the template chooser; the two Add clicks
			// that follow create two search lines.
			find(search, JComboBox.class).setSelectedItem(new Item("Contract", null));
			button(search, "Add").doClick();
			button(search, "Add").doClick();
		});
		List<SearchLine> lines = findAll(search, SearchLine.class);
		edt(() -> {
			edit(lines.get(0), "fileName", "a.txt");
			edit(lines.get(1), "pages type:1", "12");
			// a.txt or any document with 12 pages
			lines.get(1).getCriterion().setComposition("or");
		});
		// runSearch sorts the names, so the list does not depend on the order of the rows.
		assertEquals(List.of("a.txt", "b.txt"), runSearch(search));

		SearchPanel again = searchPanel();
		edt(() -> {
			button(again, "Add").doClick();
			edit(findAll(again, SearchLine.class).get(0), "date", "yesterday");
			// "yesterday" is not a yyyy-MM-dd date, so the search shows a Warning frame instead of
			// running.
			button(again, "Search").doClick();
		});
		Frame warning = Arrays.stream(Frame.getFrames()).filter(f -> f.isVisible() && "Warning".equals(f.getTitle()))
				.findFirst().get();
		assertEquals("Date: write the date as yyyy-MM-dd\n", find(warning, TextArea.class).getText());
		edt(warning::dispose);
		// After the warning is closed, the same search panel is still in the frame.
		assertEquals(again, find(frame, SearchPanel.class));
	}

	@Test
	void keepsTheOperatorOfALineWhenATemplateIsChosen() throws Exception {
		SearchPanel search = searchPanel();
		edt(() -> button(search, "Add").doClick());
		SearchLine line = find(search, SearchLine.class);
		edt(() -> {
			edit(line, "fileName", "a.t");
			// The operator is chosen before the template; after the template change "contains"
			// still holds, so "a.t" matches a.txt.
			line.getOperatorComboBox().setSelectedItem(new Item("contains", null));
			find(search, JComboBox.class).setSelectedItem(new Item("Contract", null));
		});
		assertEquals(List.of("a.txt"), runSearch(search));
	}

	@Test
	void buildsTheQueryOfEachKindOfField() throws Exception {
		SearchPanel search = searchPanel();
		// Type 3 criteria on the date field: both documents come after 2000-01-01 and none before
		// it.
		assertEquals(List.of("a.txt", "b.txt"), runSearch(search, criterion("date", 3, "greaterthan", "2000-01-01")));
		assertEquals(List.of(), runSearch(search, criterion("date", 3, "lessthan", "2000-01-01")));
		// One join per extended attribute, each on the column of its type, none for a blank text;
		// a decimal is written with a dot where the comma is the decimal mark
		Locale format = Locale.getDefault(Locale.Category.FORMAT);
		// Only the FORMAT category is changed, to a locale with a decimal comma, and the finally
		// block restores it so later tests keep their default.
		Locale.setDefault(Locale.Category.FORMAT, Locale.GERMANY);
		try {
			assertEquals(List.of("a.txt", "b.txt"),
					runSearch(search, criterion("party type:0", 0, "equals", " "), criterion("party type:0", 0, "equals", "acme"),
							criterion("pages type:1", 1, "equals", "12"), criterion("amount type:2", 2, "greaterthan", "1000"),
							criterion("signed type:3", 3, "lessthan", "2024-05-02")));
		} finally {
			Locale.setDefault(Locale.Category.FORMAT, format);
		}
		// Not containing "a" in the file name leaves only b.txt.
		assertEquals(List.of("b.txt"), runSearch(search, criterion("fileName", 0, "notcontains", "a"),
				criterion("signed", 104, "equals", "0")));
	}

	private static Criterion criterion(String field, int type, String operator, String value) {
		Criterion criterion = new Criterion();
		criterion.setField(field);
		criterion.setType(type);
		criterion.setOperator(operator);
		criterion.setStringValue(value);
		return criterion;
	}

	/**
	 * Runs the search of the panel with the given criteria added to the ones it has
	 * 
	 * @return the names of the files found
	 */
	private static List<String> runSearch(SearchPanel search, Criterion... criteria) throws Exception {
		// The criteria are added only for one click and removed in the same task on the event
		// thread, so the panel's own lines are unchanged for the next call.
		edt(() -> {
			search.getCriteria().addAll(List.of(criteria));
			button(search, "Search").doClick();
			search.getCriteria().removeAll(List.of(criteria));
		});
		// The table is read after invokeAndWait has returned, when the search started by the click
		// has filled it.
		JTable table = find(find(frame, BrowsePanel.class), JTable.class);
		List<String> files = new ArrayList<>();
		for (int i = 0; i < table.getRowCount(); i++)
			files.add((String) table.getValueAt(i, 1));
		return files.stream().sorted().toList();
	}

	/**
	 * A new search panel, through the tool bar
	 */
	private static SearchPanel searchPanel() throws Exception {
		edt(() -> {
			// clean is called before the tool bar click, and the panel is then found in the frame.
			SearchPanel.clean();
			toolBarButton(1).doClick();
		});
		return find(frame, SearchPanel.class);
	}

	@SuppressWarnings("unchecked")
	private static void edit(SearchLine line, String field, String value) {
		line.getFieldComboBox().setSelectedItem(new Item(field, null));
		find(line, JTextField.class).setText(value);
	}

	private static AbstractButton toolBarButton(int index) {
		return (AbstractButton) find(frame, JToolBar.class).getComponent(index);
	}

	private static AbstractButton button(Container container, String text) {
		// get throws NoSuchElementException when no button in the container has that text.
		return findAll(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/**
	 * Returns the first match of the depth-first walk, where a container comes before its
	 * children, or null when there is none.
	 */
	private static <T> T find(Container container, Class<T> type) {
		List<T> found = findAll(container, type);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Each child is tested against the type and, if it is a container, searched too, so matches at
	 * any depth are collected in tree order.
	 */
	private static <T> List<T> findAll(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container inner)
				found.addAll(findAll(inner, type));
		}
		return found;
	}

	private static void edt(Runnable action) throws Exception {
		// invokeAndWait rethrows an exception of the action wrapped in InvocationTargetException,
		// so failures on the event thread fail the test.
		SwingUtilities.invokeAndWait(action);
	}

	/**
	 * Polls up to 200 times, 100 ms apart (about 20 s), then checks the condition once more so
	 * that a timeout fails with an assertion.
	 */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}
