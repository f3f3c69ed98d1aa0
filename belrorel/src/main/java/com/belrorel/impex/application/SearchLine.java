package com.belrorel.impex.application;

import com.belrorel.core.metadata.Attribute;
import com.belrorel.enterprise.search.Criterion;
import com.belrorel.i18n.I18N;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * One line of the search panel, editing one criterion: how it joins the ones before (and, or), the
 * field, the operator, the value and a button that removes the line. The value is typed in a
 * text field, or chosen from a list for the language and the yes/no fields.
 */
public class SearchLine extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final String TYPE_MARK = " type:";

	private transient Criterion criterion;

	private JComboBox<Item> fieldComboBox;

	private JComboBox<Item> operatorComboBox;

	private JPanel valuePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

	public SearchLine(SearchPanel searchPanel, Criterion criterion) {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.criterion = criterion;

		JComboBox<Item> compositionComboBox = new JComboBox<Item>(Util.getAndOr());
		compositionComboBox.setSelectedItem(new Item(criterion.getComposition(), null));
		compositionComboBox.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED)
				criterion.setComposition(((Item) e.getItem()).getValue());
		});
		add(compositionComboBox);

		fieldComboBox = new JComboBox<Item>(Util.getAvailableFields(searchPanel.getSelectedTemplate()));
		// A new criterion takes the field shown first
		if (criterion.getField().isEmpty())
			setField((Item) fieldComboBox.getSelectedItem());
		else
			fieldComboBox.setSelectedItem(new Item(criterion.getField(), null));
		add(fieldComboBox);

		operatorComboBox = new JComboBox<Item>(Util.getOperators(criterion.getType()));
		if (criterion.getOperator() != null)
			operatorComboBox.setSelectedItem(new Item(criterion.getOperator(), null));
		criterion.setOperator(((Item) operatorComboBox.getSelectedItem()).getValue());
		add(operatorComboBox);

		add(valuePanel);
		updateSearchOption();

		JButton removeButton = new JButton(I18N.message("remove", Locale.getDefault()));
		removeButton.addActionListener(e -> searchPanel.removeLine(this));
		add(removeButton);

		// The panel takes the first listener of each combo box as the line's own, so these are
		// added last.
		operatorComboBox.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED)
				criterion.setOperator(((Item) e.getItem()).getValue());
		});
		fieldComboBox.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				setField((Item) e.getItem());
				// Another type has other operators: the first one is taken
				operatorComboBox.setSelectedIndex(0);
				searchPanel.updateOperatorsList();
				updateSearchOption();
			}
		});
	}

	/**
	 * Sets the field of the criterion and its type: an extended attribute's from its key, like
	 * "amount type:2", a document field's from the panel's bindings (text if not bound)
	 */
	private void setField(Item field) {
		String key = field.getValue();
		criterion.setField(key);
		if (key.contains(TYPE_MARK))
			criterion.setType(Integer.parseInt(key.substring(key.lastIndexOf(TYPE_MARK) + TYPE_MARK.length())));
		else
			criterion.setType(SearchPanel.typeBinding.getOrDefault(key, 0));
		criterion.setStringValue(null);
	}

	/**
	 * Shows the value input that fits the type of the criterion: a list of the archive's
	 * languages, a yes/no list for the signed and boolean fields, else a text field
	 */
	public void updateSearchOption() {
		valuePanel.removeAll();
		int type = criterion.getType();
		if (type == 100 || type == 104 || type == Attribute.TYPE_BOOLEAN) {
			JComboBox<Item> valueComboBox = new JComboBox<Item>(type == 100 ? Util.getLanguages() : Util.getYesNo());
			valueComboBox.setSelectedItem(new Item(criterion.getStringValue(), null));
			setValue((Item) valueComboBox.getSelectedItem());
			valueComboBox.addItemListener(e -> {
				if (e.getStateChange() == ItemEvent.SELECTED)
					setValue((Item) e.getItem());
			});
			valuePanel.add(valueComboBox);
		} else {
			JTextField valueField = new JTextField(criterion.getStringValue(), 6);
			valueField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					changedUpdate(e);
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					changedUpdate(e);
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					// An empty value leaves the criterion out of the search
					String text = valueField.getText();
					criterion.setStringValue(text.isEmpty() ? null : text);
				}
			});
			valuePanel.add(valueField);
		}
		valuePanel.revalidate();
		valuePanel.repaint();
	}

	/**
	 * A value chosen from a list; the yes/no values are numbers, kept as such too
	 */
	private void setValue(Item item) {
		criterion.setStringValue(item != null ? item.getValue() : null);
		if (item != null && criterion.getType() != 100)
			criterion.setLongValue(Long.valueOf(item.getValue()));
	}

	public Criterion getCriterion() {
		return criterion;
	}

	public JComboBox<Item> getFieldComboBox() {
		return fieldComboBox;
	}

	public JComboBox<Item> getOperatorComboBox() {
		return operatorComboBox;
	}
}
