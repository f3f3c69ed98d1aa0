package com.belrorel.hotfolder.gui;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;

/**
 * A tree node that loads its children the first time it is expanded. It listens to the
 * expansions of its tree and, when it is the node about to expand, replaces its children with
 * those given by {@link #loadChildren(JTree)}. Until then it is a leaf only if it allows no
 * children.
 */
public abstract class LazyLoadingTreeNode extends DefaultMutableTreeNode implements TreeWillExpandListener {

	private static final long serialVersionUID = 1L;

	private JTree tree;

	private boolean loaded = false;

	/**
	 * @param userObject the object represented by this node
	 * @param tree the tree to which this node belongs; its model must be a DefaultTreeModel
	 * @param allowsChildren if the node may have children
	 */
	public LazyLoadingTreeNode(Object userObject, JTree tree, boolean allowsChildren) {
		super(userObject, allowsChildren);
		this.tree = tree;
		tree.addTreeWillExpandListener(this);
	}

	/**
	 * Loads the children of this node
	 * 
	 * @param tree the tree to which this node belongs
	 * 
	 * @return the children, or null if there are none
	 */
	public abstract MutableTreeNode[] loadChildren(JTree tree);

	@Override
	public boolean isLeaf() {
		return !getAllowsChildren();
	}

	@Override
	public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
		if (loaded || event.getPath().getLastPathComponent() != this)
			return;
		loaded = true;

		// Nodes added before the first expansion are among the loaded ones
		removeAllChildren();
		MutableTreeNode[] children = loadChildren(tree);
		if (children != null)
			for (MutableTreeNode child : children)
				add(child);
		((DefaultTreeModel) tree.getModel()).nodeStructureChanged(this);
	}

	@Override
	public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
		// Children stay loaded
	}
}
