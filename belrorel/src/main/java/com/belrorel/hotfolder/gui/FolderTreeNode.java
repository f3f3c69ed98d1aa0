package com.belrorel.hotfolder.gui;

import com.belrorel.core.folder.Folder;
import com.belrorel.util.config.ContextProperties;
import com.belrorel.webservice.model.WSFolder;
import com.belrorel.webservice.soap.client.SoapFolderClient;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.MutableTreeNode;

/**
 * A node for the folder tree
 */
public class FolderTreeNode extends LazyLoadingTreeNode {

	private static final long serialVersionUID = 1L;

	private SoapFolderClient client;

	private String sid;

	/**
	 * 
	 * @param folder folder to be represented by this node
	 * @param sid session id
	 * @param tree the tree to which this node belongs
	 */
	public FolderTreeNode(WSFolder folder, String sid, JTree tree) {
		super(folder, tree, true);
		this.sid = sid;
		try {
			ContextProperties config = new ContextProperties();
			// If building the client fails, client stays null. The later listChildren calls then
			// throw, the exception is caught, and the node shows no children.
			client = new SoapFolderClient(config.getProperty("url") + "/services/Folder");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public MutableTreeNode[] loadChildren(final JTree tree) {
		final WSFolder parent = (WSFolder) getUserObject();

		List<WSFolder> children = null;
		try {
			// Each expansion makes a remote call.
			children = client.listChildren(sid, parent.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (children == null)
			children = new ArrayList<WSFolder>();

		final MutableTreeNode[] nodes = new MutableTreeNode[children.size()];
		for (int i = 0; i < children.size(); i++) {
			// Every child node builds its own client from the configuration.
			nodes[i] = new FolderTreeNode(children.get(i), sid, tree);
		}

		// When there are no children, this returns null rather than an empty array.
		return (nodes.length > 0) ? nodes : null;
	}

	@Override
	public String toString() {
		WSFolder folder = (WSFolder) getUserObject();
		String name = folder.getName();
		// Workspaces are shown in square brackets
		if (folder.getType() == Folder.TYPE_WORKSPACE)
			name = "[%s]".formatted(name);
		return name;
	}

	@Override
	public boolean getAllowsChildren() {
		final WSFolder parent = (WSFolder) getUserObject();

		List<WSFolder> children = null;
		try {
			children = client.listChildren(sid, parent.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This makes a remote call on every invocation. It answers false both on failure and when
		// the folder is empty.
		return (children != null) && (children.size() > 0);
	}

	/**
	 * Gets the folder represented by this tree node
	 * 
	 * @return the folder object
	 */
	public WSFolder getFolder() {
		return (WSFolder) getUserObject();
	}
}
