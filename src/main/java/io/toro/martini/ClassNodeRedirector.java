/*
 * Builds class nodes that point at an existing type through a redirect, so each usage can get its
 * own node and source position while the shared type stays untouched.
 */
package io.toro.martini;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;

/**
 * Makes a fresh class node that stands for another, the way a type written in the source stands
 * for its class once the resolver has pointed it there.
 */
final class ClassNodeRedirector {

    private ClassNodeRedirector() {
    }

    /**
     * Returns a new node under name that redirects to type, so its name, resolution and type class
     * answer as type does. type itself is never changed: it is often ClassHelper's shared node,
     * and a position set on it would move it everywhere.
     */
    static ClassNode redirect(ClassNode type, String name) {
        // Made without caching, so each call gives a distinct node.
        final ClassNode redirected = ClassHelper.makeWithoutCaching(name);
        redirected.setRedirect(type);
        return redirected;
    }
}
