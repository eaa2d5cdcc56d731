package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the framework's FormQuery (outside code): runs the method of another form,
 * "FormId.method", with the caller's session and request, and answers its String result.
 */
public class FormQuery {

    public static String call(IForm owner, String formMethod) throws NoSuchMethodException, SecurityException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        int point = formMethod.lastIndexOf('.');
        String formId = formMethod.substring(0, point);
        String methodName = formMethod.substring(point + 1);
        Object bean = Application.findBean(formId);
        if (!(bean instanceof IForm))
            throw new NoSuchMethodException(formMethod);
        IForm form = (IForm) bean;
        form.setId(formId);
        form.setSession(owner.getSession());
        form.setRequest(owner.getRequest());
        form.setResponse(owner.getResponse());
        Method method = form.getClass().getMethod(methodName);
        Object result = method.invoke(form);
        return result instanceof String ? (String) result : null;
    }
}
