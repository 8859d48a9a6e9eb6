/*
 * Checks that ClassUtil can call a method on a class found by name or loaded from a class-file
 * URL. A class loaded from a URL comes from a GenericClassLoader, and the same Class object is
 * returned on a second call.
 */
package ncgc.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ClassUtilTest {

    public static class Greeter {
        public String greet(String name) {
            return "hello " + name;
        }
    }

    @Test
    void loadsAndRunsAClassByNameOrFromItsUrl() throws Exception {
        // The expected value shows that concat is called on an empty String with "abc" as its
        // argument.
        assertEquals("abc", ClassUtil.doWork("java.lang.String", "concat", new Object[]{"abc"}));

        // "<url of the class file> <package>" goes through GenericClassLoader
        String url = Greeter.class.getResource("ClassUtilTest$Greeter.class") + " ncgc.util";
        Class loaded = ClassUtil.getClass(url);
        assertEquals(Greeter.class.getName(), loaded.getName());
        assertTrue(loaded.getClassLoader() instanceof GenericClassLoader);
        // A second lookup with the same text returns the same Class object.
        assertSame(loaded, ClassUtil.getClass(url));
        assertEquals("hello you", ClassUtil.doWork(url, "greet", new Object[]{"you"}));
    }
}
