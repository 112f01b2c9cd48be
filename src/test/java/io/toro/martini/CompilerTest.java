/*
 * Tests the compiler wrapper in two ways: building an AST from text, and generating bytecode class
 * by class. Each inner class reaches a callback before its outer class is returned, and the
 * resulting bytes load and run in a plain loader.
 */
package io.toro.martini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.tools.GroovyClass;
import org.junit.jupiter.api.Test;

class CompilerTest {

    /**
     * Child's closure compiles to an inner class and its super call needs Base, so both the order
     * of generation and loading are exercised.
     */
    private static final String CLASSES = String.join("\n",
            "class Base { String name() { 'base' } }",
            "class Child extends Base {",
            "    String name() { [1, 2].collect { it * 2 }.join(',') + ':' + super.name() }",
            "}");

    private static Compiler newCompiler() {
        return Compiler.of(new CompilerConfiguration(), new GroovyClassLoader());
    }

    @Test
    void generateAstReturnsTheModuleClassesWithTheirLines() {
        final ReadOnlyModuleNode module = newCompiler().generateAst("Hello.groovy",
                "println 'hi'\nclass Greeter {\n}\n");

        final List<String> classes = module.getClasses().stream()
                .map(c -> c.getName() + " " + c.getLineNumber() + "-" + c.getLastLineNumber())
                .collect(Collectors.toList());
        assertEquals(List.of("Hello 1-1", "Greeter 2-3"), classes);
    }

    @Test
    void generateAstFailsWithTheLineOfASyntaxError() {
        final CompilationFailedException e = assertThrows(CompilationFailedException.class,
                () -> newCompiler().generateAst("Broken.groovy", "class A {\n  def x( {\n}\n"));
        assertTrue(e.getMessage().contains("line 2"), e.getMessage());
    }

    @Test
    void generateClassCompilesOnDemandWithInnerClassesFirst() throws Exception {
        final Compiler compiler = newCompiler();
        final SourceUnit source = compiler.addSource("Classes.groovy", CLASSES);
        // Compiles up to instruction selection, the phase just before class generation;
        // generateClass then runs one class at a time.
        compiler.compile(Phases.INSTRUCTION_SELECTION);

        final List<String> order = new ArrayList<>();
        final List<GroovyClass> generated = new ArrayList<>();
        for (ClassNode classNode : source.getAST().getClasses()) {
            final GroovyClass outer = compiler.generateClass(classNode, source, (inner, innerClass) -> {
                order.add("inner " + inner.getName());
                generated.add(innerClass);
            });
            order.add("outer " + outer.getName());
            generated.add(outer);
        }

        // Base has no inner class; Child's closure class comes through the callback before Child
        // is returned.
        assertEquals(List.of("outer Base", "inner Child$_name_closure1", "outer Child"), order);
        // The compiler also keeps every generated class, in the same order.
        assertEquals(generated, compiler.getClasses());
        // Base is defined before Child, which extends it.
        final GroovyObject child = (GroovyObject) define(generated, "Child").getDeclaredConstructor().newInstance();
        // [1, 2] doubled is [2, 4], joined as "2,4", then ":" and Base's "base" give "2,4:base".
        assertEquals("2,4:base", child.invokeMethod("name", null));
    }

    @Test
    void generateClassOnAGeneratedAstLoadsOnRepeatedCalls() throws Exception {
        final Compiler compiler = newCompiler();
        final ReadOnlyClassNode base = compiler.generateAst("Classes.groovy", CLASSES).getClasses().get(0);
        // The source unit comes from the module that generateAst built, since generateClass needs
        // both the node and its source.
        final SourceUnit source = base.getNode().getModule().getContext();

        for (int call = 0; call < 2; call++) {
            final GroovyClass generated = compiler.generateClass(base.getNode(), source, (inner, innerClass) -> { });
            // A fresh loader each round lets the same class name be defined twice.
            final Object instance = define(List.of(generated), "Base").getDeclaredConstructor().newInstance();
            assertEquals("base", ((GroovyObject) instance).invokeMethod("name", null));
        }
    }

    /**
     * Defines the classes in a fresh loader, in the order given, and returns the named one.
     */
    private static Class<?> define(List<GroovyClass> classes, String name) throws ClassNotFoundException {
        final GroovyClassLoader loader = new GroovyClassLoader();
        for (GroovyClass groovyClass : classes) {
            loader.defineClass(groovyClass.getName(), groovyClass.getBytes());
        }
        return loader.loadClass(name);
    }
}
