/*
 * Wraps a JTree over a DefaultTreeModel whose root is the public rootNode. Nodes are added through
 * the model so the view updates at once, locateNode searches two levels down by the nodes' text,
 * and clear empties everything below the root. The tree and its root are public fields, and
 * changes made to nodes directly, rather than through the model, show only after a reload.
 */
package belsatec.implant;

import java.awt.GridLayout;
import java.util.Enumeration;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree of manufacturers (children of a hidden root) and their product lines, built node by
 * node.
 */
public class DynamicTree extends JPanel
{
    public final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Root");
    private final DefaultTreeModel m_Model = new DefaultTreeModel(rootNode);
    public final JTree tree = new JTree(m_Model);

    public DynamicTree()
    {
        // GridLayout(1, 0) lets the single tree fill the panel.
        super(new GridLayout(1, 0));
        tree.setShowsRootHandles(true);
        add(tree);
    }

    public void clear()
    {
        // Children are removed from the node directly, so reload is needed to refresh the view.
        rootNode.removeAllChildren();
        m_Model.reload();
    }

    /** Adds a child of the root. */
    public DefaultMutableTreeNode addObject(Object child)
    {
        return addObject(rootNode, child);
    }

    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child)
    {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(child);
        // Inserting through the model fires the insert event, and the node is added as the last
        // child. Scrolling to it also expands its parents.
        m_Model.insertNodeInto(node, parent, parent.getChildCount());
        tree.scrollPathToVisible(new TreePath(node.getPath()));
        return node;
    }

    /** The product line node under the manufacturer node, or null. */
    public DefaultMutableTreeNode locateNode(String manufacturer, String productLine)
    {
        for (Enumeration<?> m = rootNode.children(); m.hasMoreElements();) {
            DefaultMutableTreeNode manu = (DefaultMutableTreeNode) m.nextElement();
            // Matching uses toString of the nodes' objects. Every manufacturer node with that text
            // is searched in order, and the first matching line wins; a null manufacturer or line
            // never matches.
            if (manu.toString().equals(manufacturer)) {
                for (Enumeration<?> p = manu.children(); p.hasMoreElements();) {
                    DefaultMutableTreeNode prod = (DefaultMutableTreeNode) p.nextElement();
                    if (prod.toString().equals(productLine)) {
                        return prod;
                    }
                }
            }
        }
        return null;
    }

    /** Selects and shows the node; null clears the selection. */
    public void setNodeSelected(DefaultMutableTreeNode node)
    {
        if (node == null) {
            tree.clearSelection();
            return;
        }
        TreePath path = new TreePath(node.getPath());
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
    }

    public void collapseAll()
    {
        // Rows are collapsed from the last one up, because collapsing a row removes its children's
        // rows and would shift the indexes of the rows below it.
        for (int row = tree.getRowCount() - 1; row >= 0; row--) {
            tree.collapseRow(row);
        }
    }
}
