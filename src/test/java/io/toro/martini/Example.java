/*
 * Runs the library end to end on one file. It compiles the file to an AST and prints each class's
 * recorded usages by position. It then generates bytecode for every class and inner class into one
 * loader and runs the script classes.
 */
package io.toro.martini;

import groovy.lang.GroovyClassLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.tools.GroovyClass;

/**
 * Plays the library's caller on one Groovy file: its AST, the classes each class references, its
 * bytecode, and the script's own run. It sits in the package because the library's classes are
 * package-private; it is not a test.
 */
final class Example {

    public static void main(String[] args) throws Exception {
        // Exactly one argument, the file to process, is accepted.
        if (args.length != 1) {
            System.out.println("usage: mvn -q test-compile exec:java -Dexec.args=FILE.groovy");
            return;
        }
        final Path path = Paths.get(args[0]);
        final Compiler compiler = Compiler.of(new CompilerConfiguration(), new GroovyClassLoader());
        final ReadOnlyModuleNode module;
        try {
            // The file name is the source name, so a script class is named after it.
            module = compiler.generateAst(path.getFileName().toString(), Files.readString(path));
        } catch (CompilationFailedException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            // Never reached after exit, but the compiler needs it to know module is assigned
            // below.
            return;
        }

        for (ReadOnlyClassNode classNode : module.getClasses()) {
            System.out.println(classNode.getName() + " references:");
            // A new collector per class keeps each class's usages apart; the filter accepts every
            // usage.
            final ClassNodeUsageCollector collector = new ClassNodeUsageCollector(usage -> true);
            collector.visitClass(classNode.getNode());
            collector.getClassesUsage().stream()
                    .sorted(Comparator.comparingInt(ReadOnlyClassNode::getLineNumber)
                            .thenComparingInt(ReadOnlyClassNode::getColumnNumber))
                    .forEach(usage -> System.out.println("  " + usage.getName() + " "
                            + usage.getLineNumber() + ":" + usage.getColumnNumber()));
        }

        // Inner classes reach the callback before their outer class is returned.
        final SourceUnit source = module.getNode().getContext();
        final List<GroovyClass> generated = new ArrayList<>();
        for (ReadOnlyClassNode classNode : module.getClasses()) {
            // The callback and this add fill one list, so each inner class lands ahead of its
            // outer class.
            generated.add(compiler.generateClass(classNode.getNode(), source,
                    (inner, innerClass) -> generated.add(innerClass)));
        }
        final GroovyClassLoader loader = new GroovyClassLoader();
        for (GroovyClass groovyClass : generated) {
            System.out.println("generated " + groovyClass.getName() + " (" + groovyClass.getBytes().length + " bytes)");
            // Defined in list order, so an inner class is defined before its outer one.
            loader.defineClass(groovyClass.getName(), groovyClass.getBytes());
        }

        for (ReadOnlyClassNode classNode : module.getClasses()) {
            if (classNode.getNode().isScript()) {
                // Loaded by name from the loader that the bytes went into, then run with no
                // arguments.
                InvokerHelper.runScript(loader.loadClass(classNode.getName()), new String[0]);
            }
        }
    }
}
