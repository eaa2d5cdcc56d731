package cn.cerc.ui.mvc;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;

/** Stand-in for the framework's AbstractPage (outside code): the base of a page, a component tree that a form returns and that writes the response. */
public abstract class AbstractPage extends UIComponent implements IPage {

    public AbstractPage() {
        super();
    }

    public AbstractPage(UIComponent owner) {
        super(owner);
    }

    /** The request parameter of that name, kept in the buffer; the buffer's value when the request lacks it. */
    public String getValue(MemoryBuffer buff, String key) {
        IForm form = getForm();
        HttpServletRequest request = form != null ? form.getRequest() : getRequest();
        String value = request == null ? null : request.getParameter(key);
        if (value != null) {
            buff.setValue(key, value);
            return value;
        }
        return buff.getString(key);
    }
}
