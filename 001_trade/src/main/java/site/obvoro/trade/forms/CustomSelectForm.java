/*
 * Shared base for pages where the user picks one record. A caller fills a per-user buffer named
 * after the concrete page class. This page reads its return page, title and target from that
 * buffer, runs the subclass's search with the typed text, and shows a grid whose 选择 link sends the
 * row's code to the target. Subclasses supply search and the columns and may build their queries
 * with open or openLevels. getFilter keeps a URL filter in the buffer so that later searches reuse
 * it.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.SqlWhere.LinkOptionEnum;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;

/**
 * 选择页面（SelectCusInfo、SelectSupInfo 等）的共同部分：调用页面先在以本页名称为名的缓存中写入
 * selectTarget（选定后转向的页面）、proirPage（返回的页面）、selectTitle（标题）及筛选条件（如 salesMode），
 * 再转向本页；本页按编号或名称查询列出资料，每行链接至 selectTarget，并带上该行的编号
 */
public abstract class CustomSelectForm extends CustomForm {
    /**
     * Caps the rows fetched by open and the distinct codes produced by openLevels.
     */
    private static final int MAX_RECORD = 500;

    /**
     * 按查询条件取得资料，searchText 为编号或名称的一部分（可为空），buff 为调用页面写入的缓存
     */
    protected abstract DataSet search(MemoryBuffer buff, String searchText);

    /**
     * 资料表格的栏位
     */
    protected abstract void initColumns(DataGrid grid);

    /**
     * 选定后转向的页面
     */
    protected String getSelectTarget(MemoryBuffer buff) {
        return buff.getString("selectTarget");
    }

    /**
     * 选定后转向的页面读取编号所用的参数名
     */
    protected String getParamName() {
        return "code";
    }

    /**
     * 编号所在的栏位
     */
    protected String getCodeField() {
        return "Code_";
    }

    @Override
    public IPage execute() {
        // The simple class name is both the buffer key and the search form's action, so a submit
        // returns to this page with the same buffer.
        String formId = getClass().getSimpleName();
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId)) {
            UIHeader header = jspPage.getHeader();
            // The return link appears only when a prior page was stored.
            if (!"".equals(buff.getString("proirPage")))
                header.addLeftMenu(buff.getString("proirPage"), "返回");
            header.setPageTitle(buff.getString("selectTitle"));

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction(formId);
            new StringField(search, "查询条件", "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // Trimming makes blank input "", and open then adds no text condition.
            DataSet dataSet = search(buff, search.current().getString("SearchText_").trim());
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            new ItField(grid);
            // The target is read once, so every row's link goes to the same page with its own code
            // under getParamName.
            String selectTarget = getSelectTarget(buff);
            OperaField opera = new OperaField(grid);
            opera.setValue("选择").setShortName("");
            opera.createUrl((row, url) -> {
                url.setSite(selectTarget);
                url.putParam(getParamName(), row.getString(getCodeField()));
            });
            initColumns(grid);

            // A message left in the buffer is shown once and then cleared. The not-found notice
            // appears only when there is no such message and the result is empty.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            } else if (dataSet.eof())
                jspPage.setMessage("没有找到符合条件的资料");
        }
        return jspPage;
    }

    /**
     * 筛选条件 name：对话框以网址参数给出时（如 SelectCusInfo?salesMode=0）取之，并存入缓存供本页再查询时沿用；
     * 否则取缓存中（调用页面写入）的值
     */
    protected String getFilter(MemoryBuffer buff, String name) {
        String value = getRequest().getParameter(name);
        if (value != null)
            buff.setValue(name, value);
        return buff.getString(name);
    }

    /**
     * 查询本帐套 table 中的资料：companyField 为帐套栏位，searchText 非空时按 searchFields 任一栏位模糊查询，
     * filter 另加筛选条件
     */
    protected MysqlQuery open(String table, String companyField, String searchText, String[] searchFields,
            Consumer<SqlWhere> filter) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", table);
        SqlWhere where = query.addWhere().eq(companyField, getCorpNo());
        // filter is always called, so it must not be null. Its conditions join the company
        // condition before the text group.
        filter.accept(where);
        if (!"".equals(searchText)) {
            // The text becomes one AND group holding one OR'd LIKE per search field.
            SqlWhere any = where.AND();
            for (String field : searchFields)
                any.or().like(field, searchText, LinkOptionEnum.All);
        }
        where.build();
        // Rows are ordered by the first search field, so searchFields needs at least one entry.
        query.add("order by %s", searchFields[0]);
        query.setMaximum(MAX_RECORD);
        query.openReadonly();
        return query;
    }

    /**
     * table 中逐级栏位 fields（如大类、中类、小类）的值：每个不重复、非空的前几级一行，Code_ 为以 -> 相连的各级；
     * companyField 不为 null 时只取本帐套的，searchText 非空时只取 Code_ 含有它的
     */
    protected DataSet openLevels(String table, String companyField, String searchText, String... fields) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select distinct %s from %s", String.join(",", fields), table);
        if (companyField != null)
            query.addWhere().eq(companyField, getCorpNo()).build();
        query.add("order by %s", String.join(",", fields));
        query.openReadonly();
        DataSet dataSet = new DataSet();
        Set<String> codes = new LinkedHashSet<>();
        // Builds each row's code level by level and stops at the first empty level. searchText
        // must not be null, since contains is called on it.
        while (query.fetch()) {
            String code = "";
            for (String field : fields) {
                String value = query.getString(field);
                if ("".equals(value))
                    break;
                code = "".equals(code) ? value : code + "->" + value;
                // Example: rows (A,B) and (A,C) yield A, A->B and A->C. A comes only once because
                // the set rejects it the second time.
                if (code.contains(searchText) && codes.size() < MAX_RECORD && codes.add(code))
                    dataSet.append().setValue("Code_", code);
            }
        }
        return dataSet;
    }

}
