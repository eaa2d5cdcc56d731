package cn.cerc.mis.core;

import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.IHandle;

/** Stand-in for the framework's Application (outside code): the Spring context of the running program. */
public class Application {
    private static ApplicationContext context;

    public static ApplicationContext getContext() {
        return context;
    }

    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /** The bean; during a request a form or handle bean works under the session of the request's form. */
    public static <T> T getBean(Class<T> requiredType) {
        IForm form = FormServlet.getCurrentForm();
        return form != null ? getBean(form, requiredType) : context.getBean(requiredType);
    }

    public static <T> T getBean(String beanName, Class<T> requiredType) {
        return context.getBean(beanName, requiredType);
    }

    /** The bean, given the handle's session when it carries one (a form also its request and response). */
    public static <T> T getBean(IHandle handle, Class<T> requiredType) {
        T bean = context.getBean(requiredType);
        if (bean instanceof IHandle && handle != null)
            ((IHandle) bean).setSession(handle.getSession());
        if (bean instanceof IForm && handle instanceof IForm) {
            ((IForm) bean).setRequest(((IForm) handle).getRequest());
            ((IForm) bean).setResponse(((IForm) handle).getResponse());
        }
        return bean;
    }

    /** The bean of that name, given the handle's session when it carries one. */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(IHandle handle, String beanName) {
        Object bean = findBean(beanName);
        if (bean == null)
            throw new IllegalArgumentException("no bean named " + beanName);
        if (bean instanceof IHandle && handle != null)
            ((IHandle) bean).setSession(handle.getSession());
        return (T) bean;
    }

    /**
     * The bean with that name (a form or service id), or null when there is none; the name is
     * also tried with its first letter in the other case ("lotNo_AB" finds "LotNo_AB").
     */
    public static Object findBean(String beanName) {
        if (context == null || beanName == null || beanName.isEmpty())
            return null;
        if (context.containsBean(beanName))
            return context.getBean(beanName);
        char first = beanName.charAt(0);
        char other = Character.isUpperCase(first) ? Character.toLowerCase(first) : Character.toUpperCase(first);
        String name = other + beanName.substring(1);
        return context.containsBean(name) ? context.getBean(name) : null;
    }
}
