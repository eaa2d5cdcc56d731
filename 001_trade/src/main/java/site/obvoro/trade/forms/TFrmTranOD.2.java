package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-09")
@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
public class TFrmTranOD extends CustomForm implements ShoppingForm {

    public static interface TFrmTranOD_searchMaterialsImpl extends PluginsImpl {
        void searchMaterials_addExportUrl(IHandle handle, UISheetExportUrl section, ServiceSign client);
    }

    public IPage searchMaterials() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/ord/od/TFrmTranOD_searchMaterials.js");
        jspPage.addScriptCode(html -> {
            html.println("page_main();");
        });

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("用料齐套查询");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("用于查询产品是否欠料");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranOD.searchMaterials")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranOD.searchMaterials").buffer(buff).dataRow(new DataRow()).strict(false);
            // The customer field is hidden by default on phones. On other clients it is shown on
            // demand and uses the PC template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchMaterials_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchMaterials_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();

            String pid = getRequest().getParameter("pid");
            if (getClient().isPhone())
                search.dataRow().setValue("IsPhone_", true);
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(formStyle.getCodeName("商品编号", "PartCode_",
                            DialogConfig.showProductDialog())));
            search.addBlock(formStyle.getString("试算数量", "Num_"));
            // The trial quantity defaults to 1. It is set before readAll so a submitted or
            // buffered value can replace it.
            search.dataRow().setValue("Num_", 1);
            search.addBlock(formStyle.getCodeName("适用客户", "CusCode_", DialogConfig.showCusDialog())
                    .placeholder("请点击获取客户")).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            DataSet dataOut = new DataSet();
            ServiceSign svr = null;
            // The query runs only on an explicit submit or on paging. The first visit shows an
            // empty grid, which keeps the service from being called with the default form values.
            if (!Utils.isEmpty(getRequest().getParameter("submit"))
                    || !Utils.isEmpty(getRequest().getParameter("pageno"))) {
                svr = TradeServices.TAppTranOD.searchMaterials.callLocal(this, search.dataRow());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            OperaField col0 = new OperaField(grid);
            col0.setWidth(2);
            col0.setField("opera2");
            col0.setName("");
            col0.createUrl((record, url) -> {
                // Only rows that have an IsPartCode_ get a "+" link. It reloads this page for that
                // part, using the row's NeedNum_ as the trial quantity, so the materials tree can
                // be drilled into level by level.
                if (!Utils.isEmpty(record.getString("IsPartCode_"))) {
                    col0.setValue("+");
                    String url1 = String.format(
                            "TFrmTranOD.searchMaterials?PartCode_=%s&Num_=%s&submit=true",
                            record.getString("IsPartCode_"), record.getString("NeedNum_"));
                    // 明细行标识：上级行标识加当前行号
                    String it1 = (pid == null ? "" : pid + "-") + record.dataSet().recNo();
                    // Each record's tree id and drill-down url are escaped before being placed
                    // inside single-quoted JavaScript string arguments, so a quote or backslash
                    // cannot end the literal.
                    url.setSite(String.format("javascript:showBillDetailed('%s','%s')", escapeJsString(it1),
                            escapeJsString(url1)))
                            .setCssStyle("font-size: 1.6rem");
                } else {
                    col0.setValue("");
                }
            });
            ItField it = new ItField(grid);
            StringField col8 = new StringField(grid, "品牌", "Brand_", 5);
            StringField col9 = new StringField(grid, "类别", "class", 6);
            col9.createText((record, html) -> {
                        // The category shows the deepest non-empty level with its parents.
                        // Class1-Class2-Class3 when Class3_ is set, Class1-Class2 when only
                        // Class2_ is set, otherwise Class1 alone.
                        if (!Utils.isEmpty(record.getString("Class3_")))
                            html.print("%s-%s-%s", record.getString("Class1_"),
                                    record.getString("Class2_"), record.getString("Class3_"));
                        else if (!Utils.isEmpty(record.getString("Class2_")))
                            html.print("%s-%s", record.getString("Class1_"), record.getString("Class2_"));
                        else
                            html.print("%s", record.getString("Class1_"));
                    });
            StringField col = new StringField(grid, "料号", "PartCode_", 4);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col3 = new DoubleField(grid, "库存", "Stock_", 3);
            DoubleField col4 = new DoubleField(grid, "待领料量", "PlanNum_", 3);
            DoubleField col10 = new DoubleField(grid, "待进货量", "PurNum_", 3);
            DoubleField col11 = new DoubleField(grid, "待生产量", "MakeNum_", 3);
            DoubleField col5 = new DoubleField(grid, "可用量", "balanceNum", 3);
            DoubleField col6 = new DoubleField(grid, "需求数量", "NeedNum_", 3);
            ReportOptions report = new ReportOptions(this);
            TUserUPControl showInUP = report.getShowInUP();
            DoubleField col7 = null;
            // The cost column is created only when the user's price-visibility setting is not
            // upHide. When it is upHide, col7 stays null and is still handed to the phone layout.
            if (showInUP != TUserUPControl.upHide) {
                col7 = new DoubleField(grid, "成本", "CostUP_", 3);
            }

            // Phones get a fixed stacked layout. Other clients let GridColumnsManager apply the
            // user's saved column setup, which is edited through setExecuteSearchMaterials.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col9).setTable(true);
                grid.addLine().addItem(col, col8).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            } else {
                List<AbstractField> items = new ArrayList<>();
                items.add(col8);
                items.add(col9);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The last argument tells the manager whether the grid has any rows.
                gcm.loadFromMongo("TFrmTranOD.searchMaterials", items, grid.dataSet().size() > 0);
            }

            // 工具栏
            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName("表格自定义")
                    .setSite("TFrmTranOD.setExecuteSearchMaterials");
            UISheetExportUrl section2 = new UISheetExportUrl( toolbar);
            if (!Utils.isEmpty(getRequest().getParameter("submit"))
                    || !Utils.isEmpty(getRequest().getParameter("pageno"))) {
                UrlRecord url2 = section2.addUrl();
                url2.setName("导出execl").setSite("TFrmTranOD.exportMaterials");
                // svr is only set when submit or pageno is present, and the same check guards this
                // block, so svr is non-null here. The failing case already returned early.
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());
            }
            List<TFrmTranOD_searchMaterialsImpl> plugins = PluginsFactory.getPluginsList(this,
                    TFrmTranOD_searchMaterialsImpl.class);
            for (TFrmTranOD_searchMaterialsImpl item : plugins) {
                // Plugins can receive a null svr when the page is opened without submit or pageno,
                // so they must handle that case.
                item.searchMaterials_addExportUrl(this, section2, svr);
            }

            // A message left in the user's form buffer is shown once and then cleared, so it does
            // not appear again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-'
                    || c == '_' || c == '.')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * This is the column-customization page for the materials query. Its owner page and menu path
     * point back to searchMaterials.
     */
    public IPage setExecuteSearchMaterials() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TFrmTranOD", "销售订单");
        page.addMenuPath("TFrmTranOD.searchMaterials", "用料齐套查询");
        page.setOwnerPage("TFrmTranOD.searchMaterials");
        page.setAction("TFrmTranOD.setExecuteSearchMaterials");
        page.call();
        return page;
    }

    public IPage exportMaterials() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranOD", "TFrmTranOD.exportMaterials");
    }

    public IPage exportMakeInform() throws WorkingException {
        String exportKey = getRequest().getParameter("exportKey");
        // The export parameters are read from a per-user buffer keyed by exportKey. If that buffer
        // is empty, the queue exports with its default input.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(),
                 exportKey)) {
            ExportExcelQueue queue = new ExportExcelQueue(this);
            if (!buff.isNull()) {
                DataSet dataIn = new DataSet();
                dataIn.setJson(buff.getString("data"));
                queue.setDataIn(dataIn);
            }
            return queue.export("TFrmTranOD", "TFrmTranOD.exportMakeInform");
        }
    }

    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranOD", "TFrmTranOD.exportList");
    }

    public IPage exportDetail() throws WorkingException {
        // Detail export loads its rows through the getDetailData service, not the queue's default
        // download service.
        return new ExportExcelQueue(this).setDownloadService(TradeServices.TAppTranOD.getDetailData)
                .export("TFrmTranOD", "TFrmTranOD.exportDetail");
    }

    // 修改页面的插件扩展接口
    public static interface TFrmTranOD_modifyImpl extends PluginsImpl {
        void modify_attachPrintReport(UISheetUrl section, DataRow head, ExportFile file);

        void modify_addGridColumn(DataGrid grid, TUserUPControl showInUP);

        void modify_phone_attachColumn(DataGrid grid, List<StringField> list);
        /**
         * This hook is optional. The empty default lets plugins implement only the other three
         * methods.
         */
        default void modify_attachUrl(UISheetUrl section1, DataSet dataOut) {

        }
    }

    // 删除表体自定义
    public static interface TFrmTranOD_deleteBodyImpl extends PluginsImpl {
        void deleteBody_deleteOther(IHandle handle, String bodyUID, String tableName);
    }
}
