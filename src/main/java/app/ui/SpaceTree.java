package app.ui;

import java.util.Vector;

/**
 * A binary tree that halves a rectangle vertically; left holds the top half and right the bottom
 * half.
 */
public final class SpaceTree {

    private Rect bounds;
    private SpaceTree left, right;
    private boolean leaf = false;
    private int depth = 0;
    Vector items;

    public SpaceTree(int level) {
        depth = level;
    }

    final void split(Rect rect, Vector items) {
        Rect r1, r2;
        int split;
        Vector v1, v2;
        SpaceTree node = this;

        node.bounds = rect;
        // Splits only while there are at least 64 items, the rect is at least 64 tall and depth is
        // at most 8.
        while (items.size() >= 0x40 && rect.height() >= 0x40 && node.depth <= 8) {
            node.left = new SpaceTree(node.depth + 1);
            node.right = new SpaceTree(node.depth + 1);
            v1 = new Vector();
            v2 = new Vector();
            split = rect.top + rect.height() / 2;
            r1 = new Rect(rect);
            r2 = new Rect(rect);
            r1.bottom = split;
            r2.top = split;

            for (int i = 0; i < items.size(); i++) {
                Widget2 item = (Widget2) items.elementAt(i);
                // A widget that crosses or touches the split line goes into both halves.
                if (item.top <= split) {
                    v1.addElement(item);
                }
                if (item.bottom >= split) {
                    v2.addElement(item);
                }
            }
            // The left half recurses; the right half continues in this loop instead.
            node.left.split(r1, v1);
            // loop corresponding to node.right.split(r2, v2);
            rect = r2;
            items = v2;
            node = node.right;
            node.bounds = rect;
        }

        node.leaf = true;
        node.items = items;
        node.items.trimToSize();
    }

    /**
     * Adds the intersecting leaf nodes, not widgets, and walks the right chain iteratively.
     */
    final void collect(Rect rect, Vector temp) {
        for (SpaceTree node = this; rect.intersectArea(node.bounds) != 0; node = node.right) {
            if (node.leaf) {
                temp.addElement(node);
                return;
            }
            if (node.left != null) {
                node.left.collect(rect, temp);
            }
            if (node.right == null) {
                return;
            }
        }
    }
}
