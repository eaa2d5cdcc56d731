package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "王五", name = "赵六", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    public IPage searchOW() throws WorkingException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("查看出库申请单");
        page.addScriptFile("js/csm/outBound/FrmTranOW_modify.js");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranBC.modify")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                    getUserCode(), "TFrmTranBC.searchOW")) {

                // The values come from the modify form's buffer, so this page works both with
                // request parameters and when reopened without them.
                String tbNo = page.getValue(buff, "tbNo");
                String cwCode = page.getValue(buff, "cwCode");

                // An empty sale number goes back to the modify page with a message, and no remote
                // call is made.
                if (Utils.isEmpty(tbNo)) {
                    buff.setValue("msg", "销售单号不能为空！");
                    return new RedirectPage(this, "TFrmTranBC.modify");
                }

                // The warehouse must have an access record with status 2; otherwise a
                // WorkingException stops the page here, before anything is written to buff1.
                DataSet dataCsmAccess = EntityOne.open(this, CsmAccessEntity.class, where -> {
                    where.eq("wh_code_", cwCode);
                    where.eq("status_", 2);
                }).isEmptyThrow(() -> new WorkingException("未申请接入云仓，请先申请通过后再操作！")).dataSet();

                // This corporation number decides which remote tenant the download below runs
                // against, and it is kept for the print step.
                String corpNo = dataCsmAccess.getString("csm_corp_no_");

                // These two values are saved under the "TFrmTranBC.searchOW" buffer so sendOWPrint
                // can read them back after the user leaves this page.
                buff1.setValue("tbNo", tbNo);
                buff1.setValue("csm_corp_no_", corpNo);

                DataRow dataRow = new DataRow();
                dataRow.setValue("origin_no_", tbNo);

                // The remote call is signed with the cloud warehouse corporation's token, so the
                // outbound request is looked up by the sale number in that tenant's data.
                ServiceSign svr = CsmServices.SvrTranOW.download.callRemote(new RemoteToken(this, corpNo), dataRow);
                DataSet dataOW = svr.dataOut();

                // An empty result means no outbound request carries this sale number; the message
                // is put in the modify page's buffer so it shows after the redirect.
                if (dataOW.eof()) {
                    buff.setValue("msg", "出库申请单号未找到，请检查数据");
                    return new RedirectPage(this, "TFrmTranBC.modify");
                }

                // 构建头面板
                UIFormHorizontal form = page.createSearch(buff);
                // The header fields read from the downloaded head row, and the grid reads its
                // detail rows.
                form.setRecord(dataOW.head());
                new StringField(form, "单据状态", "status_").setHidden(true);
                new StringField(form, "出库申请单号", "tb_no_").setReadonly(true);
                new CodeNameField(form, "托管企业", "entrust_code_").setNameField("est_name_").setReadonly(true);
                new StringField(form, "单据日期", "tb_date_").setReadonly(true);
                new StringField(form, "存储仓别", "wh_code_").setReadonly(true);
                new CodeNameField(form, "付款客户", "cus_code_").setNameField("cus_name_").setReadonly(true);
                new StringField(form, "计划交期", "out_date_").setReadonly(true);
                new StringField(form, "管理编号", "manage_no_").setReadonly(true);
                new StringField(form, "备注", "remark_").setReadonly(true);
                new StringField(form, "物流公司", "logistics_").setReadonly(true);
                new StringField(form, "物流单号", "fast_mail_").setReadonly(true);
                new StringField(form, "货运方式", "freight_way_").setReadonly(true);
                new DoubleField(form.getExpender(), "总数量", "total_num_").setReadonly(true);
                new DoubleField(form.getExpender(), "总金额", "total_amount_").setReadonly(true);

                // 构建明细面板
                UIForm acForm = new UIForm(page.getContent());
                DataGrid grid = new DataGrid(acForm);
                grid.setDataSet(dataOW);
                grid.setId("grid");
                // A page size of 10000 keeps every detail line on one page, because this view has
                // no paging controls.
                grid.getPages().setPageSize(10000);

                StringField it = new StringField(grid, "序", "it_", 2);
                it.setAlign("center");
                it.setShortName("");
                StringField col1 = new StringField(grid, "品名规格", "part_code_", 4);
                col1.createText((record, html) -> {
                    html.print(record.getString("Desc_") + " " + record.getString("Spec_"));
                });
                col1.setReadonly(true);
                AbstractField col2 = new DoubleField(grid, "库存量", "stock_", 4).setReadonly(true);
                AbstractField col3 = new DoubleField(grid, "数量", "num_", 3).setReadonly(true);
                AbstractField col6 = new DoubleField(grid, "体积", "Volume_", 4).setReadonly(true);
                AbstractField col7 = new DoubleField(grid, "重量", "Weight_", 4).setReadonly(true);
                AbstractField col8 = new StringField(grid, "出库单号", "os_no_", 4).setReadonly(true);
                // On phones the columns are regrouped into stacked lines; on other clients the
                // grid keeps its plain column layout.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }
                // 构建下列表功能
                UIToolbar toolbar = page.getToolBar(this);
                // The export key ties the print request to this exact download result, so the
                // printed list matches what is on screen.
                ExportFile export = new ExportFile("SvrTranOW.download", svr.getExportKey());

                UISheetUrl section3 = new UISheetUrl(toolbar);
                section3.setCaption("打印清单");
                UrlRecord url = section3.addUrl();
                url.setSite("TFrmTranBC.sendOWPrint");
                url.setName("出库申请单");
                url.putParam("service", export.getService());
                url.putParam("key", export.getKey());
                // The print link passes the head's number and status so the print page gets the
                // values of the document that was found.
                url.putParam("tbNo", dataOW.head().getString("tb_no_"));
                url.putParam("status", dataOW.head().getString("status_"));
                url.putParam("class", "TExportTranOW");
                url.putParam("printClassName", "TRptTranOW");
                url.putParam("type", "TranOW");
            }
            return page;
        }
    }

    public IPage sendOWPrint() {

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.searchOW")) {

            // 获取请求参数
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            // The return link uses the number saved by searchOW in buff1, not the request
            // parameter, so the way back opens the document that was last viewed.
            String url = String.format("TFrmTranBC.searchOW?tbNo=%s", buff1.getString("tbNo"));
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.OW.name());
            buff.setValue("tableName", "outbound_apply_h");
            buff.setValue("lastUrl", url);
            buff.setValue("type", "");
            // In the print buffer, "service" holds the cloud warehouse corporation number, while
            // the JSON params below hold the export service name under the same key.
            buff.setValue("service", buff1.getString("csm_corp_no_"));

            // 使用 JSON 构建参数
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name from the request is used as a JSON key with the type as its
            // value. If that parameter is missing, the put call gets a null key.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("type", getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("className", getRequest().getParameter("class"));
            // All print parameters are stored as one JSON string, and FrmSendPrint reads the
            // command and params from its own buffer after the redirect.
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 查看销售单明细选择的批号明细
     */
    public IPage searchLotNoDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("查看批号明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看销售单明细选择的批号明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // The sale number is read from the modify page's buffer only, so this page shows lines
            // for whatever document that page last stored.
            String tbNo = buff.getString("tbNo");
            ServiceSign svr = StockServices.SvrLotNo.searchTBNoLotNoDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            // When the service fails, its message is shown on the page and no grid is built.
            if (svr.isFail(jspPage::setMessage))
                return jspPage;

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it = new ItField(grid);
            StringField col1 = new StringField(grid, "商品编号", "PartCode_", 6);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            StringField col3 = new StringField(grid, "英文品名", "EnDesc_", 6);
            StringField col4 = new StringField(grid, "批号", "LotNo_", 6);
            StringField col5 = new StringField(grid, "仓别", "CWCode_", 6);
            StringField col6 = new StringField(grid, "数量", "Num_", 6);
            // On phones the fields are regrouped into stacked lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
            return jspPage;
        }
    }

    /**
     * 查询销售记录明细变更
     *
     * @return 查询页面
     */
    public IPage saleLog() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.setPageTitle("销售数量明细变更查询");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("销售数量明细变更查询");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.saleLog")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.saleLog").buffer(buff).dataRow(new DataRow()).strict(false);
            // On phones the user filter starts hidden; on other clients it can be shown on demand,
            // and each client type uses its own saved template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_saleLog_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_saleLog_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 搜索关键字
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle.getString("销售单号", "TBNo_").autofocus(true));
            // 起始日期
            search.addBlock(formStyle.getDate("起始日期", "DateFrom_").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            // The default range is the current month, from its first day to its last day. Because
            // readAll runs afterwards, values from the request or buffer replace these defaults.
            search.dataRow().setValue("DateFrom_", new Datetime().toMonthBof().getDate());
            // 截止日期
            search.addBlock(formStyle.getDate("截止日期", "DateTo_").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}").required(true));
            search.dataRow().setValue("DateTo_", new Datetime().toMonthEof().getDate());

            search.addBlock(formStyle
                            // 制单人员↓
                            .getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()})
                            .placeholder("请点击获取制单人员"))
                    .display(display);

            // The saved layout for the template id chosen above is loaded before the request is
            // read.
            search.loadConfig(this);

            // 读取参数条件
            search.readAll(getRequest(), "submit");

            // These two conditions are set after readAll, so request values cannot change them.
            // The query always covers quantity changes on sales documents.
            search.dataRow().setValue("Field_", "Num_");
            search.dataRow().setValue("TB_", TBType.BC.name());
            // 读取数据
            ServiceSign svr = TradeServices.TAppTranBC.searchSaleLog.callLocal(this, search.dataRow());
            // When the query fails, the page shows only the message and the search form.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 创建 grid
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            AbstractField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "销售单号", "TBNo_");
            AbstractField col2 = new DoubleField(grid, "旧数量", "OldValue_", 4);
            AbstractField col3 = new DoubleField(grid, "新数量", "NewValue_", 4);
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            AbstractField col5 = new StringField(grid, "变更说明", "Log_", 12);
            UserField col6 = new UserField(grid, "建档人员", "AppUser_", "AppName_");
            AbstractField col7 = new StringField(grid, "建档日期", "AppDate_", 8);
            // On phones the columns are regrouped into stacked lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }
        }
        return jspPage;
    }

}
