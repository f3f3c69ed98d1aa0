/*
 * Builds and runs a document search from a shared list of criteria that the user edits as rows of
 * SearchLine components, and turns those criteria into an SQL fragment for the Database singleton.
 * The criteria, the row list and the panel instance are static, so every rebuild of the panel
 * (getInstance, cleanReload) reads the same criteria and recreates one row per criterion. A search
 * first swaps in a fresh template criterion, then writes one ld_version_ext alias per valid
 * extended-attribute criterion, then the where clause built by appendAllCriteria. Validation
 * messages gather in searchErrors: if any exist a warning window is shown instead, otherwise the
 * search runs and a BrowsePanel replaces this panel.
 */
package com.belrorel.impex.application;

import com.belrorel.core.metadata.Attribute;
import com.belrorel.enterprise.search.Criterion;
import com.belrorel.i18n.I18N;
import com.belrorel.util.sql.SqlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;

public class SearchPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared Database singleton; it supplies the initial max-results text and receives the query
	 * and the limit.
	 */
	private transient Database db = Database.getInstance();

	private transient ArchiveViewer viewer;

	/**
	 * Maps built-in field names to criterion type codes; besides the Attribute constants, this
	 * class uses 102 for the template criterion, 100 for language and 104 for signed values.
	 */
	static Map<String, Integer> typeBinding = new HashMap<String, Integer>();

	private JPanel linesPanel;

	private JScrollPane linesScrollPanel;

	private JTextField maxResultsField;

	private JComboBox<Item> templatesComboBox;

	/**
	 * Collects validation messages across checkCriterion calls during one search; it is reset only
	 * after the warning window has shown them.
	 */
	private String searchErrors = "";

	/**
	 * One entry per criterion across every panel instance; each entry backs one row except the
	 * type-102 template criterion, which gets no row.
	 */
	private static List<Criterion> criteria = new ArrayList<Criterion>();

	/**
	 * Singleton handed out by getInstance and reset by clean.
	 */
	private static SearchPanel instance = null;

	/**
	 * Rows currently shown, replaced as a whole by cleanReload.
	 */
	private static List<SearchLine> searchLines = new ArrayList<SearchLine>();

	static {
		// Field names with a built-in type; the remaining entries use this class's own codes
		// instead of Attribute constants.
		typeBinding.put("date", Attribute.TYPE_DATE);
		typeBinding.put("creation", Attribute.TYPE_DATE);
		typeBinding.put("fileSize", Attribute.TYPE_INT);
		typeBinding.put("id", Attribute.TYPE_INT);
		typeBinding.put("language", 100);
		typeBinding.put("template", 102);
		typeBinding.put("signed", 104);
	}

	/**
	 * Constructor of a new search panel
	 */
	public SearchPanel(ArchiveViewer viewer) {
		// The viewer must be set before initGUI, because the search button later opens the result
		// panel through it.
		this.viewer = viewer;
		initGUI();
	}

	/**
	 * Returns the unique instance of a new search panel
	 */
	public static SearchPanel getInstance(ArchiveViewer viewer) {
		// An existing instance is rebuilt in place rather than replaced, so the viewer argument is
		// used only when the first instance is created.
		if (instance != null) {
			// initGUI creates a new combo box, so the template selection is read before the
			// teardown and restored afterwards.
			int selectedTemplateIndex = instance.templatesComboBox.getSelectedIndex();
			instance.removeAll();
			instance.initGUI();
			instance.templatesComboBox.setSelectedIndex(selectedTemplateIndex);
			// recreate all criteria lines
			int i = 0;
			GridBagConstraints c;
			for (Criterion crit : instance.getCriteria()) {
				// The template criterion comes from the combo box, not from a row, so it is not
				// shown as a line.
				if (crit.getType() == 102)
					continue;
				SearchLine line = new SearchLine(instance, crit);
				// The row index i counts only the lines added, so skipping the template criterion
				// leaves no empty grid row.
				c = new GridBagConstraints(0, i, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0);

				instance.getLinesPanel().add(line, c);
				i++;
			}

			instance.validate();
		} else {
			instance = new SearchPanel(viewer);
		}
		return (instance);
	}

	/**
	 * Drops the singleton and empties both shared lists, so the next getInstance call builds a
	 * panel with no rows.
	 */
	public static void clean() {
		instance = null;
		criteria.clear();
		searchLines.clear();
	}

	/**
	 * Creates the GUI.
	 */
	private void initGUI() {
		// Can be called again on a panel that has just had removeAll, so every child and every
		// field reference is recreated here.
		try {
			BorderLayout thisLayout = new BorderLayout();
			this.setPreferredSize(new Dimension(400, 300));
			this.setLayout(thisLayout);
			{
				JPanel searchJPanel = new JPanel();
				GridBagLayout searchPanelLayout = new GridBagLayout();
				// Six grid columns for the top bar: add button in column 0, max-results label and
				// field in 3 and 4, search button in 5, with the template label and combo box in
				// row 1, columns 1 and 2.
				searchPanelLayout.columnWidths = new int[] { 51, 87, 76, 10, 2, 15 };
				searchPanelLayout.rowHeights = new int[] { 31 };
				searchPanelLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.1, 0.1, 0.1 };
				searchPanelLayout.rowWeights = new double[] { 0.0 };
				this.add(searchJPanel, BorderLayout.NORTH);
				searchJPanel.setLayout(searchPanelLayout);
				{
					JButton addButton = new JButton();
					searchJPanel.add(addButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					addButton.setText(I18N.message("add", Locale.getDefault()));
					addButton.addActionListener((java.awt.event.ActionEvent evt) -> {
						addButtonActionPerformed();
					});
				}
				{
					JLabel maxResultsLabel = new JLabel();
					searchJPanel.add(maxResultsLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					maxResultsLabel.setText(I18N.message("maxresults", Locale.getDefault()) + ":");
				}
				{
					maxResultsField = new JTextField();
					searchJPanel.add(maxResultsField, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 9, 0, 0), 0, 0));
					// Starts from the limit the database holds now; setMaxResults writes the
					// edited value back on each search.
					maxResultsField.setText(Integer.toString(this.db.getMaxResults()));
				}
				{
					JButton searchButton = new JButton();
					searchJPanel.add(searchButton, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					searchButton.setText(I18N.message("search", Locale.getDefault()));
					searchButton.addActionListener((java.awt.event.ActionEvent evt) -> {
						searchButtonActionPerformed();
					});
				}
				{
					JLabel templatesLabel = new JLabel();
					searchJPanel.add(templatesLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					templatesLabel.setText(I18N.message("template", Locale.getDefault()) + ":");
				}
				{
					templatesComboBox = new JComboBox<Item>(Util.getTemplates());
					searchJPanel.add(templatesComboBox, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 9, 0, 0), 0, 0));

					templatesComboBox.setEnabled(true);
					templatesComboBox.setPreferredSize(new Dimension(120, 20));
					// Choosing a template first drops the extended-attribute rows, then reloads
					// field and operator lists for the rest; restoring the index during a rebuild
					// finds no rows yet, because linesPanel is still empty then.
					templatesComboBox.addItemListener((ItemEvent evt) -> {
						// Only a new selection refreshes the lines.
						if (evt.getStateChange() == ItemEvent.SELECTED) {
							onTemplateSelection();
							updateFieldsList(true);
						} else if (evt.getStateChange() == ItemEvent.DESELECTED) {
						}
					});
				}
			}
			{
				linesScrollPanel = new JScrollPane();
				this.add(linesScrollPanel, BorderLayout.CENTER);
				linesScrollPanel.setAutoscrolls(true);
				linesScrollPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
				linesScrollPanel.setPreferredSize(new Dimension(390, 350));
				{
					linesPanel = new JPanel();
					linesScrollPanel.setViewportView(linesPanel);
					// The height grows by 25 pixels per row, so four search lines give a panel 100
					// pixels tall.
					linesPanel.setBounds(0, searchLines.size(), 390, searchLines.size() * 25);
					linesPanel.setPreferredSize(new Dimension(390, searchLines.size() * 25));
				}
			}
			// Resource injection runs last so it reaches every component created above.
			Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(this);
		} catch (Exception e) {
		}
	}

	/**
	 * @return the criteria
	 */
	public List<Criterion> getCriteria() {
		return criteria;
	}

	/**
	 * Executes the search
	 */
	private void searchButtonActionPerformed() {
		// The parts must be added in this order: template criterion first so it is part of the
		// loop below, then the alias list of extra tables, then the where clause and the criteria.
		StringBuilder query = new StringBuilder();

		appendTemplateCriterion(criteria);

		prepareJoinsForExtendedAttributes(query, criteria);

		// Every search is limited to rows whose ld_deleted flag is 0; the criteria follow as one
		// group added with "and".
		query.append(" where A.ld_deleted=0 ");

		appendAllCriteria(query, criteria);

		// Any validation message blocks the search; the text typed so far is kept, so the user can
		// correct the values and search again.
		if (!searchErrors.isEmpty()) {
			JFrame queryMessageFrame = new JFrame(I18N.message("warning", Locale.getDefault()));
			queryMessageFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			queryMessageFrame.setSize(350, 150);
			// Code to center the window
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension screenSize = toolkit.getScreenSize();
			// Centres the window: on a 1920 by 1080 screen the 350 by 150 frame is placed at x
			// 785, y 465.
			int x = (screenSize.width - queryMessageFrame.getWidth()) / 2;
			int y = (screenSize.height - queryMessageFrame.getHeight()) / 2;
			queryMessageFrame.setLocation(x, y);

			TextArea textArea = new TextArea();
			textArea.append(searchErrors);
			textArea.setBackground(new Color(236, 233, 216));
			textArea.setEditable(false);
			queryMessageFrame.add(textArea);
			textArea.setName("textArea");
			queryMessageFrame.setAlwaysOnTop(true);
			queryMessageFrame.setVisible(true);
			// Cleared only after display, so the next search starts with no messages.
			searchErrors = "";
		} else {
			// The limit is applied only when a search actually runs.
			setMaxResults();

			this.db.search(query.toString());
			this.viewer.showContentPanel(new BrowsePanel(this.viewer));
		}
	}

	/**
	 * Writes the criteria as one group of parenthesised conditions. Example: a criterion fileSize
	 * greaterthan 100, then an extended string attribute color equals Red with composition and,
	 * give " and ( (A.ld_filesize > 100) and((C1.ld_versionid=A.ld_id and C1.ld_name='color' and
	 * lower(C1.ld_stringvalue) = 'red')))".
	 */
	private void appendAllCriteria(StringBuilder query, List<Criterion> criteria) {
		boolean first = true;
		int counter = 0;

		// Each criterion is validated once per search: extended ones by
		// prepareJoinsForExtendedAttributes, the others by the checkCriterion call in this
		// condition.
		for (Criterion criterion : criteria) {
			// Criteria that fail checkCriterion are skipped. Extended-attribute criteria were checked
			// by prepareJoinsForExtendedAttributes, which joined only those that passed.
			if (criterion.isExtendedAttribute() ? criterion.getStringValue() == null || isValidationNotRequired(criterion)
					: !checkCriterion(criterion))
				continue;

			// first turns false only once a condition is written, so skipped criteria neither open
			// the group nor add a leading composition.
			appendComposition(query, criterion, first);
			first = false;

			query.append("(");

			String columnName = "";

			if (criterion.isExtendedAttribute()) {
				// Counts extended criteria in the same order and with the same skip rule as
				// prepareJoinsForExtendedAttributes, so C1, C2, ... match the aliases listed
				// before the where clause.
				counter++;
				columnName = appendExtendedAttributeJoin(query, criterion, counter);
			} else
				columnName = "A.%s".formatted(getColumnName(criterion));

			appendCriterionValue(query, criterion, columnName);

			// Closes the bracket that appendExtendedAttributeJoin opened before the join
			// conditions.
			if (criterion.isExtendedAttribute())
				query.append(")");

			query.append(")");
		}

		// Closes the " and ( " group that appendComposition opened, but only when at least one
		// criterion was written.
		if (!first)
			query.append(")");
	}

	/**
	 * Links alias C<counter> to the document row and the attribute name, then returns the value
	 * column that fits the criterion type; the caller appends the comparison and closes the
	 * bracket opened here.
	 */
	private String appendExtendedAttributeJoin(StringBuilder query, Criterion criterion, int counter) {
		query.append("(C%d.ld_versionid=A.ld_id".formatted(counter));
		query.append(" and C%d.ld_name='".formatted(counter));
		query.append(criterion.getFieldName());
		query.append("' and ");

		String columnName = "C%d.".formatted(counter);
		// Integer, user, boolean, folder and document types all read the integer value column.
		switch (criterion.getType()) {
		case Attribute.TYPE_STRING:
			columnName += "ld_stringvalue";
			break;
		case Attribute.TYPE_INT:
		case Attribute.TYPE_USER:
		case Attribute.TYPE_BOOLEAN:
		case Attribute.TYPE_FOLDER:
		case Attribute.TYPE_DOCUMENT:
			columnName += "ld_intvalue";
			break;
		case Attribute.TYPE_DOUBLE:
			columnName += "ld_doublevalue";
			break;
		case Attribute.TYPE_DATE:
			columnName += "ld_datevalue";
			break;
		}
		return columnName;
	}

	/**
	 * The first written criterion opens the group and ignores its composition; every later one is
	 * joined by its own composition text, such as " and" or " or".
	 */
	private void appendComposition(StringBuilder query, Criterion criterion, boolean first) {
		if (first)
			query.append(" and ( ");
		else
			query.append(" %s".formatted(criterion.getComposition()));
	}

	/**
	 * Runs on every search, so the old template criterion is removed first; without that, repeated
	 * searches would pile up template conditions.
	 */
	private void appendTemplateCriterion(List<Criterion> criteria) {
		// Drop the template criterion of a previous search
		criteria.removeIf(crit -> crit.getType() == 102);

		// Set the template criterion
		if ((getSelectedTemplate() != null) && !getSelectedTemplate().isEmpty()) {
			Criterion templateCriterion = new Criterion();
			templateCriterion.setType(102);
			templateCriterion.setOperator("equals");
			templateCriterion.setStringValue(getSelectedTemplate());
			criteria.add(templateCriterion);
		}
	}

	private void setMaxResults() {
		// Max results
		try {
			// Text that is not an integer, such as "abc", sets the limit to 1000; "50" sets 50.
			this.db.setMaxResults(Integer.parseInt(maxResultsField.getText()));
		} catch (NumberFormatException e) {
			this.db.setMaxResults(1000);
		}
	}

	/**
	 * Picks the formatter by criterion type; user criteria share the boolean formatter, since both
	 * compare the long value for equality.
	 */
	private void appendCriterionValue(StringBuilder query, Criterion criterion, String columnName) {
		switch (criterion.getType()) {
		case Attribute.TYPE_STRING:
			appendCriterionStringValue(query, criterion, columnName);
			break;
		case Attribute.TYPE_INT:
			appendCriterionIntValue(query, criterion, columnName);
			break;
		case Attribute.TYPE_DOUBLE:
			appendCriterionDoubleValue(query, criterion, columnName);
			break;
		case Attribute.TYPE_DATE:
			appendCriterionDateValue(query, criterion, columnName);
			break;
		case Attribute.TYPE_USER:
			appendCriterionBooleanValue(query, criterion, columnName);
			break;
		case Attribute.TYPE_BOOLEAN:
			appendCriterionBooleanValue(query, criterion, columnName);
			break;
		case 102:
			appendCriterionTemplateValue(query, criterion, columnName);
			break;
		case 100:
			appendCriterionLanguageValue(query, criterion, columnName);
			break;
		case 104:
			appendCriterionSignedValue(query, criterion, columnName);
			break;
		}
	}

	/**
	 * Only the equals operator writes a condition; it compares the long value parsed in
	 * checkCriterion.
	 */
	private void appendCriterionSignedValue(StringBuilder query, Criterion criterion, String columnName) {
		if ("equals".equals(criterion.getOperator()))
			query.append("(%s) = %d".formatted(columnName, criterion.getLongValue()));
	}

	private void appendCriterionLanguageValue(StringBuilder query, Criterion criterion, String columnName) {
		// The value is quoted and compared as written, with no change of case.
		String value = SqlUtil.doubleQuotes(criterion.getStringValue());
		if ("equals".equals(criterion.getOperator()))
			query.append("%s = '%s'".formatted(columnName, value));
		else if ("notequal".equals(criterion.getOperator()))
			query.append("(not %s = '%s')".formatted(columnName, value));
	}

	/**
	 * Both sides are lower-cased, so the template name matches in any case; for example Invoice
	 * and INVOICE give the same condition.
	 */
	private void appendCriterionTemplateValue(StringBuilder query, Criterion criterion, String columnName) {
		if ("equals".equals(criterion.getOperator()))
			query.append("lower(%s) = '%s'".formatted(columnName,
					SqlUtil.doubleQuotes(criterion.getStringValue().toLowerCase())));
		else if ("notequal".equals(criterion.getOperator())) {
			query.append("(not lower(%s) = '%s')".formatted(columnName,
					SqlUtil.doubleQuotes(criterion.getStringValue().toLowerCase())));
		}
	}

	/**
	 * Only greaterthan and lessthan write a condition; the value is compared as quoted text, and
	 * checkCriterionDate has already checked the yyyy-MM-dd pattern.
	 */
	private void appendCriterionDateValue(StringBuilder query, Criterion criterion, String columnName) {
		String value = SqlUtil.doubleQuotes(criterion.getStringValue());
		if ("greaterthan".equals(criterion.getOperator()))
			query.append("%s > '%s'".formatted(columnName, value));
		else if ("lessthan".equals(criterion.getOperator()))
			query.append("%s < '%s'".formatted(columnName, value));
	}

	/**
	 * %f always writes six decimals, with a dot in every locale, so 2.5 is written as 2.500000.
	 */
	private void appendCriterionDoubleValue(StringBuilder query, Criterion criterion, String columnName) {
		if ("equals".equals(criterion.getOperator()))
			query.append(String.format(Locale.ROOT, "%s = %f", columnName, criterion.getDoubleValue()));
		else if ("notequal".equals(criterion.getOperator()))
			query.append(String.format(Locale.ROOT, "(not %s = %f)", columnName, criterion.getDoubleValue()));
		else if ("greaterthan".equals(criterion.getOperator()))
			query.append(String.format(Locale.ROOT, "%s > %f", columnName, criterion.getDoubleValue()));
		else if ("lessthan".equals(criterion.getOperator()))
			query.append(String.format(Locale.ROOT, "%s < %f", columnName, criterion.getDoubleValue()));
	}

	/**
	 * Compares the long value parsed earlier; only equals and notequal write a condition.
	 */
	private void appendCriterionBooleanValue(StringBuilder query, Criterion criterion, String columnName) {
		if ("equals".equals(criterion.getOperator()))
			query.append("%s = %d".formatted(columnName, criterion.getLongValue()));
		else if ("notequal".equals(criterion.getOperator()))
			query.append("(not %s = %d)".formatted(columnName, criterion.getLongValue()));

	}

	/**
	 * Uses the long value set by checkCriterionInt, written with %d, so a value of 42 gives "=
	 * 42".
	 */
	private void appendCriterionIntValue(StringBuilder query, Criterion criterion, String columnName) {
		if ("equals".equals(criterion.getOperator()))
			query.append("%s = %d".formatted(columnName, criterion.getLongValue()));
		else if ("notequal".equals(criterion.getOperator()))
			query.append("(not %s = %d)".formatted(columnName, criterion.getLongValue()));
		else if ("greaterthan".equals(criterion.getOperator()))
			query.append("%s > %d".formatted(columnName, criterion.getLongValue()));
		else if ("lessthan".equals(criterion.getOperator()))
			query.append("%s < %d".formatted(columnName, criterion.getLongValue()));

	}

	/**
	 * Lower-cases both sides for a case-insensitive match; %% writes a literal percent sign, so
	 * contains "Ab" gives "like '%ab%'".
	 */
	private void appendCriterionStringValue(StringBuilder query, Criterion criterion, String columnName) {
		String value = SqlUtil.doubleQuotes(criterion.getStringValue().toLowerCase());
		if ("equals".equals(criterion.getOperator()))
			query.append("lower(%s) = '%s'".formatted(columnName, value));
		else if ("notequal".equals(criterion.getOperator()))
			query.append("(not lower(%s) = '%s')".formatted(columnName, value));
		else if ("contains".equals(criterion.getOperator()))
			query.append("lower(%s) like '%%%s%%'".formatted(columnName, value));
		else if ("notcontains".equals(criterion.getOperator()))
			query.append("not (lower(%s) like '%%%s%%')".formatted(columnName, value));

	}

	/**
	 * Adds ", ld_version_ext C1", ", ld_version_ext C2" and so on, one per extended criterion that
	 * passes checkCriterion, which also records any validation message for it.
	 */
	private void prepareJoinsForExtendedAttributes(StringBuilder query, List<Criterion> criteria) {
		// Extended Attributes Join table
		int counter = 0;
		for (Criterion criterion : criteria) {
			if (criterion.isExtendedAttribute() && checkCriterion(criterion)) {
				counter++;
				query.append(", ld_version_ext C%d".formatted(counter));
			}
		}
	}

	/**
	 * Returns whether the criterion should be part of the query. A value that fails parsing still
	 * returns true: its message goes to searchErrors and the search is blocked there, not by this
	 * result.
	 */
	public boolean checkCriterion(Criterion criterion) {
		StringBuilder sb = new StringBuilder();
		boolean criterionValid = true;

		// An id criterion with a string type is always left out.
		if (criterion.getField().equals("id") && criterion.getType() == Attribute.TYPE_STRING)
			return (false);

		// don't take in account criterion if value is null.
		if (criterion.getStringValue() == null)
			return (false);

		// Parsing stores the typed value in the long or double field that the formatters read
		// later, so this call must come before appendCriterionValue.
		if (criterion.getType() == 104) {
			criterion.setLongValue(Long.parseLong(criterion.getStringValue()));
		} else if (criterion.getType() == Attribute.TYPE_INT) {
			criterionValid = checkCriterionInt(criterion, sb, criterionValid);
		} else if (criterion.getType() == Attribute.TYPE_DOUBLE) {
			criterionValid = checkCriterionDouble(criterion, sb, criterionValid);
		} else if (criterion.getType() == Attribute.TYPE_DATE) {
			criterionValid = checkCriterionDate(criterion, sb, criterionValid);
		}

		if (!criterionValid) {
			this.searchErrors += sb.toString();
		}

		// Leaves out criteria with nothing to compare: blank strings, and template, language or
		// signed criteria with no value.
		return (!isValidationNotRequired(criterion));
	}

	/**
	 * True when the criterion holds no usable value; callers must make sure getStringValue is not
	 * null before calling, since the string branch trims it.
	 */
	private boolean isValidationNotRequired(Criterion criterion) {
		return ((criterion.getType() == Attribute.TYPE_STRING) && StringUtils.isEmpty(criterion.getStringValue().trim()))
				|| ((criterion.getType() == 102) && (criterion.getStringValue() == null))
				|| ((criterion.getType() == 100) && (criterion.getStringValue() == null))
				|| ((criterion.getType() == 104) && (criterion.getLongValue() == null));
	}

	/**
	 * A value SimpleDateFormat cannot read as yyyy-MM-dd adds the localised "errordate" message,
	 * naming the field by its label for the current template.
	 */
	private boolean checkCriterionDate(Criterion criterion, StringBuilder sb, boolean criterionValid) {
		String value = SqlUtil.doubleQuotes(criterion.getStringValue());
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			sf.parse(value);
		} catch (Exception ex) {
			criterionValid = false;
			sb.append(I18N.message("errordate", Locale.getDefault(),
					getLabelFromArray(Util.getAvailableFields(getSelectedTemplate()), criterion.getField())));
			sb.append("\n");
		}
		return criterionValid;
	}

	/**
	 * Stores the parsed double for appendCriterionDoubleValue; text that cannot be parsed adds the
	 * "errordouble" message with the field label.
	 */
	private boolean checkCriterionDouble(Criterion criterion, StringBuilder sb, boolean criterionValid) {
		try {
			criterion.setDoubleValue(Double.parseDouble(criterion.getStringValue()));
		} catch (Exception ex) {
			criterionValid = false;
			sb.append(I18N.message("errordouble", Locale.getDefault(),
					getLabelFromArray(Util.getAvailableFields(getSelectedTemplate()), criterion.getField())));
			sb.append("\n");
		}
		return criterionValid;
	}

	/**
	 * Stores the parsed long for the int formatter; text that cannot be parsed, or a number
	 * outside the long range, adds the "errorinteger" message.
	 */
	private boolean checkCriterionInt(Criterion criterion, StringBuilder sb, boolean criterionValid) {
		try {
			criterion.setLongValue(Long.parseLong(criterion.getStringValue()));
		} catch (Exception ex) {
			criterionValid = false;
			sb.append(I18N.message("errorinteger", Locale.getDefault(),
					getLabelFromArray(Util.getAvailableFields(templatesComboBox.getSelectedItem().toString()),
							criterion.getField())));
			sb.append("\n");
		}
		return criterionValid;
	}

	/**
	 * Translates the criterion into columns names of the database
	 */
	public String getColumnName(Criterion criterion) {
		// The template check comes first, so the template criterion maps to ld_templatename
		// whatever its field name is.
		if (criterion.getType() == 102)
			return "ld_templatename";
		else if (criterion.getType() == Attribute.TYPE_DATE && criterion.getFieldName().equalsIgnoreCase("creation"))
			return "ld_creation";
		else if (criterion.getFieldName().equalsIgnoreCase("date"))
			return "ld_versiondate";
		else if (criterion.getFieldName().equalsIgnoreCase("createdby"))
			return "ld_creator";
		else if (criterion.getFieldName().equalsIgnoreCase("publishedby"))
			return "ld_publisher";

		// Any other field becomes ld_ plus the lower-cased name, so fileSize gives ld_filesize;
		// createdBy matches above and gives ld_creator.
		return "ld_%s".formatted(criterion.getFieldName().toLowerCase());
	}

	public String getSearchErrors() {
		return searchErrors;
	}

	/**
	 * The new empty criterion gets its row from the full rebuild in cleanReload.
	 */
	private void addButtonActionPerformed() {
		criteria.add(new Criterion());
		cleanReload();
		linesPanel.validate();
		validate();
	}

	/**
	 * Removes the row's criterion and the row itself from the shared lists, strips every row from
	 * the panel, then rebuilds the rows from the remaining criteria.
	 */
	public void removeLine(SearchLine searchLine) {
		try {
			Criterion criterion = searchLine.getCriterion();
			criteria.remove(criterion);
			searchLines.remove(searchLine);

			for (Component comp : linesPanel.getComponents())
				if (comp instanceof SearchLine)
					linesPanel.remove(comp);

			validate();
			cleanReload();
			linesPanel.validate();
			validate();
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds the whole panel and one row per criterion except the template one, keeping the
	 * template selection; the rows just made become the new shared searchLines.
	 */
	private void cleanReload() {
		List<SearchLine> newSearchLines = new ArrayList<SearchLine>();
		int selectedTemplateIndex = templatesComboBox.getSelectedIndex();

		removeAll();
		initGUI();
		templatesComboBox.setSelectedIndex(selectedTemplateIndex);

		// With no criteria the method returns before searchLines is replaced.
		if (SearchPanel.criteria.isEmpty())
			return;

		int i = 0;
		GridBagConstraints c;
		for (Criterion crit : SearchPanel.criteria) {
			if (crit.getType() == 102)
				continue;

			SearchLine line;

			line = new SearchLine(this, crit);

			c = new GridBagConstraints(0, i, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
					new Insets(0, 5, 0, 5), 0, 0);

			linesPanel.add(line, c);
			i++;
			newSearchLines.add(line);
		}

		SearchPanel.searchLines.clear();
		SearchPanel.searchLines.addAll(newSearchLines);
	}

	/**
	 * Linear search that returns the label of the first item whose value equals the given one, or
	 * null if none does; value must not be null.
	 */
	public String getLabelFromArray(Item[] items, String value) {
		String label = null;
		for (int i = 0; i < items.length; i++) {
			if (value.equals(items[i].getValue())) {
				label = items[i].getLabel();
				break;
			}
		}
		return label;
	}

	/**
	 * For every row, refills the field combo box with the fields of the selected template and
	 * keeps the old index; with updateOperatorsAndValues it also refills the operators for the
	 * criterion type and copies the chosen operator into the criterion.
	 */
	public void updateFieldsList(boolean updateOperatorsAndValues) {
		try {
			Item fieldsItem[];
			fieldsItem = Util.getAvailableFields(getSelectedTemplate());

			for (Component comp : linesPanel.getComponents()) {
				if (comp instanceof SearchLine) {
					SearchLine line = (SearchLine) comp;
					Criterion criterion = line.getCriterion();

					JComboBox<Item> lineFieldComboBox = line.getFieldComboBox();

					int fieldComboBoxIndex = lineFieldComboBox.getSelectedIndex();
					lineFieldComboBox.removeAllItems();
					ItemListener[] knownItemListeners = lineFieldComboBox.getItemListeners();
					// The row's first item listener is detached while the items are replaced and
					// the index restored, so those changes do not run the row's own selection
					// handling; it is put back afterwards.
					ItemListener fieldItemListener = knownItemListeners[0];
					lineFieldComboBox.removeItemListener(fieldItemListener);

					for (int j = 0; j < fieldsItem.length; j++) {
						lineFieldComboBox.addItem(fieldsItem[j]);
					}
					lineFieldComboBox.setSelectedIndex(fieldComboBoxIndex);
					lineFieldComboBox.addItemListener(fieldItemListener);
					lineFieldComboBox.validate();

					if (updateOperatorsAndValues) {
						Item operatorsItem[] = Util.getOperators(criterion.getType());
						JComboBox<Item> operatorComboBox = line.getOperatorComboBox();

						int index = operatorComboBox.getSelectedIndex();
						operatorComboBox.removeAllItems();
						knownItemListeners = operatorComboBox.getItemListeners();
						ItemListener operatorItemListener = knownItemListeners[0];
						operatorComboBox.removeItemListener(operatorItemListener);

						for (int j = 0; j < operatorsItem.length; j++)
							operatorComboBox.addItem(operatorsItem[j]);

						operatorComboBox.setSelectedIndex(index);
						// The criterion takes its operator from the restored selection, so it
						// matches what the row shows.
						criterion.setOperator(((Item) operatorComboBox.getSelectedItem()).getValue().toString());
						operatorComboBox.addItemListener(operatorItemListener);
						operatorComboBox.validate();
						// Lets the row refresh its value input for the operator just set.
						line.updateSearchOption();
					}
					line.validate();
				}
			}
			linesPanel.validate();
			linesScrollPanel.validate();
			validate();
		} catch (Exception e) {
		}
	}

	/**
	 * Refills each row's operator combo box for its criterion type, keeping the selected index and
	 * syncing the criterion's operator; after each component it also refreshes field lists without
	 * touching operators.
	 */
	public void updateOperatorsList() {
		for (Component comp : linesPanel.getComponents()) {
			if (comp instanceof SearchLine) {
				SearchLine line = (SearchLine) comp;
				Criterion criterion = line.getCriterion();
				Item operatorsItem[] = Util.getOperators(criterion.getType());
				JComboBox<Item> operatorComboBox = line.getOperatorComboBox();

				int operatorComboBoxIndex = operatorComboBox.getSelectedIndex();
				operatorComboBox.removeAllItems();
				ItemListener[] knownItemListeners = operatorComboBox.getItemListeners();
				ItemListener operatorItemListener = knownItemListeners[0];
				operatorComboBox.removeItemListener(operatorItemListener);

				for (int j = 0; j < operatorsItem.length; j++) {
					operatorComboBox.addItem(operatorsItem[j]);
				}
				operatorComboBox.setSelectedIndex(operatorComboBoxIndex);
				criterion.setOperator(((Item) operatorComboBox.getSelectedItem()).getValue().toString());
				operatorComboBox.addItemListener(operatorItemListener);
				operatorComboBox.validate();
				line.validate();
			}
			updateFieldsList(false);
		}
		linesPanel.validate();
		linesScrollPanel.validate();
		validate();
	}

	/**
	 * @return the searchLines
	 */
	public static List<SearchLine> getSearchLines() {
		return searchLines;
	}

	/**
	 * @return the linesPanel
	 */
	public JPanel getLinesPanel() {
		return linesPanel;
	}

	/**
	 * The template name is the selected item's toString text, or null when nothing is selected.
	 */
	public String getSelectedTemplate() {
		if (templatesComboBox.getSelectedItem() != null)
			return templatesComboBox.getSelectedItem().toString();
		else
			return null;
	}

	/**
	 * Removes every row bound to an extended attribute; each removeLine call rebuilds the panel
	 * from the shared criteria.
	 */
	private void onTemplateSelection() {
		for (Component comp : linesPanel.getComponents()) {
			if (comp instanceof SearchLine) {
				SearchLine line = (SearchLine) comp;
				Criterion criterion = line.getCriterion();

				if (criterion.isExtendedAttribute()) {
					removeLine(line);
				}
			}
		}
	}
}
