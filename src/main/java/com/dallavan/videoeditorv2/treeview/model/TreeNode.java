package com.dallavan.videoeditorv2.treeview.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a tree: a value, its parent, its children and whether its children are shown.
 */
public class TreeNode {
    private Object value;
    private TreeNode parent;
    private List<TreeNode> children = new ArrayList<>();
    private boolean expanded;

    public TreeNode(Object value) {
        this.value = value;
    }

    /**
     * The invisible top node. Only its children are shown.
     */
    public static TreeNode createRoot() {
        // The root's null value is never shown. FolderNodeHolder subtracts 1 from the level so the
        // root's children sit unindented.
        TreeNode root = new TreeNode(null);
        // The root starts expanded so its children are visible from the start.
        root.expanded = true;
        return root;
    }

    /**
     * Returns the parent, not the child, so calls can chain on one node.
     */
    public TreeNode addChild(TreeNode child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    public TreeNode addChildren(TreeNode... nodes) {
        for (TreeNode node : nodes) {
            addChild(node);
        }
        return this;
    }

    public Object getValue() {
        return value;
    }

    public TreeNode getParent() {
        return parent;
    }

    /**
     * This is the live list, so changes to it change the tree.
     */
    public List<TreeNode> getChildren() {
        return children;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * 0 for the root, 1 for its children, and so on.
     */
    public int getLevel() {
        int level = 0;
        // Counts the steps up to the top. Example: a child of a root child is level 2.
        for (TreeNode node = parent; node != null; node = node.parent) {
            level++;
        }
        return level;
    }

    public interface OnNodeClickListener {
        void onNodeClick(TreeNode node, Object value);
    }
}
