/*
 * Builds a whole HTML document for a form: a header, an optional toolbar, then a main area with
 * the message, the content area, registered ownerless components and appended HTML, followed by an
 * optional footer and load-time scripts. The form is set at construction or through setForm and
 * serves as origin for the page, toolbar, content and footer. It also supplies the request used
 * for messages and parameters. Callers fill the parts and register files and scripts before
 * execute, which renders everything into one string in a single pass.
 */
package site.obvoro.common.ui.page;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.AbstractPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.servlet.ServletException;

import site.obvoro.common.ui.parts.UIContent;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 页面布局：页头（标题、地址栏）、工具栏（说明、链接、导出）、内容区、页脚（按钮）与提示消息，以 HTML 输出
 */
public abstract class UIPage extends AbstractPage implements IPage {
    /**
     * Request attribute key that hands the message to whichever page renders later in the same
     * request.
     */
    private static final String MESSAGE = UIPage.class.getName() + ".message";
    private IForm form;
    private final UIHeader header;
    private final UIToolbar toolBar;
    private final UIContent content;
    private final UIFooter footer;
    private String message;
    /**
     * setMessage resets this flag and showError sets it afterwards, so the order of those two
     * calls matters.
     */
    private boolean error;
    private String searchWaitingId;
    private String jspFile;
    private boolean showHeader = true;
    private boolean showNav = true;
    private boolean showAside = true;
    private final List<String> cssFiles = new ArrayList<>();
    private final List<String> scriptFiles = new ArrayList<>();
    /**
     * Printed inside a script tag in the head, after the script files.
     */
    private final List<Consumer<HtmlWriter>> scriptFunctions = new ArrayList<>();
    /**
     * Printed inside the window load handler, so they run after the page has loaded.
     */
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();
    /**
     * Printed after the content area and the registered components, still inside main.
     */
    private final List<Consumer<HtmlWriter>> contents = new ArrayList<>();
    /**
     * Insertion-ordered; output walks the values in this order.
     */
    private final Map<String, Object> items = new LinkedHashMap<>();

    public UIPage() {
        this(null);
    }

    /**
     * Only the header takes this page as owner. The toolbar, content and footer are built with
     * no-arg constructors, get the form as origin, and are written explicitly by output.
     */
    public UIPage(IForm form) {
        super();
        this.form = form;
        setOrigin(form);
        this.header = new UIHeader(this);
        this.toolBar = new UIToolbar();
        this.toolBar.setOrigin(form);
        this.content = new UIContent();
        this.content.setOrigin(form);
        this.footer = new UIFooter();
        this.footer.setOrigin(form);
    }

    @Override
    public IForm getForm() {
        return form;
    }

    /**
     * Updates the origin of the page, toolbar, content and footer together; the header is not
     * touched here.
     */
    public UIPage setForm(IForm form) {
        this.form = form;
        setOrigin(form);
        this.toolBar.setOrigin(form);
        this.content.setOrigin(form);
        this.footer.setOrigin(form);
        return this;
    }

    public UIPage getDocument() {
        return this;
    }

    public UIHeader getHeader() {
        return header;
    }

    public UIToolbar getToolBar() {
        return toolBar;
    }

    public UIToolbar getToolBar(IForm form) {
        return toolBar;
    }

    public UIContent getContent() {
        return content;
    }

    public UIFooter getFooter() {
        return footer;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 设置提示消息（程序所写的 HTML），同时留给本次请求最终显示的页面
     */
    public UIPage setMessage(String message) {
        this.message = message;
        this.error = false;
        // Without a form or a request, the message stays with this page only.
        if (form != null && form.getRequest() != null)
            form.getRequest().setAttribute(MESSAGE, message);
        return this;
    }

    /**
     * 显示错误信息，返回本页面
     */
    public UIPage showError(String message) {
        // setMessage clears the error flag, so the flag must be set after it.
        setMessage(message);
        this.error = true;
        return this;
    }

    public boolean isPhone() {
        return form != null && form.getClient() != null && form.getClient().isPhone();
    }

    /**
     * 取请求参数的值并存入缓存；请求中未提供时取缓存中的值
     */
    public String getValue(MemoryBuffer buff, String key) {
        // Example: a request with key=abc stores abc in the buffer and returns it, and a later
        // request without key returns abc from the buffer. An empty parameter still counts as
        // given and overwrites the buffer.
        String value = form == null || form.getRequest() == null ? null : form.getRequest().getParameter(key);
        if (value != null) {
            buff.setValue(key, value);
            return value;
        }
        return buff.getString(key);
    }

    /**
     * 在内容区建立查询表单，其查询条件保存于所给缓存
     */
    public UIFormHorizontal createSearch(MemoryBuffer buff) {
        UIFormHorizontal search = new UIFormHorizontal(content);
        search.setBuffer(buff);
        return search;
    }

    /**
     * 在内容区建立查询表单，不保存查询条件
     */
    public UIFormHorizontal createSearch() {
        // This form has no buffer, so its readAll reads only the request.
        return new UIFormHorizontal(content);
    }

    /**
     * 在内容区建立录入表单
     */
    public UIFormVertical createForm() {
        UIFormVertical form = new UIFormVertical(content);
        // Every form made here gets the id search, which setSearchWaitingId can name.
        form.setId("search");
        return form;
    }

    /**
     * 在所给组件中建立显示数据集的表格
     */
    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        DataGrid grid = new DataGrid(owner);
        grid.setDataSet(dataSet);
        return grid;
    }

    public UIPage addCssFile(String file) {
        // A duplicate is ignored and the first position is kept; files print in the order first
        // added.
        if (!cssFiles.contains(file))
            cssFiles.add(file);
        return this;
    }

    public UIPage addScriptFile(String file) {
        if (!scriptFiles.contains(file))
            scriptFiles.add(file);
        return this;
    }

    /**
     * 页面载入后执行的脚本
     */
    public UIPage addScriptCode(Consumer<HtmlWriter> code) {
        scriptCodes.add(code);
        return this;
    }

    /**
     * 页面的脚本函数
     */
    public UIPage addScriptFunction(Consumer<HtmlWriter> function) {
        scriptFunctions.add(function);
        return this;
    }

    /**
     * 在内容区之后追加 HTML
     */
    public UIPage appendContent(Consumer<HtmlWriter> html) {
        contents.add(html);
        return this;
    }

    /**
     * 登记页面的数据项；尚未放入页面的组件附于内容区之后输出
     */
    public UIPage add(String key, Object value) {
        // A later put with the same key replaces the value in its original position. Output prints
        // only UIComponent values that have no owner; other values are just stored for get.
        items.put(key, value);
        return this;
    }

    public Object get(String key) {
        return items.get(key);
    }

    public String getJspFile() {
        return jspFile;
    }

    public UIPage setJspFile(String jspFile) {
        this.jspFile = jspFile;
        return this;
    }

    /**
     * 查询时显示等待提示的表单
     */
    public UIPage setSearchWaitingId(String searchWaitingId) {
        this.searchWaitingId = searchWaitingId;
        return this;
    }

    public void disableHeader() {
        this.showHeader = false;
    }

    public void disableNav() {
        this.showNav = false;
    }

    public void disableAside() {
        this.showAside = false;
    }

    protected String getTitle() {
        return header.getPageTitle();
    }

    @Override
    public String execute() throws ServletException, IOException {
        // Renders the whole document into a fresh writer and returns it as a string.
        HtmlWriter html = new HtmlWriter();
        output(html);
        return html.toString();
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<!DOCTYPE html>");
        html.println("<html>");
        html.println("<head>");
        html.println("<meta charset=\"utf-8\">");
        html.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        // The title comes from the header and is escaped.
        html.println("<title>%s</title>", UIComponent.escape(getTitle()));
        for (String file : cssFiles)
            html.println("<link rel=\"stylesheet\" href=\"%s\">", UIComponent.escape(file));
        html.println("<script src=\"/webjars/jquery/3.7.1/jquery.min.js\"></script>");
        html.println("<script src=\"js/page.js\"></script>");
        html.println("<script>");
        // submitForm sets hidden opera and submit inputs to the operation, creating them if needed
        // and defaulting to submit. It can also change the action. It then submits through the
        // prototype method, because the input named submit would shadow form.submit.
        html.println("function submitForm(formId, opera, action) {");
        html.println("  var form = document.getElementById(formId);");
        html.println("  if (!form) return;");
        html.println("  if (true) { if (opera === undefined) opera = 'submit';");
        html.println("    ['opera', 'submit'].forEach(function (name) {");
        html.println("      var input = form.querySelector('input[type=\"hidden\"][name=\"' + name + '\"]');");
        html.println("      if (!input) { input = document.createElement('input'); input.type = 'hidden'; input.name = name; form.appendChild(input); }");
        html.println("      input.value = opera;");
        html.println("    });");
        html.println("  }");
        html.println("  if (action) form.action = action;");
        html.println("  HTMLFormElement.prototype.submit.call(form);");
        html.println("}");
        // Used by the footer's check-all box to tick or clear every element with the given name.
        html.println("function checkAll(checked, name) {");
        html.println("  document.getElementsByName(name).forEach(function (item) { item.checked = checked; });");
        html.println("}");
        html.println("</script>");
        for (String file : scriptFiles)
            html.println("<script src=\"%s\"></script>", UIComponent.escape(file));
        // the page's own functions after its script files, so that they stand over the files' functions of the same name
        if (!scriptFunctions.isEmpty()) {
            html.println("<script>");
            for (Consumer<HtmlWriter> item : scriptFunctions)
                item.accept(html);
            html.println("</script>");
        }
        html.println("</head>");
        html.print("<body");
        // The body carries the page's own properties, such as the CSS class set by subclasses.
        outputPropertys(html);
        html.println(">");
        if (showHeader)
            header.output(html, showNav);
        // The toolbar shows only when the aside is enabled and the toolbar has at least one
        // component.
        if (showAside && toolBar.getComponentCount() > 0)
            toolBar.output(html);
        html.println("<main>");
        // 本页面未设置提示消息时，显示同一请求中其它页面所设置的
        String message = this.message == null && form != null && form.getRequest() != null
                ? (String) form.getRequest().getAttribute(MESSAGE) : this.message;
        // A null or empty message prints nothing. The message is written as HTML, and the error
        // class is added after showError.
        if (message != null && !"".equals(message))
            html.println("<div class=\"message%s\" id=\"message\">%s</div>", error ? " error" : "", message);
        content.output(html);
        // Only registered components without an owner print here; owned ones are left to their
        // owner.
        for (Object item : items.values()) {
            if (item instanceof UIComponent && ((UIComponent) item).getOwner() == null)
                ((UIComponent) item).output(html);
        }
        for (Consumer<HtmlWriter> item : contents)
            item.accept(html);
        html.println("</main>");
        // The footer prints if it has buttons or if its operation area has components; a check-all
        // target alone does not show it.
        if (footer.getComponentCount() > 0 || footer.getOperation().getComponentCount() > 0)
            footer.output(html);
        html.println("<script>");
        html.println("window.addEventListener('load', function () {");
        // When a waiting id is set, submitting that form appends a waiting tip. If no element has
        // that id, nothing happens.
        if (searchWaitingId != null && !"".equals(searchWaitingId)) {
            html.println("  var search = document.getElementById('%s');", UIComponent.escape(searchWaitingId));
            html.println("  if (search) search.addEventListener('submit', function () {");
            html.println("    var tip = document.createElement('div'); tip.className = 'waiting';");
            html.println("    tip.innerText = '正在查询，请稍候...'; search.appendChild(tip);");
            html.println("  });");
        }
        // Load-time code runs after the waiting hook is attached, inside the same handler.
        for (Consumer<HtmlWriter> item : scriptCodes)
            item.accept(html);
        html.println("});");
        html.println("</script>");
        html.println("</body>");
        html.println("</html>");
    }

}
