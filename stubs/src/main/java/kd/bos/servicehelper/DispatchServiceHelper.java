// Stand-in for the Kingdee Cosmic platform class of this name: calls a service by cloud, app and name. The services are
// named in the classpath files service-registry.properties and dispatch/services.properties ("cloud.app.Service = class");
// the method is called by name.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class DispatchServiceHelper {
    private static Properties registry;

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = new Properties();
            try {
                // the stand-in's registry of other applications' services, and msplan's own (dispatch/services.properties)
                for (String name : new String[]{"service-registry.properties", "dispatch/services.properties"}) {
                    Enumeration<URL> files = DispatchServiceHelper.class.getClassLoader().getResources(name);
                    while (files.hasMoreElements()) {
                        try (InputStream in = files.nextElement().openStream()) {
                            registry.load(in);
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return registry;
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String className = registry().getProperty(cloudId + "." + appId + "." + serviceName);
        if (className == null) {
            throw new IllegalStateException("No service " + cloudId + "/" + appId + "/" + serviceName + " is registered");
        }
        try {
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(service, params);
                }
            }
            throw new IllegalStateException("Service " + serviceName + " has no method " + methodName);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
