/*
 * Gives a node's parent and children so a tree can be walked up or down.
 */
package com.raldefen.renrotix.internal.common;

import java.util.List;

public interface TreeNode<T> {
    T getParent();

    List<T> getChildren();
}
