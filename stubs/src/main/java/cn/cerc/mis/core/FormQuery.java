package cn.cerc.mis.core;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;

/**
 * Stand-in for the framework's FormQuery (outside code): runs the method of another form,
 * "FormId.method", with the caller's session and request, and answers its String result; an
 * IOException or ServletException of that method reaches the caller as it is.
 */
public class FormQuery {

    public static String call(IForm owner, String formMethod) throws NoSuchMethodException, SecurityException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException, ServletException, IOException {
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
        Object result;
        try {
            result = method.invoke(form);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException)
                throw (IOException) e.getCause();
            if (e.getCause() instanceof ServletException)
                throw (ServletException) e.getCause();
            throw e;
        }
        return result instanceof String ? (String) result : null;
    }
}
