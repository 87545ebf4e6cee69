// Stand-in for the Kingdee Cosmic platform class of this name: calls a service by cloud, app and name. The services are
// named in the classpath files service-registry.properties (msplan's own, in its resources) and
// standin-service-registry.properties (other applications' stand-ins in stubs/), as "cloud.app.Service = class"; the
// method is called by name.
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
                for (String name : new String[]{"service-registry.properties", "standin-service-registry.properties"}) {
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
                    try {
                        return m.invoke(service, params);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                    }
                }
            }
            throw new IllegalStateException("Service " + serviceName + " has no method " + methodName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
