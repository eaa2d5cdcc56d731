package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-10")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    /**
     * The three menu paths set the breadcrumb for the upload page.
     */
    public IPage uploadFile() throws Exception {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("TPur", "进货管理");
        build.addMenuPath("TFrmTranAB", "进货单");
        build.addMenuPath("TFrmTranAB.modify", "修改进货单");
        build.setFormId("TFrmTranAB");
        // Security is enabled the same way in uploadFile, upload and deleteFile, all under form id
        // TFrmTranAB.
        build.enableSecurity(true);
        return build.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        FrmUploadFile form = Application.getBean(this, FrmUploadFile.class);
        form.setFormId("TFrmTranAB");
        form.enableSecurity(true);
        return form.upload();
    }

    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmTranAB");
        build.enableSecurity(true);
        return build.deleteFile();
    }

    public IPage searchIW() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        // 设置页面标题
        header.addLeftMenu("TFrmTranAB.modify", "查看进货单");

        header.setPageTitle("入库申请单");
        // This reads the same buffer that the modify page fills, and tbNo comes from it. Without
        // an open AB document the page stops with a message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranAB.class.getSimpleName() + ".modify");) {
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage("缓存出错，未找到进货单号！");
                return page;
            }

            // The AB head supplies WHCode_, which picks the cloud-warehouse access record below.
            ServiceSign svr = StockServices.TAppTranAB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail(page::setMessage)) {
                return page;
            }

            //取得目标server，获取对应的接入令牌
            EntityOne<CsmAccessEntity> csmEntity = EntityOne.open(this, CsmAccessEntity.class,
                    csm -> csm.eq("status_", 2)
                            .eq("wh_code_", svr.dataOut().head().getString("WHCode_")));
            // When the warehouse has no access record, searching the inbound application cannot go
            // on.
            if (csmEntity.isEmpty()) {
                page.setMessage("请先接入云仓");
                return page;
            }
            // The inbound application is looked up by the AB number as its source document, on the
            // remote corp, using a token for that corp.
            ServiceSign svr1 = CsmServices.SvrTranIW.searchIwByAb.callRemote(new RemoteToken(this, csmEntity.get().getCsm_corp_no_()),
                    DataRow.of("src_no_", tbNo, "netCorpNo", this.getCorpNo()));
            if (svr1.isFail(page::setMessage)) {
                return page;
            }
            // 定义查询工具栏
            UIToolbar toolbar = page.getToolBar();

            DataSet dataOut = svr1.dataOut();
            UIFormHorizontal search = page.createSearch();
            search.setId("search");
            // 进货单号
            new StringField(search, "单据编号", "tb_no_").setReadonly(true);
            // 进货单状态(隐藏字段,用于判断显示还是隐藏打印按钮)
            new StringField(search, "单据状态", "status_").setHidden(true);
            // 托管企业
            CodeNameField entrustCode = new CodeNameField(search, "托管企业", "entrust_code_");
            entrustCode.setNameField("entrustName");
            entrustCode.setReadonly(true);
            // 供应商
            CodeNameField supCode = new CodeNameField(search, "供应商", "sup_code_");
            supCode.setNameField("supName");
            supCode.setReadonly(true);
            // 进货日期
            new StringField(search, "单据日期", "tb_date_").setReadonly(true);
            // 数量
            new StringField(search, "数量", "num_", 3).setReadonly(true);
            // 理货费用
            new StringField(search, "理货费用", "amount_", 3).setReadonly(true);
            // 备注
            new StringField(search, "备注", "remark_").setReadonly(true);
            search.setRecord(dataOut.head());

            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptCode(html -> {
                html.println("trPosition();");
            });

            UIForm acform = new UIForm(page.getDocument().getContent());
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // The page size is set high so that every line shows on one page.
            grid.getPages().setPageSize(10000);
            // 序号
            AbstractField it = new StringField(grid, "序", "it_", 2).setReadonly(true);
            it.setShortName("");
            // 品名规格
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "part_code_");
            col2.createText(((dataSet, html) -> {
                // The spec is added after a dash only when it is present, so a part with no spec
                // shows its description alone.
                String spec = Utils.isEmpty(dataSet.getString("spec_")) ? "" : new StringBuffer("-").append(dataSet.getString("spec_")).toString();
                html.print(dataSet.getString("desc_") + spec);
            }));
            // 数量
            DoubleField col3 = new DoubleField(grid, "数量", "num_", 3);
            // 单位
            StringField col4 = new StringField(grid, "单位", "unit_", 3);
            // 理货价
            AbstractField col5 = new DoubleField(grid, "理货价", "price_", 3);
            // 理货费用
            DoubleField col6 = new DoubleField(grid, "理货费用", "amount_", 3);

            UISheetUrl section = new UISheetUrl(toolbar);
            section.setCaption("打印报表");
            UrlRecord url;
            url = section.addUrl();
            url.setName("入库申请单");
            url.setSite("TFrmTranAB.sendIWPrint");
            // The print link carries the remote corp and the export key of the local AB download.
            // sendIWPrint copies them into the print parameters.
            url.putParam("service", csmEntity.get().getCsm_corp_no_());
            url.putParam("key", svr.getExportKey());
            url.putParam("tbNo", dataOut.head().getString("tb_no_"));
            url.putParam("status", dataOut.head().getString("status_"));
            url.putParam("type", "TranIW");
            url.putParam("class", "TExportTranIW");
            url.putParam("printClassName", "TRptTranIW");
            url.setTarget("_blank");


            // On phones each row is laid out as three lines of paired fields.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
        }
        return page;
    }

    /**
     * The request parameters filled in by searchIW's print link are passed on through the
     * FrmSendPrint buffer; FrmSendPrint then reads them.
     */
    public IPage sendIWPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint");) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            // After printing, lastUrl returns to the inbound application document, not to the AB
            // document.
            String url = String.format("FrmTranIW.modify?tbNo=%s", tbNo);
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.IW.name());
            buff.setValue("tableName", "inbound_apply_h");
            buff.setValue("lastUrl", url);
            buff.setValue("service", this.getRequest().getParameter("service"));

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // The key of this entry is the print class name itself, and its value is the document
            // type, for example "TRptTranIW" maps to "TranIW".
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", this.getRequest().getParameter("class"));
            // The parameters are stored as one JSON string in a single buffer value.
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Creates a material requisition (BA) from the AB document that is open in the modify buffer.
     * Every outcome goes back to the modify page with its result in "msg".
     */
    public IPage createBA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.modify")) {
            String tbNo = buff.getString("tbNo");
            String RDCode = this.getRequest().getParameter("RDCode");
            String deptCode = this.getRequest().getParameter("deptCode");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到进货单单号！");
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            // RDCode is not checked here; only the department must be given.
            if (Utils.isEmpty(deptCode)) {
                buff.setValue("msg", "选择的领料部门不能为空！");
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            ServiceSign svr = StockServices.TAppTranAB.createBA.callLocal(this, DataRow.of("TBNo_", tbNo, "RDCode_", RDCode, "DeptCode_", deptCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                String BANo = svr.dataOut().getString("TBNo_");
                StringBuilder msg = new StringBuilder("领料单生成成功，单号为：");
                // The new BA number is shown as a link that opens in a new tab. It is stored as
                // HTML in the message.
                msg.append(String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", BANo, BANo));
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "TFrmTranAB.modify");
        }
    }

    public IPage selectRN() {
        // jsp载入
        UICustomPage jspPage = new UICustomPage(this);

        // 设置页面标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("从采购暂收单导入");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");

        // 加入单据明细按钮
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        // Items are added from RN documents into the AB document; getParams collects the ticked
        // checkBoxName values.
        footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', '%s'))", TBType.RN.name(), TBType.AB.name(), "checkBoxName"));

        jspPage.addScriptCode(html -> {
            html.println("trCheck();");
        });
        // Plugins are looked up before the buffers open, so the list is ready when the grid is
        // built.
        final List<TFrmTranAB_selectRNImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmTranAB_selectRNImpl.class);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.selectRN")) {
            try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.modify");) {
                // The supplier comes from the modify page's buffer, so this page relies on the AB
                // document being opened for edit first.
                String supCode = jspPage.getValue(buffModify, "supCode");

                // 查询供应商信息
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                // When the supplier code is not in the cache, the default passed in, the code
                // itself, is shown as the name.
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);

                DataRow dataRow = new DataRow();
                dataRow.setValue("SupName", supName);
                dataRow.setValue("sup_code_", supCode);
                // The default search range is the current month, from its first day to its last.
                dataRow.setValue("start_date_", new FastDate().toMonthBof());
                dataRow.setValue("end_date_", new FastDate().toMonthEof().toFastDate());
                dataRow.setValue("status_", 1);

                // 创建筛选表单
                VuiForm form = new VuiForm(jspPage.getContent());
                form.buffer(buff);
                form.dataRow(dataRow);
                form.templateId(TFrmTranAB.class.getSimpleName() + "selectRN_search");
                form.strict(false);
                SsrFormStyleDefault style = form.defaultStyle();
                form.addBlock(style.getString("供应商简称", "SupName").readonly(true));
                form.addBlock(style.getDate("单号起始", "start_date_"));
                form.addBlock(style.getDate("单号截止", "end_date_"));
                form.addBlock(style.getString("查询条件", "search_text_"));
                form.addBlock(style.getString("采购单号", "src_no_"));
                form.addBlock(style.getSubmitButton());
                // Config and request values are loaded after the defaults are set, so submitted
                // filters override the defaults in dataRow before the search runs.
                form.loadConfig(this);
                form.readAll(this.getRequest(), "submit");

                // 查询暂收单
                ServiceSign svr = StockServices.SvrTranRN.searchBySup.callLocal(this, dataRow);
                if (svr.isFail())
                    return jspPage.setMessage(svr.message());

                // 表格
                DataSet dataOut = svr.dataOut();
                UIForm uiForm = new UIForm(jspPage.getContent());
                DataGrid grid = jspPage.createGrid(uiForm, dataOut);

                // 选择
                StringField fdSelect = new StringField(grid, "选择", "checkbox", 3);
                // The checkbox value is "tb_no_,it_", so each ticked row names one document line.
                // The footer's check-all and shop_addTBNo both find the boxes by the name
                // checkBoxName.
                fdSelect.setAlign("center").setShortName("").createText((ds, html) -> html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s,%s'/>", ds.getString("tb_no_"), ds.getInt("it_")));

                // 项号
                ItField itField = new ItField(grid);

                // 单号
                TBLinkField col1 = new TBLinkField(grid, "单据编号", "tb_no_");

                // 单序
                StringField col2 = new StringField(grid, "单序", "it_", 3);

                // 品名规格
                DescSpecField col3 = new DescSpecField(grid, "商品名称", "part_code_");
                col3.setDescField("desc_");
                col3.setSpecField("spec_");

                // 日期
                DateField col4 = new DateField(grid, "单据日期", "tb_date_");

                // 合格数量
                DoubleField col5 = new DoubleField(grid, "合格数量", "231185".equals(this.getCorpNo()) ? "pass_num_" : "num_");

                // 插件扩展栏位
                List<AbstractField> list = new ArrayList<>();
                // Each registered plugin adds its own grid columns. They are collected here so the
                // phone layout below can place them after the fixed columns.
                pluginsList.forEach(item -> {
                    list.addAll(item.selectRN(grid));
                });

                // 采购单号、管理编号
                StringField col7 = new StringField(grid, "采购单号", "src_it_", 6);
                col7.setAlign("center");
                col7.createUrl((ds, url) -> {
                    url.setSite("TFrmTranDA.modify").putParam("tbNo", ds.getString("src_no_"));
                });
                StringField col6 = new StringField(grid, "管理编号", "manage_no_", 5);

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(fdSelect, itField);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col3, col4).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    // Phone layout pairs plugin fields two per line; with an odd count the last
                    // field gets a line of its own. For example, 5 fields give lines (0,1), (2,3),
                    // (4).
                    for (int i = 0; i < list.size(); i += 2) {
                        // i is the last index only when the list size is odd. Without this check
                        // list.get(i + 1) would run past the end.
                        if (i == list.size() - 1) {
                            grid.addLine().addItem(list.get(i));
                        } else {
                            grid.addLine().addItem(list.get(i), list.get(i + 1)).setTable(true);
                        }

                    }
                }
                // The message is shown once and then cleared, so it does not come back on the next
                // load.
                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Plugins implement this to add extra grid columns to selectRN. The fields they return are
     * placed on phones in pairs.
     */
    public interface TFrmTranAB_selectRNImpl extends PluginsImpl {
        Collection<? extends AbstractField> selectRN(DataGrid grid);
    }


}
