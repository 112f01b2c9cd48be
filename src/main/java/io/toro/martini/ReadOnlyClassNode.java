/*
 * Views a class node read-only and defines equality by name plus the four position numbers, so
 * views can go into sets where each written place counts once.
 */
package io.toro.martini;

import java.util.Objects;

import org.codehaus.groovy.ast.ClassNode;

/**
 * A read-only view of a class node. Two views are equal when they name the same class at the same
 * source position, so one class written at two places is two usages, while one place reached
 * twice is one.
 */
final class ReadOnlyClassNode extends ReadOnlyASTNode<ClassNode> {

    private ReadOnlyClassNode(ClassNode node) {
        super(node);
    }

    /**
     * Each call makes a new view, yet two views of one node still compare equal.
     */
    static ReadOnlyClassNode of(ClassNode node) {
        return new ReadOnlyClassNode(node);
    }

    /**
     * The full class name, followed through any redirect.
     */
    public String getName() {
        return getNode().getName();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) { return true; }
        if (!(other instanceof ReadOnlyClassNode)) { return false; }
        final ReadOnlyClassNode that = (ReadOnlyClassNode) other;
        // All five values must match: String at 12:13 and String at 3:17 are two different usages.
        return getName().equals(that.getName())
                && getLineNumber() == that.getLineNumber()
                && getColumnNumber() == that.getColumnNumber()
                && getLastLineNumber() == that.getLastLineNumber()
                && getLastColumnNumber() == that.getLastColumnNumber();
    }

    @Override
    public int hashCode() {
        // Hashes the same five values that equals compares, so equal views always share a hash.
        return Objects.hash(getName(), getLineNumber(), getColumnNumber(), getLastLineNumber(), getLastColumnNumber());
    }
}
