// Stand-in for javadz.beanutils.PropertyUtils (no artifact holds it): hands on to org.apache.commons.beanutils.PropertyUtils.
package javadz.beanutils;

import java.lang.reflect.InvocationTargetException;

public class PropertyUtils {

    public static Object getProperty(Object bean, String name)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        try {
            return org.apache.commons.beanutils.PropertyUtils.getProperty(bean, name);
        } catch (org.apache.commons.beanutils.NestedNullException e) {
            throw new NestedNullException(e.getMessage(), e);
        }
    }

    public static Object getNestedProperty(Object bean, String name)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        try {
            return org.apache.commons.beanutils.PropertyUtils.getNestedProperty(bean, name);
        } catch (org.apache.commons.beanutils.NestedNullException e) {
            throw new NestedNullException(e.getMessage(), e);
        }
    }
}
