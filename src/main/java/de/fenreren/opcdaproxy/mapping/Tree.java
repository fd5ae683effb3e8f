/*
 * A named hierarchy of OPC DA items that can be flattened. getLeafsAsList walks the branches with
 * a stack and collects each tree's items, and getLeafsAsMap indexes that list by identifier.
 */
package de.fenreren.opcdaproxy.mapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.Function;
import java.util.stream.Collectors;

public record Tree(String name, String path, List<Tree> branches, List<OPCDAItem> nodes) {

    public static final Tree EMPTY = new Tree("", "", List.of(), List.of());

    public List<OPCDAItem> getLeafsAsList() {
        Stack<Tree> treeStack = new Stack<>();
        List<OPCDAItem> leaves = new ArrayList<>();
        treeStack.push(this);
        // The explicit stack avoids recursion, and items come out in pop order rather than
        // declaration order.
        while (!treeStack.isEmpty()) {
            Tree tree = treeStack.pop();
            for (Tree branch : tree.branches()) {
                treeStack.push(branch);
            }
            leaves.addAll(tree.nodes());
        }

        return leaves;
    }

    public Map<Identifiers, OPCDAItem> getLeafsAsMap() {
        // toMap throws IllegalStateException if two items share an identifier.
        return getLeafsAsList().stream().collect(Collectors.toMap(OPCDAItem::identifier, Function.identity()));
    }
}
