/*
 * Contract for layout nodes: the engine reads children, expansion and the stored height, and
 * writes back the height and centre coordinates.
 */
package com.prilano.just_enough_crafting_tree.client.screen.layout;

import java.util.List;

public interface TreeLayoutNode<N extends TreeLayoutNode<N>> {
    List<N> getChildren();

    boolean isExpanded();

    float getSubtreeHeight();

    void setSubtreeHeight(float height);

    void setX(float x);

    void setY(float y);
}
