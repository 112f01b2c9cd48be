/*
 * Walks a Groovy class AST and gathers the set of types its source refers to: supertypes,
 * interfaces, generic arguments and bounds, signatures, annotations, casts, catch clauses, loop
 * variables, closure parameters and call receivers. Most visit overrides let the superclass walk
 * the children first, then pass the types they found to addClassNodesAndGenericsTypes. That method
 * strips array dimensions and descends into generics, and everything ends in addClassNode.
 * addClassNode is the single gate that drops primitives, invisible nodes and whatever the caller's
 * filter rejects. Results build up in one mutable set shared by all visits on the instance.
 */
package io.toro.martini;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.AnnotatedNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassCodeVisitorSupport;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ConstructorNode;
import org.codehaus.groovy.ast.FieldNode;
import org.codehaus.groovy.ast.GenericsType;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.expr.ArrayExpression;
import org.codehaus.groovy.ast.expr.CastExpression;
import org.codehaus.groovy.ast.expr.ClassExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ConstructorCallExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.CatchStatement;
import org.codehaus.groovy.ast.stmt.ForStatement;
import org.codehaus.groovy.control.SourceUnit;

final class ClassNodeUsageCollector extends ClassCodeVisitorSupport {

    /**
     * Applied to each candidate wrapper just before it is stored; it is required to be non-null
     * when the collector is built.
     */
    private final Predicate<ReadOnlyClassNode> filter;
    /**
     * Grows across every visit on this instance; whether two wrappers collapse into one entry
     * depends on ReadOnlyClassNode's equality.
     */
    private final Set<ReadOnlyClassNode> classesUsage = new HashSet<>();

    ClassNodeUsageCollector(Predicate<ReadOnlyClassNode> filter) {
        this.filter = Objects.requireNonNull(filter, "filter is null");
    }

    @Override
    protected SourceUnit getSourceUnit() {
        // No SourceUnit is held, so any superclass path that asks for one stops with an
        // AssertionError instead of going on with null.
        throw new AssertionError("Not allowed to call because there's no sourceUnit here");
    }

    public Set<ReadOnlyClassNode> getClassesUsage() {
        // Hands out the live set itself, so further visits keep changing what a caller already
        // holds.
        return classesUsage;
    }

    @Override
    public void visitClass(ClassNode node) {
        // For a script body only the generated no-arg run() method is walked, not the other class
        // members; the supertype, generics and self steps below run in both branches.
        if (node.isScript() && node.isScriptBody()) {
            visitMethod(node.getMethod("run", Parameter.EMPTY_ARRAY));
        } else {
            super.visitClass(node);
        }

        // Class type parameters come first, then the superclass and interfaces as written
        // (unresolved), then the class itself.
        addGenericsType(node.getGenericsTypes());
        addClassNodesAndGenericsTypes(node.getUnresolvedSuperClass());
        addClassNodesAndGenericsTypes(node.getUnresolvedInterfaces());
        addClassNode(node);
    }

    @Override
    public void visitConstructor(ConstructorNode node) {
        super.visitConstructor(node);
        // Parameters declared without a type are skipped, so only explicitly written types are
        // recorded.
        for (Parameter parameter : node.getParameters()) {
            if (!parameter.isDynamicTyped()) {
                addClassNodesAndGenericsTypes(parameter.getType());
            }
        }
        addClassNode(node.getDeclaringClass());

    }

    @Override
    public void visitField(FieldNode node) {
        super.visitField(node);
        addClassNodesAndGenericsTypes(node.getType());
    }

    @Override
    public void visitMethod(MethodNode node) {
        super.visitMethod(node);
        // An undeclared (def) return type is skipped by the same rule as untyped parameters.
        if (!node.isDynamicReturnType()) { addClassNodesAndGenericsTypes(node.getReturnType()); }
        for (Parameter parameter : node.getParameters()) {
            if (!parameter.isDynamicTyped()) {
                addClassNodesAndGenericsTypes(parameter.getType());
            }
        }

        // Method-level type parameters such as <T extends Number> contribute their bounds through
        // addGenericsType.
        addGenericsType(node.getGenericsTypes());
    }

    @Override
    public void visitClassExpression(ClassExpression expression) {
        super.visitClassExpression(expression);
        // The type is routed through getCorrectLocation so an invisible node is replaced by one
        // positioned at this expression.
        addClassNode(getCorrectLocation(expression.getType(), expression));
    }

    @Override
    public void visitAnnotations(AnnotatedNode node) {
        super.visitAnnotations(node);
        for (AnnotationNode annotationNode : node.getAnnotations()) {
            if (ReadOnlyASTNode.isInvisible(annotationNode)) { continue; } // unknown annotation
            // Each visible annotation's type is recorded, repositioned at the annotation when its
            // class node is invisible.
            addClassNode(getCorrectLocation(annotationNode.getClassNode(), annotationNode));
        }
    }

    @Override
    public void visitConstructorCallExpression(ConstructorCallExpression call) {
        super.visitConstructorCallExpression(call);
        addClassNodesAndGenericsTypes(call.getType());
    }

    @Override
    public void visitVariableExpression(VariableExpression expression) {
        // The origin type is the declared type; variables declared with def or without a type add
        // nothing.
        if (!expression.isDynamicTyped()) {
            addClassNodesAndGenericsTypes(expression.getOriginType());
        }
    }

    @Override
    public void visitArrayExpression(ArrayExpression expression) {
        super.visitArrayExpression(expression);
        addClassNodesAndGenericsTypes(expression.getType());
    }

    @Override
    public void visitCastExpression(CastExpression expression) {
        super.visitCastExpression(expression);
        addClassNodesAndGenericsTypes(expression.getType());
    }

    @Override
    public void visitCatchStatement(CatchStatement statement) {
        super.visitCatchStatement(statement);
        addClassNodesAndGenericsTypes(statement.getExceptionType());
    }

    @Override
    public void visitForLoop(ForStatement forLoop) {
        super.visitForLoop(forLoop);
        addClassNodesAndGenericsTypes(forLoop.getVariableType());
    }

    @Override
    public void visitMethodCallExpression(MethodCallExpression call) {
        super.visitMethodCallExpression(call);

        final Expression expression = call.getObjectExpression();
        // Variable and cast receivers are skipped because the super call already visited them, and
        // their own visit methods record their types.
        if (expression instanceof VariableExpression || expression instanceof CastExpression) { return; }

        // Other receivers, such as a class reference in Math.max(a, b), are redirected by simple
        // name and given the receiver's source position so the usage points at the call site.
        final ClassNode classNode = ClassNodeRedirector.redirect(
                expression.getType(),
                expression.getType().getNameWithoutPackage());
        classNode.setSourcePosition(expression);

        addClassNodesAndGenericsTypes(classNode);
    }

    @Override
    public void visitClosureExpression(ClosureExpression expression) {
        super.visitClosureExpression(expression);
        for (Parameter parameter : expression.getParameters()) {
            if (!parameter.isDynamicTyped()) {
                addClassNodesAndGenericsTypes(parameter.getType());
            }
        }
    }

    private void addClassNode(ClassNode node) {
        // The primitive check goes through the node's Class, so it is only applied once the node
        // is resolved.
        if (node.isResolved() && node.getTypeClass().isPrimitive()) { return; } // ignore primitive types
        if (ReadOnlyASTNode.isInvisible(node)) { return; } // ignore unknown class

        final ReadOnlyClassNode readOnlyClassNode = ReadOnlyClassNode.of(node);
        // Filtering happens on the read-only wrapper, the same object that is stored.
        if (!filter.test(readOnlyClassNode)) {
            return;
        }
        classesUsage.add(readOnlyClassNode);
    }

    private void addGenericsType(GenericsType... genericsTypes) {
        // A null array means the type has no generics at all.
        if (genericsTypes == null) { return; }

        for (GenericsType genericsType : genericsTypes) {
            // Example: for the arguments of Map<String, List<? extends Number>>, String and List
            // are recorded directly, then the wildcard inside List has no lower bound and its
            // upper bound Number is recorded.
            if (!genericsType.isPlaceholder() && !genericsType.isWildcard()) {
                addClassNode(genericsType.getType());
                addGenericsType(genericsType.getType().getGenericsTypes());
                continue;
            }

            ClassNode lowerBound = genericsType.getLowerBound();
            if (lowerBound != null && !lowerBound.isGenericsPlaceHolder()) {
                addClassNode(lowerBound);
                addGenericsType(lowerBound.getGenericsTypes());
            }

            ClassNode[] upperBounds = genericsType.getUpperBounds();
            // A null upper-bound array means the wildcard or placeholder is unbounded, so nothing
            // more is recorded for it.
            if (upperBounds == null) { continue; }

            for (ClassNode upperBound : upperBounds) {
                if (!upperBound.isGenericsPlaceHolder()) {
                    addClassNode(upperBound);
                    addGenericsType(upperBound.getGenericsTypes());
                }
            }
        }

    }

    private void addClassNodesAndGenericsTypes(ClassNode... nodes) {
        for (ClassNode node : nodes) {
            // Bare type variables such as T are not types of their own; their bounds are reached
            // through addGenericsType.
            if (node.isGenericsPlaceHolder()) { continue; }
            // Example: String[][] unwraps to String, so String and its generics are what get
            // recorded.
            final ClassNode raw = getRawType(node);
            addClassNode(raw);
            addGenericsType(raw.getGenericsTypes());
        }
    }

    private static ClassNode getRawType(ClassNode node) {
        ClassNode candidate = node;
        while (candidate.isArray()) { candidate = candidate.getComponentType(); }
        return candidate;
    }

    /**
     * Visible nodes are returned unchanged; an invisible one is swapped for a redirected node
     * named by its simple name and positioned at astNode, and addClassNode still rechecks
     * visibility.
     */
    private ClassNode getCorrectLocation(ClassNode classNode, ASTNode astNode) {
        if (ReadOnlyASTNode.isInvisible(classNode)) {
            final ClassNode fixedClassNode = ClassNodeRedirector.redirect(classNode, classNode.getNameWithoutPackage());
            fixedClassNode.setSourcePosition(astNode);
            return fixedClassNode;
        }
        return classNode;
    }
}
