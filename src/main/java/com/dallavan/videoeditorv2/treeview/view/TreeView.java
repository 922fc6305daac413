/*
 * Builds a scrolling column of nested LinearLayouts from a TreeNode tree, with one row for each
 * child of the root and none for the root itself. Each node becomes a wrapper that holds its row,
 * made by a fresh view-holder instance, above a box for its children. The box is filled only while
 * the node is expanded. Tapping the row flips the flag, rebuilds or empties the box, and then
 * reports the tap. The holder class must be set before getView, since every row needs one.
 */
package com.dallavan.videoeditorv2.treeview.view;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dallavan.videoeditorv2.treeview.model.TreeNode;

/**
 * Shows the nodes under an invisible root as a vertical, scrollable list. Each row is built by the
 * view-holder class; tapping a row shows or hides its children and tells the click listener.
 */
public class TreeView {
    /**
     * The view-holder class must have a public no-argument constructor.
     */
    public interface NodeViewHolder {
        View createNodeView(Context context, TreeNode node, Object value);
    }

    private Activity context;
    private TreeNode root;
    private boolean animationEnabled;
    private int containerStyle;
    private Class<?> viewHolderClass;
    private TreeNode.OnNodeClickListener nodeClickListener;

    public TreeView(Activity ctx, TreeNode root) {
        this.context = ctx;
        this.root = root;
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    public void setContainerStyle(int style) {
        this.containerStyle = style;
    }

    public void setViewHolderClass(Class viewHolderClass) {
        this.viewHolderClass = viewHolderClass;
    }

    public void setNodeClickListener(TreeNode.OnNodeClickListener listener) {
        this.nodeClickListener = listener;
    }

    public View getView() {
        ScrollView scrollView = new ScrollView(context);
        // containerStyle is passed as the defStyleRes argument; left at 0, no style resource is
        // applied.
        LinearLayout container = new LinearLayout(context, null, 0, containerStyle);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addChildViews(root, container);
        return scrollView;
    }

    private void addChildViews(TreeNode parent, LinearLayout box) {
        if (animationEnabled) {
            // The flag is read each time a box is filled, so it also governs boxes filled by later
            // taps.
            box.setLayoutTransition(new LayoutTransition());
        }
        for (TreeNode child : parent.getChildren()) {
            box.addView(createNodeView(child), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private View createNodeView(TreeNode node) {
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        // Each row gets its own holder instance, and the view it returns is the tap target.
        View row = createHolder().createNodeView(context, node, node.getValue());
        LinearLayout childBox = new LinearLayout(context);
        childBox.setOrientation(LinearLayout.VERTICAL);
        wrapper.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wrapper.addView(childBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Rebuilding through createNodeView restores nested state: each node keeps its flag after
        // its views are removed, so a child left expanded gets its own children built again.
        if (node.isExpanded()) {
            addChildViews(node, childBox);
        }
        row.setOnClickListener(v -> {
            // The flag is flipped before the check, so the listener below sees the new state; a
            // node that was collapsed reports isExpanded true.
            node.setExpanded(!node.isExpanded());
            if (node.isExpanded()) {
                addChildViews(node, childBox);
            } else {
                // Collapsing drops the child views outright, and the next expand builds new views
                // with new holders.
                childBox.removeAllViews();
            }
            if (nodeClickListener != null) {
                nodeClickListener.onNodeClick(node, node.getValue());
            }
        });
        return wrapper;
    }

    private NodeViewHolder createHolder() {
        try {
            // The class needs a public no-argument constructor and must implement NodeViewHolder.
            // A null class or a failed creation becomes an IllegalStateException that carries the
            // cause.
            return (NodeViewHolder) viewHolderClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create view holder " + viewHolderClass, e);
        }
    }
}
