/*
 * Lets the user browse the repository's folder tree over SOAP, pick a target folder, and rename,
 * create or delete folders. The constructor reads the url and apikey settings, logs in and keeps
 * the session id that every folder call and every FolderTreeNode uses, then builds the tree from a
 * root with id 5 and expands its first level. Selecting a folder hands its slash-joined path and
 * id to the ConfigForm and posts a window-closing event. Because dispose calls logout, the session
 * ends when the window goes away.
 */
package com.belrorel.hotfolder.gui;

import com.belrorel.core.folder.Folder;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.webservice.model.WSFolder;
import com.belrorel.webservice.soap.client.SoapAuthClient;
import com.belrorel.webservice.soap.client.SoapFolderClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog used to chose a folder from the repository
 */
public class FolderChooser extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(FolderChooser.class);

	private SoapFolderClient folderClient;

	/**
	 * Session id from the API key login; null when the login failed or after logout.
	 */
	private String sid;

	private SoapAuthClient auth;

	private JTree tree;

	private ConfigForm configForm = null;

	public FolderChooser(ConfigForm configForm) {

		this.configForm = configForm;

		ImageIcon icon = new ImageIcon(Main.class.getResource("/images/app32.png"));
		setIconImage(icon.getImage());

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		try {
			ContextProperties config = new ContextProperties();
			folderClient = new SoapFolderClient(config.getProperty("url") + "/services/Folder");
			auth = new SoapAuthClient(config.getProperty("url") + "/services/Auth");
			sid = auth.loginApiKey(config.getProperty("apikey"));
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}

		// Without a session an error is shown and a closing event is posted. The early return
		// leaves tree null, so initGUI and the expansion below never run in that case.
		if (sid == null) {
			JOptionPane.showMessageDialog(null, I18N.message("connectionfailed"), I18N.message("error"),
					JOptionPane.ERROR_MESSAGE);
			// Closing through the event queue lets DISPOSE_ON_CLOSE run dispose, which also calls
			// logout.
			WindowEvent wev = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(wev);
			return;
		}

		initGUI();
		setLocationRelativeTo(null);

		// Expand the first level
		tree.setSelectionRow(0);
		// Row 0 is the root, so this is the root path. The root's treeWillExpand is called
		// directly with an event built for that path, to expand the first level.
		TreePath path = tree.getSelectionPath();
		FolderTreeNode root = (FolderTreeNode) tree.getModel().getRoot();
		TreeExpansionEvent event = new TreeExpansionEvent(root, path);
		try {
			root.treeWillExpand(event);
		} catch (ExpandVetoException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the session opened upon construction
	 */
	public void logout() {
		// The null check keeps the logout call from running when no login succeeded. Clearing sid
		// makes a second call, such as dispose after an explicit logout, do nothing.
		if (sid != null)
			auth.logout(sid);
		sid = null;
	}

	@Override
	public void dispose() {
		logout();
		super.dispose();
	}

	private void initGUI() {
		try {
			setSize(400, 400);

			tree = new JTree();
			tree.setPreferredSize(null);

			// Create the model starting from the root folder
			WSFolder root = new WSFolder();
			// This root is built locally rather than fetched. Id 5 marks it throughout this class:
			// it gets the cube icon, and select, rename, create and delete all refuse it. Its
			// padded name trims to "/" when onSelect builds a path.
			root.setName("/           ");
			root.setId(5);
			tree.setModel(new DefaultTreeModel(new FolderTreeNode(root, sid, tree)));

			JScrollPane scroll = new JScrollPane();
			scroll.setViewportView(tree);
			scroll.setBorder(new EmptyBorder(5, 5, 5, 5));
			getContentPane().add(scroll, BorderLayout.CENTER);

			JButton select = new JButton(I18N.message("select"));
			select.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					onSelect();
				}
			});

			tree.setCellRenderer(new DefaultTreeCellRenderer() {

				private static final long serialVersionUID = 1L;

				@Override
				public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
						boolean expanded, boolean leaf, int row, boolean hasFocus) {
					// Nodes that are not FolderTreeNode keep the default look. Folder nodes get a
					// fresh JLabel with the folder name, coloured blue when selected.
					if (!(value instanceof FolderTreeNode))
						return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

					WSFolder folder = ((FolderTreeNode) value).getFolder();
					String name = folder.getName();

					JLabel label = new JLabel(name);
					if (selected)
						label.setForeground(Color.BLUE);
					// The root and the workspaces get the cube icon; all others get the folder
					// icon.
					if (folder.getId() != 5 && folder.getType() != Folder.TYPE_WORKSPACE)
						label.setIcon(new ImageIcon(getClass().getResource("/images/folder_closed.png")));
					else
						label.setIcon(new ImageIcon(getClass().getResource("/images/cube_blue16.png")));
					return label;
				}
			});

			JButton rename = new JButton(I18N.message("rename"));
			rename.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					onRename();
				}

			});

			JButton create = new JButton(I18N.message("create"));
			create.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					onCreate();
				}
			});

			JButton delete = new JButton(I18N.message("delete"));
			delete.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					onDelete();
				}
			});

			JPanel buttons = new JPanel();
			buttons.add(select);
			buttons.add(rename);
			buttons.add(create);
			buttons.add(delete);
			getContentPane().add(buttons, BorderLayout.SOUTH);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the selected node into a path string and passes it, with the folder id, to the
	 * ConfigForm before closing the window.
	 */
	private void onSelect() {
		if (tree.isSelectionEmpty())
			return;
		TreePath path = tree.getSelectionPath();

		DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
		WSFolder folder = (WSFolder) selectedNode.getUserObject();
		// The root cannot be chosen as a target.
		if (folder.getId() == 5)
			return;

		Object pathNodes[] = path.getPath();
		String pathString = "";
		// A slash is added only between names, and not after the root's "/". For example, root,
		// "Docs" and "Sub" give "/", then "/Docs", then "/Docs/Sub".
		for (int i = 0; i < pathNodes.length; i++) {
			if (i > 0 && !pathString.endsWith("/"))
				pathString += "/";
			pathString += ((FolderTreeNode) pathNodes[i]).getFolder().getName().trim();
		}

		try {
			// If this fails, the error is only logged and the window stays open.
			configForm.setTargetFolder(pathString, folder.getId());

			WindowEvent wev = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(wev);
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}
	}

	private void onRename() {
		if (tree.isSelectionEmpty())
			return;
		TreePath path = tree.getSelectionPath();

		DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
		WSFolder folder = (WSFolder) selectedNode.getUserObject();
		// Only plain folders other than the root can be renamed.
		if (folder.getId() == 5 || folder.getType() != Folder.TYPE_DEFAULT)
			return;

		// The input dialog starts with the current name filled in.
		String name = JOptionPane.showInputDialog(null, I18N.message("name"), folder.getName());
		// The dialog was cancelled
		if (name == null)
			return;
		// Slashes are stripped so a name cannot add levels to the path built in onSelect; for
		// example " a/b " becomes "ab". A name that ends up empty skips the server call without
		// any message.
		name = name.trim().replaceAll("/", "");
		if (StringUtils.isNotEmpty(name)) {
			try {
				// The local name changes only after the server rename returns. On an exception the
				// node keeps its old name and an error dialog appears.
				folderClient.rename(sid, folder.getId(), name);
				folder.setName(name);
				selectedNode.setUserObject(folder);
				tree.repaint();
			} catch (Throwable e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, I18N.message("error"), I18N.message("error"),
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void onCreate() {
		if (tree.isSelectionEmpty())
			return;
		TreePath path = tree.getSelectionPath();

		DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
		WSFolder parent = (WSFolder) selectedNode.getUserObject();
		// Any folder except the root can take a new child, including a workspace.
		if (parent.getId() == 5)
			return;

		// The dialog starts empty; cancelling returns null, which ends the action below.
		String name = JOptionPane.showInputDialog(null, I18N.message("name"), "");
		// The dialog was cancelled
		if (name == null)
			return;
		name = name.trim().replaceAll("/", "");
		if (StringUtils.isEmpty(name))
			return;

		if (StringUtils.isNotEmpty(name)) {
			try {
				WSFolder folder = new WSFolder();
				folder.setName(name);
				folder.setParentId(parent.getId());
				// The folder returned by the server replaces the request object, so the new node
				// holds the server's copy of the folder.
				folder = folderClient.create(sid, folder);

				FolderTreeNode newNode = new FolderTreeNode(folder, sid, tree);
				DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
				// Inserting through the model notifies the tree. The new node goes last among the
				// selected node's children, with no re-sorting.
				model.insertNodeInto(newNode, selectedNode, selectedNode.getChildCount());
				tree.repaint();
			} catch (Throwable e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, I18N.message("error"), I18N.message("error"),
						JOptionPane.ERROR_MESSAGE);
			}
		}

	}

	private void onDelete() {
		if (tree.isSelectionEmpty())
			return;
		TreePath path = tree.getSelectionPath();

		DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
		WSFolder folder = (WSFolder) selectedNode.getUserObject();
		// Only plain folders other than the root can be deleted.
		if (folder.getId() == 5 || folder.getType() != Folder.TYPE_DEFAULT)
			return;

		int answer = JOptionPane.showConfirmDialog(this, I18N.message("confirmdelete"));
		// No, Cancel or closing the dialog leave the folder alone.
		if (answer == JOptionPane.YES_OPTION) {
			try {
				// The node leaves the tree only after the server delete returns. If the call
				// fails, the node stays and an error dialog is shown.
				folderClient.delete(sid, folder.getId());

				DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
				model.removeNodeFromParent(selectedNode);
				tree.repaint();
			} catch (Throwable e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, I18N.message("error"), I18N.message("error"),
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
