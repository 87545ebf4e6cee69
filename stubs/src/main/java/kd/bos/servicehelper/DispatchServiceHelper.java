// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Calls a service by cloud/app/name: the class registered for "cloud/app/Service" in a services.properties on the
 * classpath (msplan's own in its resources, other applications' stand-ins in stubs/), method by name and arity.
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String key = cloud + "/" + app + "/" + service;
        String className = registry().getProperty(key);
        if (className == null) {
            throw new IllegalStateException("No service registered as " + key);
        }
        try {
            Class<?> c = Class.forName(className);
            for (Method m : c.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(c.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalStateException("Service " + key + " has no method " + method + "/" + args.length);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Properties registry() {
        Properties p = new Properties();
        try {
            Enumeration<URL> urls = DispatchServiceHelper.class.getClassLoader().getResources("services.properties");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    p.load(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }
}
