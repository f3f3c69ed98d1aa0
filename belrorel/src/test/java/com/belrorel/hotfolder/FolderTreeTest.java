/*
 * Checks FolderTreeNode's lazy loading against the test server. Each node is placed as the only
 * child of a new tree model in the JTree, expanding its path triggers the load, and the assertions
 * look at the child names, counts and isLeaf. The session id comes once from connectFile, and an
 * unknown id checks that a failed load gives no children.
 */
package com.belrorel.hotfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.belrorel.core.folder.Folder;
import com.belrorel.hotfolder.gui.FolderTreeNode;
import com.belrorel.webservice.model.WSFolder;

/**
 * The folder picker's tree: each node loads its children from the server's Folder service when
 * it is first expanded
 */
class FolderTreeTest {

	private static String sid;

	/**
	 * JUnit builds a new test instance for each test method, so every test starts with its own
	 * JTree.
	 */
	private JTree tree = new JTree();

	@BeforeAll
	static void connect() throws Exception {
		sid = HotFolderTestSupport.connectFile();
	}

	/**
	 * Only the id, name and type of the folder are set, which is all the node gets from the server
	 * side here.
	 */
	private FolderTreeNode node(long id, String name, int type) {
		WSFolder folder = new WSFolder();
		folder.setId(id);
		folder.setName(name);
		folder.setType(type);
		return new FolderTreeNode(folder, sid, tree);
	}

	/**
	 * A node of the folder under the tree's root
	 */
	private FolderTreeNode inTree(long id, String name) {
		// Replacing the model each time makes the node the single child of a new unnamed root.
		DefaultMutableTreeNode top = new DefaultMutableTreeNode();
		FolderTreeNode node = node(id, name, Folder.TYPE_DEFAULT);
		top.add(node);
		tree.setModel(new DefaultTreeModel(top));
		return node;
	}

	private TreePath path(TreeNode node) {
		return new TreePath(((DefaultTreeModel) tree.getModel()).getPathToRoot(node));
	}

	private static List<String> children(FolderTreeNode node) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < node.getChildCount(); i++)
			names.add(node.getChildAt(i).toString());
		return names;
	}

	@Test
	void loadsTheChildrenOnFirstExpansion() throws Exception {
		FolderTreeNode root = inTree(5, "/");
		assertEquals(0, root.getChildCount());
		tree.expandPath(path(root));
		// Workspaces in brackets
		assertTrue(children(root).contains("[Default]"));

		Folder target = HotFolderTestSupport.newTarget("tree");
		HotFolderTestSupport.sub(target, "a/deep");
		HotFolderTestSupport.sub(target, "b/x");
		FolderTreeNode parent = inTree(target.getId(), target.getName());
		// The folder has subfolders but nothing is loaded yet, and it must still not be a leaf so
		// the tree lets it expand.
		assertFalse(parent.isLeaf());
		tree.expandPath(path(parent));
		assertEquals(List.of("a", "b"), children(parent));

		// Only the expanded node loads
		FolderTreeNode a = (FolderTreeNode) parent.getChildAt(0);
		FolderTreeNode b = (FolderTreeNode) parent.getChildAt(1);
		assertEquals(0, a.getChildCount());
		assertFalse(a.isLeaf());
		tree.expandPath(path(a));
		assertEquals(List.of("deep"), children(a));
		assertEquals(0, b.getChildCount());

		// Loaded once
		HotFolderTestSupport.sub(target, "c");
		// After c is added on the server, collapsing and expanding again must not reload the
		// children.
		tree.collapsePath(path(parent));
		tree.expandPath(path(parent));
		assertEquals(List.of("a", "b"), children(parent));
	}

	@Test
	void nodesAddedBeforeTheLoadingAreNotRepeated() throws Exception {
		Folder target = HotFolderTestSupport.newTarget("tree");
		FolderTreeNode parent = inTree(target.getId(), target.getName());
		// Without subfolders, the node is expected to be a leaf before any expansion.
		assertTrue(parent.isLeaf());

		// As the picker adds a folder it has created
		Folder created = HotFolderTestSupport.sub(target, "new");
		parent.add(node(created.getId(), created.getName(), Folder.TYPE_DEFAULT));
		assertFalse(parent.isLeaf());
		tree.expandPath(path(parent));
		// The loading also finds "new" on the server, yet the node added by hand must not appear
		// twice.
		assertEquals(List.of("new"), children(parent));
	}

	@Test
	void aFailedLoadingGivesNoChildren() throws Exception {
		Folder target = HotFolderTestSupport.newTarget("tree");
		HotFolderTestSupport.sub(target, "a");
		// Same folder, but with a session id the server does not know.
		FolderTreeNode parent = new FolderTreeNode(inTree(target.getId(), target.getName()).getFolder(), "no-session",
				tree);
		assertTrue(parent.isLeaf());
		// The failed loading is expected to return null rather than throw.
		assertEquals(null, parent.loadChildren(tree));
	}
}
