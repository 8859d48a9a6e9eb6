package ncgc.util;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Both caches are static, unsynchronized HashMaps shared by all callers and never cleared.
 */
public class ClassUtil {
    /**
     * Debug - prints extra information
     */
    private static boolean debug = false;

    /**
     * Maps the fully qualified object name to a class so we avoid doing a lot of
     * extra loaded classes etc.
     */
    private static HashMap classMap = new HashMap();

    /**
     * Maps the fully qualified object name to a object so we avoid doing a lot of
     * extra loaded classes etc.
     */
    private static HashMap objectMap = new HashMap();

    /**
     * Does the work of dynamically finding a class and its method etc. When this
     * returns an Object containing the result is returned. If the method returns
     * nothing then an Object of null is returned.
     *
     * @param objectName FQN - fully qualified name of the object
     * @param methodName name of the method
     *
     * @return Object the result of the method invoke
     */
    public static Object doWork(String objectName, String methodName, Object[] arguments) throws Exception {
        // Each call makes a new instance through the no-arg constructor; the objectMap cache is
        // not used here.
        Object resultObject = null;

        if (debug)
            System.err.println(objectName + ":" + methodName);


        // Load the class
        Class targetClass = getClass(objectName);


        // Create the instance object
        Object targetObject = targetClass.newInstance();

        if (debug)
            System.err.println(targetClass + ":" + targetObject);


        // Parameter types come from the arguments' runtime classes, so getMethod finds only exact
        // matches. An Integer argument misses an int or Number parameter. A null argument throws
        // NullPointerException.
        Class[] types = new Class[arguments.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = arguments[i].getClass();
        }


        // Get the method to be run
        Method method = targetClass.getMethod(methodName, types);

        if (debug)
            System.err.println(method);


        // Invoke the method
        resultObject = method.invoke(targetObject, arguments);

        return resultObject;
    }

    /**
     * Looks up a class in the class hashmap and returns one from there, or loads
     * it if it doesnt exist yet: names containing ':' go through
     * GenericClassLoader, others through Class.forName()
     *
     * @param name FQN - fully qualified name of the object
     */
    public static Class getClass(String name) throws Exception {
        Class theClass = null;

        Object obj = classMap.get(name);
        if (obj == null) {

            // Names containing ':' go to a new GenericClassLoader on every cache miss.
            if (name.indexOf(":") >= 0) {
                GenericClassLoader loader = new GenericClassLoader();
                theClass = loader.getClassFromURL(name);
            } else {
                theClass = Class.forName(name);
            }

            classMap.put(name, theClass);

        } else {
            theClass = (Class) obj;
        }

        return theClass;
    }

    /********************************************************************************
     * Gets (and creates if needed) an object from the object name. The newInstance
     * only gets called one time per object name.
     * @param name FQN - fully qualified name of the object
     */
    public Object getObject(String name) throws Exception {
        // An instance method backed by the static map, so all instances share one object per name.
        // Check and put are not atomic; concurrent callers may each create an instance.
        Object object = objectMap.get(name);

        if (object == null) {
            Class theClass = getClass(name);
            object = theClass.newInstance();

            objectMap.put(name, object);
        }
        return object;
    }
}
