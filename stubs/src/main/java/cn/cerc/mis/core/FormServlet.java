package cn.cerc.mis.core;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.mis.security.CustomSession;
import cn.cerc.mis.security.Permission;

/**
 * Stand-in for the framework's page dispatch (outside code): /forms/&lt;FormId&gt; runs the execute()
 * of the form bean named FormId, /forms/&lt;FormId&gt;.&lt;func&gt; its method func(); the IPage returned
 * writes the response. Without a signed-in user (company, user in the HTTP session) the browser
 * is sent to the sign-in form, except for forms marked @Permission("guest").
 */
public class FormServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(FormServlet.class);
    private static final ThreadLocal<IForm> currentForm = new ThreadLocal<>();
    private final String signInForm;

    public FormServlet(String signInForm) {
        this.signInForm = signInForm;
    }

    /** The form that the request of this thread runs. */
    public static IForm getCurrentForm() {
        return currentForm.get();
    }

    /** Opens the HTTP session of a signed-in user. */
    public static void signIn(HttpServletRequest request, String corpNo, String userCode, String userName) {
        HttpSession http = request.getSession(true);
        http.setAttribute(CustomSession.CORP_NO, corpNo);
        http.setAttribute(CustomSession.USER_CODE, userCode);
        http.setAttribute(CustomSession.USER_NAME, userName);
    }

    /** The session of the signed-in user of the request, a new one for each request; null if nobody signed in. */
    public static CustomSession getSession(HttpServletRequest request) {
        HttpSession http = request.getSession(false);
        if (http == null || http.getAttribute(CustomSession.USER_CODE) == null)
            return null;
        CustomSession session = new CustomSession();
        session.setProperty(CustomSession.CORP_NO, http.getAttribute(CustomSession.CORP_NO));
        session.setProperty(CustomSession.USER_CODE, http.getAttribute(CustomSession.USER_CODE));
        session.setProperty(CustomSession.USER_NAME, http.getAttribute(CustomSession.USER_NAME));
        session.setProperty(CustomSession.TOKEN, http.getId());
        return session;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        String path = request.getPathInfo();
        if (path == null || "/".equals(path) || !request.getServletPath().startsWith("/forms")) {
            response.sendRedirect(request.getContextPath() + "/forms/" + signInForm);
            return;
        }
        String formId = path.substring(1);
        String func = ""; // none named: the form's default call
        int point = formId.indexOf('.');
        if (point > -1) {
            func = formId.substring(point + 1);
            formId = formId.substring(0, point);
        }
        Object bean = Application.findBean(formId);
        if (!(bean instanceof IForm)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "not found: " + formId);
            return;
        }
        IForm form = (IForm) bean;
        CustomSession session = getSession(request);
        if (session == null && !formId.equals(signInForm) && !isGuest(form)) {
            response.sendRedirect(request.getContextPath() + "/forms/" + signInForm);
            return;
        }
        form.setId(formId);
        form.setSession(session != null ? session : new CustomSession());
        form.setRequest(request);
        form.setResponse(response);
        currentForm.set(form);
        try {
            String html;
            if (form instanceof AbstractForm)
                html = ((AbstractForm) form)._call(func);
            else
                html = run(form, func.isEmpty() ? "execute" : func);
            if (html != null) {
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().print(html);
            }
        } catch (NoSuchMethodException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "not found: " + formId + "." + func);
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            log.error("{}.{}: {}", formId, func, cause.getMessage(), cause);
            writeError(response, cause);
        } finally {
            currentForm.remove();
        }
    }

    /** Runs func() of a form that is no AbstractForm and lets the IPage returned write the response. */
    private String run(IForm form, String func) throws Exception {
        Method method = form.getClass().getMethod(func);
        Object result = method.invoke(form);
        return result instanceof IPage ? ((IPage) result).execute() : null;
    }

    private boolean isGuest(IForm form) {
        Permission permission = form.getClass().getAnnotation(Permission.class);
        return permission != null && Permission.GUEST.equals(permission.value());
    }

    private void writeError(HttpServletResponse response, Throwable error) throws IOException {
        if (response.isCommitted())
            return;
        response.reset();
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType("text/html;charset=utf-8");
        String message = error.getMessage() != null ? error.getMessage() : error.getClass().getName();
        message = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        response.getWriter().print("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>错误</title></head>"
                + "<body><h3>" + message + "</h3><a href=\"javascript:history.back()\">返回</a></body></html>");
    }
}
