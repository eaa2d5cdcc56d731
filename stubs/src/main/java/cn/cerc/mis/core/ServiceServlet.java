package cn.cerc.mis.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.RequestMapping;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.security.CustomSession;

/**
 * Stand-in for the framework's service addresses (outside code): /services/&lt;Svc&gt;.&lt;method&gt; runs
 * the method of the service bean Svc through LocalService, with the session of the signed-in user
 * (see FormServlet.signIn), for a service that implements an interface of the service addresses
 * (@RequestMapping("/services/Svc")) which declares that method. The request's data (parameter
 * dataIn, else the body) is read as DataSet JSON; the answer is the JSON of the service's DataSet.
 */
public class ServiceServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding("UTF-8");
        response.setContentType("application/json;charset=utf-8");
        CustomSession session = FormServlet.getSession(request);
        if (session == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.getWriter().print(new DataSet().setState(0).setMessage("请先登录").json());
            return;
        }
        String service = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        int point = service.lastIndexOf('.');
        Object bean = point > 0 ? Application.findBean(service.substring(0, point)) : null;
        if (bean == null || !isPublished(bean.getClass(), service.substring(0, point), service.substring(point + 1))) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            response.getWriter().print(new DataSet().setState(0).setMessage("找不到服务：" + service).json());
            return;
        }
        String data = request.getParameter("dataIn");
        if (data == null)
            data = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        DataSet dataOut = LocalService.call(new Handle(session), service, new DataSet().setJson(data));
        response.getWriter().print(dataOut.json());
    }

    /** Whether an interface of the class with the address /services/&lt;beanId&gt; declares the method. */
    private static boolean isPublished(Class<?> clazz, String beanId, String method) {
        for (Class<?> type : ClassUtils.getAllInterfacesForClassAsSet(clazz)) {
            RequestMapping mapping = type.getAnnotation(RequestMapping.class);
            if (mapping != null && Arrays.asList(mapping.value()).contains("/services/" + beanId)
                    && Arrays.stream(type.getDeclaredMethods()).anyMatch(item -> item.getName().equals(method)))
                return true;
        }
        return false;
    }
}
