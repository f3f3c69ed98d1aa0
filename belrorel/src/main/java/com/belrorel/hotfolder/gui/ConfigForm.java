/*
 * Edits one numbered slot of hot-folder settings in the shared properties file. Picking a slot in
 * the spinner reloads every field from the file, so unsaved edits to the previous slot are lost.
 * Save checks the numeric fields, reads the file again, sets all keys of the slot and writes it.
 * The target is kept apart from its text field in targetId, set either by load or by
 * setTargetFolder, and that id is what gets saved.
 */
package com.belrorel.hotfolder.gui;

import com.belrorel.util.config.ContextProperties;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration tab: the settings folder.N.* of conf/context.properties that the crawler reads,
 * for the folder N chosen from 0 to 99, saved there by the Save button. The target folder is
 * chosen on the server with a {@link FolderChooser}.
 */
public class ConfigForm extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(ConfigForm.class);

	/**
	 * Starts at slot 0, which the constructor loads first; the value goes straight into every key
	 * name.
	 */
	private JSpinner slot = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));

	private JTextField path = new JTextField();

	/**
	 * Shows the target's id as saved, or its path once chosen
	 */
	private JTextField target = new JTextField();

	/**
	 * Holds the saved value for the target; the text field is only for display, so typing there is
	 * not possible and would not be saved.
	 */
	private long targetId;

	private JCheckBox enabled = new JCheckBox();

	private JTextField depth = new JTextField();

	private JTextField includes = new JTextField();

	private JTextField excludes = new JTextField();

	private JCheckBox delete = new JCheckBox();

	private JTextField locale = new JTextField();

	private JTextField tags = new JTextField();

	private JTextField batch = new JTextField();

	private JTextField template = new JTextField();

	private JLabel status = new JLabel();

	public ConfigForm() {
		super(new BorderLayout());
		setBorder(new EmptyBorder(5, 5, 5, 5));

		// Zero rows means any number of rows with two columns, so each addField call adds one
		// label and field row in call order.
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 2));
		addField(fields, "folder", slot);
		addField(fields, "path", path);
		target.setEditable(false);
		JButton choose = new JButton(I18N.message("choose"));
		// The chooser is built with this form; setTargetFolder is how a chosen folder reaches
		// these fields.
		choose.addActionListener(e -> new FolderChooser(this).setVisible(true));
		JPanel targetPanel = new JPanel(new BorderLayout());
		targetPanel.add(target, BorderLayout.CENTER);
		targetPanel.add(choose, BorderLayout.EAST);
		addField(fields, "target", targetPanel);
		addField(fields, "enabled", enabled);
		addField(fields, "depth", depth);
		addField(fields, "includes", includes);
		addField(fields, "excludes", excludes);
		addField(fields, "deleteimported", delete);
		addField(fields, "locale", locale);
		addField(fields, "tags", tags);
		addField(fields, "batch", batch);
		addField(fields, "template", template);
		// The rows keep their height, and scroll in a small window
		JPanel top = new JPanel(new BorderLayout());
		top.add(fields, BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(top);
		scroll.setBorder(null);
		add(scroll, BorderLayout.CENTER);

		JButton save = new JButton(I18N.message("save"));
		save.addActionListener(e -> onSave());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(save);
		buttons.add(status);
		add(buttons, BorderLayout.SOUTH);

		slot.addChangeListener(e -> load());
		load();
	}

	/**
	 * The key is used both as the label's message key and, by the caller's choice, to match the
	 * setting name.
	 */
	private static void addField(JPanel fields, String key, JComponent field) {
		fields.add(new JLabel(I18N.message(key)));
		fields.add(field);
	}

	private String key(String name) {
		// For example slot 3 and name "depth" give "folder.3.depth".
		return "folder.%d.%s".formatted(slot.getValue(), name);
	}

	/**
	 * Shows the settings of the chosen folder
	 */
	private void load() {
		status.setText("");
		try {
			ContextProperties config = new ContextProperties();
			path.setText(config.getProperty(key("path"), ""));
			targetId = config.getLong(key("target"));
			// An id of 0 is shown as an empty field rather than "0".
			target.setText(targetId != 0 ? Long.toString(targetId) : "");
			enabled.setSelected(config.getBoolean(key("enabled")));
			depth.setText(config.getProperty(key("depth"), ""));
			includes.setText(config.getProperty(key("includes"), ""));
			excludes.setText(config.getProperty(key("excludes"), ""));
			delete.setSelected(config.getBoolean(key("delete")));
			locale.setText(config.getProperty(key("locale"), ""));
			tags.setText(config.getProperty(key("tags"), ""));
			batch.setText(config.getProperty(key("batch"), ""));
			template.setText(config.getProperty(key("template"), ""));
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			status.setText(I18N.message("error"));
		}
	}

	private void onSave() {
		// The crawler reads these as numbers
		if (!StringUtils.isNumeric(depth.getText().trim()) || !StringUtils.isNumeric(batch.getText().trim())
				|| !StringUtils.isNumeric(template.getText().trim())) {
			status.setText(I18N.message("notanumber"));
			return;
		}

		try {
			// Read again, so the settings saved by the other tab are kept
			ContextProperties config = new ContextProperties();
			config.setProperty(key("path"), path.getText().trim());
			// The id is written even when no folder was chosen, which saves 0.
			config.setProperty(key("target"), Long.toString(targetId));
			config.setProperty(key("enabled"), Boolean.toString(enabled.isSelected()));
			config.setProperty(key("depth"), depth.getText().trim());
			config.setProperty(key("includes"), includes.getText().trim());
			config.setProperty(key("excludes"), excludes.getText().trim());
			config.setProperty(key("delete"), Boolean.toString(delete.isSelected()));
			config.setProperty(key("locale"), locale.getText().trim());
			config.setProperty(key("tags"), tags.getText().trim());
			config.setProperty(key("batch"), batch.getText().trim());
			config.setProperty(key("template"), template.getText().trim());
			config.write();
			status.setText(I18N.message("saved"));
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			status.setText(I18N.message("error"));
		}
	}

	/**
	 * Sets the target folder, as chosen in the {@link FolderChooser}
	 * 
	 * @param path the folder's path, shown
	 * @param id the folder's id, saved
	 */
	public void setTargetFolder(String path, long id) {
		// The field shows the path until the slot is loaded again, after which it shows the id.
		target.setText(path);
		targetId = id;
	}
}
