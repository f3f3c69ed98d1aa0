package com.belrorel.hotfolder.gui;

import com.belrorel.util.config.ContextProperties;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection tab: the URL of the server and the API key of a user, the settings url and apikey of
 * conf/context.properties, saved there by the Save button.
 */
public class ConnectForm extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(ConnectForm.class);

	private JTextField url = new JTextField();

	private JTextField apikey = new JTextField();

	private JLabel status = new JLabel();

	public ConnectForm() {
		super(new BorderLayout());
		setBorder(new EmptyBorder(5, 5, 5, 5));

		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.add(new JLabel(I18N.message("url")));
		fields.add(url);
		fields.add(new JLabel(I18N.message("apikey")));
		fields.add(apikey);
		add(fields, BorderLayout.NORTH);

		JButton save = new JButton(I18N.message("save"));
		save.addActionListener(e -> onSave());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(save);
		buttons.add(status);
		add(buttons, BorderLayout.SOUTH);

		try {
			ContextProperties config = new ContextProperties();
			url.setText(config.getProperty("url", ""));
			apikey.setText(config.getProperty("apikey", ""));
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}
	}

	private void onSave() {
		try {
			// Read again, so the settings saved by the other tab are kept
			ContextProperties config = new ContextProperties();
			config.setProperty("url", url.getText().trim());
			config.setProperty("apikey", apikey.getText().trim());
			config.write();
			status.setText(I18N.message("saved"));
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			status.setText(I18N.message("error"));
		}
	}
}
