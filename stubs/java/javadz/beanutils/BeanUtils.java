// Stand-in for javadz.beanutils.BeanUtils (no artifact holds it): hands on to org.apache.commons.beanutils.BeanUtils.
package javadz.beanutils;

import java.lang.reflect.InvocationTargetException;

public class BeanUtils {

    public static String getProperty(Object bean, String name)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        try {
            return org.apache.commons.beanutils.BeanUtils.getProperty(bean, name);
        } catch (org.apache.commons.beanutils.NestedNullException e) {
            throw new NestedNullException(e.getMessage(), e);
        }
    }
}
