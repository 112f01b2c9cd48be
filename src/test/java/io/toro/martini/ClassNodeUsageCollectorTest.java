/*
 * Tests the collector by compiling Groovy text to an AST, visiting one class and comparing the
 * recorded usages, as sorted name-and-position strings, with what each type written in the source
 * should give.
 */
package io.toro.martini;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import groovy.lang.GroovyClassLoader;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.junit.jupiter.api.Test;

class ClassNodeUsageCollectorTest {

    /**
     * Compiles the text, visits the named class and returns what was recorded as "name line:column",
     * in source order.
     */
    private static List<String> usages(String text, String className, Predicate<ReadOnlyClassNode> filter) {
        // A fresh compiler and loader for each call keep one test's classes out of another's.
        final ReadOnlyModuleNode module = Compiler.of(new CompilerConfiguration(), new GroovyClassLoader())
                .generateAst("Sample.groovy", text);
        final ClassNodeUsageCollector collector = new ClassNodeUsageCollector(filter);
        // Other classes in the module, such as Foo in the first test, are not visited, so they
        // appear only where the visited class writes them.
        module.getClasses().stream().filter(c -> c.getName().equals(className))
                .forEach(c -> collector.visitClass(c.getNode()));
        // Sorted by line, then column, so the assertion always sees a fixed order.
        return collector.getClassesUsage().stream()
                .sorted(Comparator.comparingInt(ReadOnlyClassNode::getLineNumber)
                        .thenComparingInt(ReadOnlyClassNode::getColumnNumber))
                .map(u -> u.getName() + " " + u.getLineNumber() + ":" + u.getColumnNumber())
                .collect(Collectors.toList());
    }

    @Test
    void recordsEachTypeWhereItIsWritten() {
        final String text = String.join("\n",
                "class Foo {}",
                "class Sample<T extends Number> {",
                "    private Map<String, List<Foo>> map",
                "    @Deprecated",
                "    Integer convert(Long value, int count, def any) {",
                "        try {",
                "            for (Byte b : [1]) { }",
                "            def c = { Character ch -> (Short) value }",
                "            def sb = new StringBuilder()",
                "            return Thread.MAX_PRIORITY + Math.max(1, 2)",
                "        } catch (IllegalStateException e) {",
                "            'x'.trim()",
                "            return 0",
                "        }",
                "    }",
                "}");

        // The expectation leaves out T itself, the primitive int, def, the list literal and the
        // closure; the class is listed at its own declaration, 2:1, and the constant 'x' counts as
        // a String usage at 12:13.
        assertEquals(List.of(
                "Sample 2:1", "java.lang.Number 2:24",
                "java.util.Map 3:13", "java.lang.String 3:17", "java.util.List 3:25", "Foo 3:30",
                "java.lang.Deprecated 4:5",
                "java.lang.Integer 5:5", "java.lang.Long 5:21",
                "java.lang.Byte 7:18",
                "java.lang.Character 8:23", "java.lang.Short 8:40",
                "java.lang.StringBuilder 9:26",
                "java.lang.Thread 10:20", "java.lang.Math 10:42",
                "java.lang.IllegalStateException 11:18",
                "java.lang.String 12:13"), usages(text, "Sample", usage -> true));
    }

    @Test
    void walksOnlyTheRunBodyOfAScriptAndKeepsEachPlace() {
        final String script = "String helper(Long value) { value.toString() }\n'x'.trim()\n'y'.trim()\n";

        // The helper's String and Long are missing because only the run body is walked; the 'x'
        // and 'y' constants give two String entries because their positions differ.
        assertEquals(List.of("Sample 2:1", "java.lang.String 2:1", "java.lang.String 3:1"),
                usages(script, "Sample", usage -> true));
    }

    @Test
    void keepsOnlyWhatTheFilterAccepts() {
        final String script = "'x'.trim()\nThread.sleep(0)\n";

        // The filter drops the script class and the String constant, leaving only Thread.
        assertEquals(List.of("java.lang.Thread 2:1"),
                usages(script, "Sample", usage -> usage.getName().equals("java.lang.Thread")));
        // A null filter fails when the collector is built, before any visit.
        final NullPointerException e = assertThrows(NullPointerException.class,
                () -> new ClassNodeUsageCollector(null));
        assertEquals("filter is null", e.getMessage());
    }
}
