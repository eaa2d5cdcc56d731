package cn.cerc.mis.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import cn.cerc.db.core.IHandle;

/** Stand-in for the framework's IForm (outside code): a page bean run by /forms/&lt;id&gt;[.&lt;func&gt;]. */
public interface IForm extends IHandle {

    String getId();

    void setId(String id);

    HttpServletRequest getRequest();

    void setRequest(HttpServletRequest request);

    HttpServletResponse getResponse();

    void setResponse(HttpServletResponse response);

    AppClient getClient();

    String getParam(String key, String def);

    IPage execute() throws Exception;
}
