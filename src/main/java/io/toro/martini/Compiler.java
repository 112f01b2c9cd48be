/*
 * Compiles one source through class generation and then turns individual ClassNodes into bytecode
 * on demand. generateAst adds the source, runs the unit through CLASS_GENERATION and returns the
 * module AST wrapped read-only. generateClass runs the optimizer and Verifier only when the node
 * lacks the members they leave behind, installs a MOP writer factory and writes the class with
 * AsmClassGenerator. It then generates each reported inner class recursively before taking the
 * outer bytes. Every result is added to the unit's class list, and one GeneratorContext is shared
 * by all calls.
 */
package io.toro.martini;

import groovy.lang.GroovyClassLoader;

import groovyjarjarasm.asm.ClassVisitor;
import groovyjarjarasm.asm.ClassWriter;

import java.util.LinkedList;
import java.util.function.BiConsumer;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.classgen.AsmClassGenerator;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.classgen.Verifier;
import org.codehaus.groovy.classgen.asm.MopWriter;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.OptimizerVisitor;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.tools.GroovyClass;

final class Compiler extends CompilationUnit {

    // Skips MOP method generation once the module has reached class generation
    private static final MopWriter.Factory NOOP_MOP_WRITER_FACTORY = (controller) -> {
        // The phase comes from the module's compile context; before class generation the standard
        // MopWriter factory is used unchanged.
        final int phase = controller.getClassNode().getModule().getContext().getPhase();
        if (phase < CompilePhase.CLASS_GENERATION.getPhaseNumber()) {
            return MopWriter.FACTORY.create(controller);
        }
        // From class generation onward, a writer whose MOP methods and calls emit nothing is
        // returned.
        return new MopWriter(controller) {
            @Override
            public void createMopMethods() { /* do nothing */ }
            @Override protected void generateMopCalls(LinkedList<MethodNode> mopCalls, boolean useThis) { /* do nothing */ }
        };
    };

    /**
     * Built once from the unit's AST and reused by every generateClass call, including recursive
     * ones for inner classes.
     */
    private final GeneratorContext context =  new GeneratorContext(ast);

    private Compiler(CompilerConfiguration config, GroovyClassLoader loader) {
        // The middle CompilationUnit constructor argument, a security source, is passed as null.
        super(config,
                null, // security
                loader);
    }

    static Compiler of(CompilerConfiguration config, GroovyClassLoader loader) {
        return new Compiler(config, loader);
    }

    GroovyClass generateClass(ClassNode classNode, SourceUnit source,
                              BiConsumer<ClassNode, GroovyClass> innerClassGenCallback) {
        // The no-arg __$swapInit method and the __$stMC field act as markers that the optimizer
        // and Verifier passes already ran on this node, so they are not applied twice.
        if (classNode.getDeclaredMethod("__$swapInit", Parameter.EMPTY_ARRAY) == null) {
            (new OptimizerVisitor(this)).visitClass(classNode, source);
        }

        // apply verifier to build AST
        if (classNode.getDeclaredField("__$stMC") == null) {
            (new Verifier()).visitClass(classNode);
        }

        final ClassVisitor visitor = createClassVisitor();
        AsmClassGenerator generator = new AsmClassGenerator(source, context, visitor, source.getName());

        // The no-op factory is only set when no factory is already attached, and any failure to
        // attach it is ignored so generation still proceeds.
        if ( classNode.getNodeMetaData(MopWriter.Factory.class) == null ) {
            try {
                classNode.setNodeMetaData(MopWriter.Factory.class, NOOP_MOP_WRITER_FACTORY);
            } catch (Throwable ignored) {
            }
        }

        generator.visitClass(classNode);
        LinkedList<ClassNode> innerClasses = generator.getInnerClasses();

        // Inner classes are drained depth-first; each reaches the callback before the outer
        // class's bytes are taken.
        while (!innerClasses.isEmpty()) {
            ClassNode innerClassNode = innerClasses.removeFirst();
            final GroovyClass groovyClass = this.generateClass(innerClassNode, source, innerClassGenCallback);
            innerClassGenCallback.accept(innerClassNode, groovyClass);
        }

        // The cast relies on createClassVisitor returning a ClassWriter.
        final byte[] bytes = ((ClassWriter)visitor).toByteArray();
        final GroovyClass groovyClass = new GroovyClass(classNode.getName(), bytes);
        this.getClasses().add(groovyClass);
        return groovyClass;
    }

    ReadOnlyModuleNode generateAst(String name, String scriptText) {
        final SourceUnit source = this.addSource(name, scriptText);

        // Runs every phase up to and including class generation on all sources in the unit.
        compile(CompilePhase.CLASS_GENERATION.getPhaseNumber());
        return ReadOnlyModuleNode.of(source.getAST());
    }
}
