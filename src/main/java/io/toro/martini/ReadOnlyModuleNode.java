/*
 * Views a compiled module read-only and lists its classes as class views.
 */
package io.toro.martini;

import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.groovy.ast.ModuleNode;

/**
 * A read-only view of a compiled module, so a caller of Compiler.generateAst can read what it got.
 */
final class ReadOnlyModuleNode extends ReadOnlyASTNode<ModuleNode> {

    private ReadOnlyModuleNode(ModuleNode node) {
        super(node);
    }

    static ReadOnlyModuleNode of(ModuleNode node) {
        return new ReadOnlyModuleNode(node);
    }

    /**
     * The module's classes in the module's order, the script class among them.
     */
    public List<ReadOnlyClassNode> getClasses() {
        // Builds a new list of new views on every call, so editing the list leaves the module
        // unchanged.
        return getNode().getClasses().stream().map(ReadOnlyClassNode::of).collect(Collectors.toList());
    }
}
