/*
 * Builds a binary tree over a rectangle of widgets, halving it vertically, so that lookups touch
 * only nearby items. split sends widgets in the top half to the left child and those in the bottom
 * half to the right child. It handles the right side in a loop rather than by recursion. A node
 * keeps splitting only while it has at least 64 items, is at least 64 pixels tall and has depth 8
 * or less. collect then gathers the leaves whose bounds intersect a query rectangle.
 */
package app.ui;

import java.util.Vector;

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
        Rect topRect, bottomRect;
        int splitY;
        Vector topItems, bottomItems;
        SpaceTree node = this;

        node.bounds = rect;
        while (items.size() >= 0x40 && rect.height() >= 0x40 && node.depth <= 8) {
            node.left = new SpaceTree(node.depth + 1);
            node.right = new SpaceTree(node.depth + 1);
            topItems = new Vector();
            bottomItems = new Vector();
            splitY = rect.top + rect.height() / 2;
            topRect = new Rect(rect);
            bottomRect = new Rect(rect);
            topRect.bottom = splitY;
            bottomRect.top = splitY;

            for (int i = 0; i < items.size(); i++) {
                Widget2 item = (Widget2) items.elementAt(i);
                // Both tests include splitY, so an item that straddles or touches the line goes
                // into both halves. For example, with the split at 100, an item spanning 90 to 110
                // goes into both.
                if (item.top <= splitY) {
                    topItems.addElement(item);
                }
                if (item.bottom >= splitY) {
                    bottomItems.addElement(item);
                }
            }
            // The left child recurses; the right child becomes the next pass of the loop.
            node.left.split(topRect, topItems);
            // loop corresponding to node.right.split(bottomRect, bottomItems);
            rect = bottomRect;
            items = bottomItems;
            node = node.right;
            node.bounds = rect;
        }

        node.leaf = true;
        node.items = items;
        node.items.trimToSize();
    }

    final void collect(Rect rect, Vector leaves) {
        // Walks down the right chain while node bounds still intersect the query, recursing into
        // each left child. A leaf is added and ends the walk.
        for (SpaceTree node = this; rect.intersectArea(node.bounds) != 0; node = node.right) {
            if (node.leaf) {
                leaves.addElement(node);
                return;
            }
            if (node.left != null) {
                node.left.collect(rect, leaves);
            }
            if (node.right == null) {
                return;
            }
        }
    }
}
