/*
 * Lists, for each receiving customer, how many draft sales documents fall in a date range, and
 * lets the user merge drafts of one customer. `execute` reads the search fields through a per-user
 * buffer, calls `searchDraftBCNum` and links each count to `detail` with that customer's code.
 * `detail` reuses the search buffer's date range, calls `searchDraftDetail` and renders checkboxes
 * inside `form2`, which posts to `merge`. `merge` makes the lowest checked number the target,
 * sends the rest to `mergeBC`, stores the outcome in the detail buffer and redirects back to
 * `detail`, which shows it once.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope gives each bean lookup a fresh instance, so per-request state on the form is not
 * shared between requests.
 */
@Webform(module = "TOrd", name = "合并销售单", group = MenuGroupEnum.选购菜单)
@Permission("sell.stock.out.wholesale")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmMergeBC extends CustomForm {

    /**
     * Builds the customer/date search form, runs the count query and renders one grid row per
     * customer with a link into the detail page.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("默认查询当天往前30天以及当天往后30天这个范围内，所有收货客户存在2笔及以上的销售单草稿数量，点击数量链接，可进行销售单合并");

        // The buffer is keyed by user code and "FrmMergeBC"; `detail` opens the same key to pick
        // up the date range the user last searched with.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMergeBC")) {
            jspPage.addScriptCode(html -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            // With `strict(false)` the form does not insist that every field is defined before
            // values are read into its row.
            search.buffer(buff).action("FrmMergeBC")
                    .dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getCodeName("收货客户", "RecCode_",
                                    DialogConfig.showCusDialog()).
                            placeholder("请点击获取收货客户")));
            search.addBlock(style
                    .getDateRange("单据日期", "DateFrom_", "DateTo_")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            // The defaults are written before `loadConfig` and `readAll`, so values read from the
            // request can replace them; if today is day D, the default range is D-30 to D+30, 61
            // days inclusive.
            search.dataRow().setValue("DateFrom_", new FastDate().inc(Datetime.DateType.Day, -30).getDate());
            search.dataRow().setValue("DateTo_", new FastDate().inc(Datetime.DateType.Day, 30).getDate());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The whole search row goes to the service, including `RecCode_`, which is blank when
            // no customer was picked.
            ServiceSign svr = TradeServices.TAppTranBC.searchDraftBCNum.callLocal(this, search.dataRow());
            // On failure the page returns with only the message and no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户简称", "RecCode_", "RecName");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "销售单草稿", "Num_");
            // Each count links to the detail page, carrying that row's `RecCode_` as `recCode`.
            col2.createUrl((ds, link) -> link.setSite("FrmMergeBC.detail").putParam("recCode", ds.getString("RecCode_")));
            // Only phones get an explicit two-line layout; otherwise the columns appear in the
            // order they were created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Shows one customer's draft documents with checkboxes for merging, plus any message left by
     * `merge`.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("合并明细");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("合并", "javascript: submitForm('form2');");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("此处明细以单号升序排序，进行销售单合并的时候会把后面的单合并到前面的单中，"
                + "如勾选第1，2，3进行合并，则2，3中的明细会合并到1当中，合并后2，3会作废");

        // Two buffers are open: this page's own, which holds `recCode` and `msg`, and the search
        // page's, which holds the date range.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMergeBC.detail")) {
            try (MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMergeBC")) {
                jspPage.addScriptCode(html -> html.println("trCheck();"));
                ReportOptions report = new ReportOptions(this);
                // Amounts are shown unless the user's wholesale price option equals `upHide`.
                boolean showWholesaleUP = report.getShowWholesaleUP() != TUserUPControl.upHide;
                String recCode = jspPage.getValue(buff, "recCode");
                String dateFrom = jspPage.getValue(buffSearch, "DateFrom_");
                String dateTo = jspPage.getValue(buffSearch, "DateTo_");
                //缓存没有信息的话就默认
                if ("".equals(dateFrom)) {
                    dateFrom = new FastDate().inc(Datetime.DateType.Day, -30).getDate();
                    dateTo = new FastDate().inc(Datetime.DateType.Day, 30).getDate();
                }

                ServiceSign svr = TradeServices.TAppTranBC.searchDraftDetail.callLocal(this, DataRow.of(
                        "RecCode_", recCode,
                        "DateFrom_", dateFrom,
                        "DateTo_", dateTo));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // The id "form2" matches the footer button's `submitForm('form2')`, and the action
                // sends the checked rows to `merge`.
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setAction("FrmMergeBC.merge");
                form2.setId("form2");
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                StringField select = new StringField(grid, "选择", "checkbox", 2);
                select.setAlign("center").setShortName("");
                // Each checkbox carries the document number as its value under the name
                // "checkBoxName", the same name the footer check-all targets and `merge` reads
                // from the request.
                select.createText((ds, html) -> html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"%s\"/>",
                        "checkBoxName", "checkBoxName", ds.getString("TBNo_")));
                ItField it = new ItField(grid);
                TBNoField col1 = new TBNoField(grid, "销售单号", "TBNo_", "Status_");
                col1.setShortName("");
                // The document number links to the edit page for that document.
                col1.createUrl((ds, link) -> {
                    link.setSite("TFrmTranBC.modify");
                    link.putParam("tbNo", ds.getString("TBNo_"));
                });
                DateField col2 = new DateField(grid, "出货日期", "TBDate_");
                CusField col3 = new CusField(grid, "收货客户", "RecCode_", "RecName");
                UserField col4 = new UserField(grid, "业务人员", "SalesCode_", "SalesName");
                // `col5` stays null when amounts are hidden, so no amount column is created.
                DoubleField col5 = null;
                if (showWholesaleUP) {
                    col5 = new DoubleField(grid, "总金额", "TOriAmount_", 4);
                }
                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                }

                // `merge` leaves its result in `msg` before redirecting; clearing it after display
                // means a reload does not show it again.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }

        return jspPage;
    }

    /**
     * Collects the checked numbers, merges all of them into the lowest one and returns to the
     * detail page with a result message.
     */
    public IPage merge() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMergeBC.detail")) {
            String[] tbNos = this.getRequest().getParameterValues("checkBoxName");
            // With nothing checked, no service call is made; the message is stored and the user is
            // sent back.
            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", "请先勾选需进行合并的记录！");
                return new RedirectPage(this, "FrmMergeBC.detail");
            }

            // One row per checked number, held in `MergeTBNo`.
            DataSet dataIn = new DataSet();
            for (String tbNo : tbNos) {
                dataIn.append();
                dataIn.setValue("MergeTBNo", tbNo);
            }
            //排序
            dataIn.setSort("MergeTBNo");
            //第一张单作为合并目标
            dataIn.first();
            String tbNo = dataIn.getString("MergeTBNo");
            // The target travels in the head as `TBNo_`, separate from the rows to be merged into
            // it.
            dataIn.head().setValue("TBNo_", tbNo);
            //其余单号合并到目标单中
            dataIn.delete();
            // Builds the list for the message, e.g. "B,C," with a trailing comma; if only one box
            // was checked the body is empty and the list is blank.
            dataIn.first();
            String str = "";
            while (dataIn.fetch()) {
                str += dataIn.getString("MergeTBNo") + ",";
            }
            String msg = String.format("单号 %s 已合并到单号 %s 中！", str, tbNo);

            // The service receives the target in the head and the documents to merge in the body
            // rows.
            ServiceSign svr = TradeServices.TAppTranBC.mergeBC.callLocal(this, dataIn);
            // Either the service's error or the success text is stored for `detail` to show after
            // the redirect.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", msg);
            }
            return new RedirectPage(this, "FrmMergeBC.detail");
        }
    }

    /**
     * Routes the requested function id through the inherited default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
