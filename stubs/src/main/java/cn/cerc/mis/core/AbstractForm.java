package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Description;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.security.Webform;

/** Stand-in for the framework's AbstractForm (outside code): the base of the page beans. */
public abstract class AbstractForm implements IForm, IHandle {
    private ISession session;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private AppClient client;
    private String id;
    private String name;

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public void setRequest(HttpServletRequest request) {
        this.request = request;
        this.client = new AppClient(request);
    }

    @Override
    public HttpServletResponse getResponse() {
        return response;
    }

    @Override
    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public AppClient getClient() {
        return client;
    }

    /** The request parameter, else the default. */
    @Override
    public String getParam(String key, String def) {
        String value = request == null ? null : request.getParameter(key);
        return value == null ? def : value;
    }

    public Object getProperty(String key) {
        return session == null ? null : session.getProperty(key);
    }

    /** The page's title: as set, else its @Webform name, else its @Description, else its id. */
    public String getName() {
        if (name != null)
            return name;
        Webform webform = this.getClass().getAnnotation(Webform.class);
        if (webform != null)
            return webform.name();
        Description desc = this.getClass().getAnnotation(Description.class);
        return desc != null ? desc.value() : getId();
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Runs the function of /forms/&lt;id&gt;.&lt;funcCode&gt; and answers the HTML to send, or null when
     * the page has written the response itself.
     */
    public String _call(String funcCode) throws Exception {
        return callDefault(funcCode);
    }

    /** Runs the public method funcCode() (execute() when empty) and lets the IPage it returns write the response. */
    protected String callDefault(String funcCode) throws Exception {
        String func = funcCode == null || funcCode.isEmpty() ? "execute" : funcCode;
        Method method = this.getClass().getMethod(func);
        Object result;
        try {
            result = method.invoke(this);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception)
                throw (Exception) e.getCause();
            throw e;
        }
        if (result instanceof IPage) {
            IPage page = (IPage) result;
            if (page instanceof RedirectPage && page.getForm() == null)
                ((RedirectPage) page).setForm(this);
            return page.execute();
        }
        return result instanceof String ? (String) result : null;
    }

}
