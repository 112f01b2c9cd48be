/*
 * Wraps a Groovy AST node and gives its source position read-only; subclasses add views of their
 * own node type, and package code reaches the node through getNode.
 */
package io.toro.martini;

import org.codehaus.groovy.ast.ASTNode;

/**
 * Base of the read-only views over Groovy AST nodes: gives the wrapped node's source position
 * without letting a caller move it, and hands the node itself back only to package code.
 */
abstract class ReadOnlyASTNode<T extends ASTNode> {

    /**
     * Every getter reads this node live, so later changes to the node show through the view.
     */
    private final T node;

    ReadOnlyASTNode(T node) {
        this.node = node;
    }

    /**
     * A node with no place in the source text: Groovy leaves line -1 on what the compiler makes by
     * itself and on ClassHelper's shared, cached class nodes.
     */
    static boolean isInvisible(ASTNode node) {
        return node.getLineNumber() < 0;
    }

    /**
     * The Groovy node, for package code that must hand it to the compiler or a visitor.
     */
    T getNode() {
        return node;
    }

    public int getLineNumber() {
        return node.getLineNumber();
    }

    public int getColumnNumber() {
        return node.getColumnNumber();
    }

    public int getLastLineNumber() {
        return node.getLastLineNumber();
    }

    public int getLastColumnNumber() {
        return node.getLastColumnNumber();
    }
}
