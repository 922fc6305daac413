/*
 * Turns a TreeNode whose value is a FolderNodeValue into a row view for TreeView. It inflates the
 * row layout, fills in the icon and name, and adds left padding that grows with the node's depth.
 */
package com.dallavan.videoeditorv2.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dallavan.videoeditorv2.treeview.model.TreeNode;
import com.dallavan.videoeditorv2.treeview.view.TreeView;
import com.editor.video.vishimi.std.R;

/**
 * Builds a folder row for TreeView: the icon text beside the folder name, indented by depth.
 */
public class FolderNodeHolder implements TreeView.NodeViewHolder {
    private static final int INDENT_DP = 20;

    @Override
    public View createNodeView(Context context, TreeNode node, Object value) {
        // The node's value must be a FolderNodeValue, or this cast throws.
        FolderNodeValue item = (FolderNodeValue) value;
        View view = LayoutInflater.from(context).inflate(R.layout.item_folder_node, null, false);
        ((TextView) view.findViewById(R.id.tv_node_icon)).setText(item.icon);
        ((TextView) view.findViewById(R.id.tv_node_name)).setText(item.name);
        // A level 1 node, a child of the root, gets no indent; at level 3 on a density 2 screen
        // the indent is 20 × 2 × 2 = 80 px.
        int indent = (int) (INDENT_DP * context.getResources().getDisplayMetrics().density * (node.getLevel() - 1));
        view.setPadding(view.getPaddingLeft() + indent, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        return view;
    }

    public static class FolderNodeValue {
        /**
         * Passed to TextView.setText(int), so it is a string resource id.
         */
        public int icon;
        public String name;
        public String path;

        public FolderNodeValue(int icon, String name, String path) {
            this.icon = icon;
            this.name = name;
            this.path = path;
        }
    }
}
