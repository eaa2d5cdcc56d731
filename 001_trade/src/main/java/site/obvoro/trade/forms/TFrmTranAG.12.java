package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileUploadException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ITBConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.TotalSecurityEntity;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.CustomerComplaintHEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.trade.services.TranAGRecord;

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission(value = "sell.stock.return")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-18")
public class TFrmTranAG extends CustomForm implements ShoppingForm {

    private static final Logger log = LoggerFactory.getLogger(TFrmTranAG.class);

    /**
     * 逐行将防伪码登记到退货单明细
     */
    private void excelAppend(DataSet data, String tbNo, String it) throws WorkingException {
        data.first();
        while (data.fetch()) {
            ServiceSign svr = TradeServices.TAppTranAG.securityAG.callLocal(this,
                    DataRow.of("SecurityCode_", data.getString("SecurityCode_"), "AGNo_", tbNo, "AGIt_", it));
            if (svr.isFail())
                throw new WorkingException(svr.message());
        }
    }

    public IPage securityGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.securityCode")) {
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String agNo = jspPage.getValue(buff, "tbNo");
            String agIt = jspPage.getValue(buff, "it");
            // num is parsed without a guard, so a missing or non-numeric value throws
            // NumberFormatException before any service call.
            int num = Integer.parseInt(jspPage.getValue(buff, "num"));
            // A scanned value that is a full URL is reduced to its "c" query parameter, so both
            // raw codes and links from a printed label work.
            if (securityCode.startsWith("http"))
                securityCode = TotalSecurityEntity.getQueryParams(securityCode).get("c");
            DataRow headIn = DataRow.of("SecurityCode_", securityCode);

            ServiceSign svr;
            // num drives the direction: a positive count registers the code against the return
            // line, zero or negative removes the registration, and AGNo_/AGIt_ are sent only when
            // registering.
            if (num > 0) {
                headIn.setValue("AGNo_", agNo);
                headIn.setValue("AGIt_", agIt);
                svr = TradeServices.TAppTranAG.securityAG.callLocal(this, headIn);
            } else
                svr = TradeServices.TAppTranAG.deleteSecurityAG.callLocal(this, headIn);
            // 失败重定向
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, "TFrmTranAG.securityCode");
            }
            // On registration the service reports the line it used, which replaces the requested
            // line so the redirect keeps the scanner on the line actually filled.
            if (num > 0)
                agIt = svr.dataOut().head().getString("AGIt_");
            buff.setValue("msg", "扫描成功！");
            buff.setValue("success", true);
            // Success redirects with tbNo and it so the next scan targets the same return order
            // and line.
            return new RedirectPage(this, "TFrmTranAG.securityCode").put("tbNo", agNo).put("it", agIt);
        }
    }

    public IPage deleteSecurityAG() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.securityCode")) {
            String securityCode = this.getRequest().getParameter("securityCode");
            LocalService svr = new LocalService(this, TradeServices.TAppTranAG.deleteSecurityAG.id());
            if (!svr.exec("SecurityCode_", securityCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "TFrmTranAG.securityCode");
        }
    }

    /**
     * 签核
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {

            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");

            // A rejection (isAgree "0") needs a remark; approval may have none.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo)
                    .setValue("It_", it);

            // Anything other than "0", including a missing isAgree, counts as agreement.
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));

            // 启用企业签名
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                // With the company-signature option on, reusing a signature requires an expiry in
                // days, and approving ("1") requires a signature; a rejection may be unsigned.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranAG.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            // The flag tells the modify page that a sign-off just finished; the redirect drops
            // flowIt so the page no longer opens on the flow line.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranAG.modify?tbNo=" + tbNo);
        }
    }

    /**
     * 显示签核记录
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);

        // 隐藏组件,只显示页面的内容部分
        jspPage.addScriptCode(html -> html.print("$('header').hide();"));
        String tbNo = this.getRequest().getParameter("TBNo");
        if (Utils.isEmpty(tbNo)) {
            jspPage.setMessage("调用错误，必须传入销售退货单号！");
            return jspPage;
        }

        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataRow cdsTranH = svr.dataOut().head();
        UISheetLine section = new UISheetLine(jspPage.getContent());
        // An empty head row means the order has no sign-off history, so only a message is shown.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        } else {
            section.setCaption("签核信息");
            // Only the order number is formatted; the second argument is ignored by the single
            // placeholder.
            new UIText(new UIComponent(section)).setText(String.format("销售退货单号：%s", tbNo, Utils.isEmpty(cdsTranH.getString("Data_"))));
            new UIText(new UIComponent(section)).setText(String.format("%s", cdsTranH.getString("Subject_")));
            new UIText(new UIComponent(section)).setText(String.format("备注：%s", cdsTranH.getString("Remark_")));
            UIComponent line4 = new UIComponent(section);
            new UIText(line4).setText("<hr>签核记录：");
            new UIText(line4).setText(cdsTranH.getString("Remark"));
            new UIText(line4).setText("<hr>");
            return jspPage;
        }

    }

    /**
     * 保存批号资料
     */
    public Object updateLotNoData() throws IOException {

        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // The posted JSON must hold at least one lot row; an empty or blank set is rejected before
        // the order number is checked.
        if (dataSet.eof()) {
            rm.setMessage("要保存的批号不允许为空");
            this.getResponse().getWriter().print(rm);
            return null;
        }
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.selectLotNo")) {
            tbNo = buff.getString("tbNo");
            // The order number comes from the lot-selection buffer, not the request; a missing
            // value reads as empty and is rejected.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }
        FieldDefs defs = new FieldDefs();
        // Only lot number, quantity and part code are copied from each posted row; other fields in
        // the JSON are dropped.
        for (String code : Arrays.asList("LotNo_", "Num_", "PartCode_"))
            defs.add(code);

        // 根据单号与商品编号查询仓别
        ServiceSign svr = StockServices.SvrLotNo.searchCWCode.callLocal(this, DataRow.of("TBNo_", tbNo, "PartCode_", dataSet.getString("PartCode_")));
        if (svr.isFail()) {
            rm.setMessage(svr.message());
            this.getResponse().getWriter().print(rm);
            return null;
        }
        String cwCode = svr.dataOut().getString("CWCode_");
        DataSet dataIn = new DataSet();
        // The document date is read from the first posted row and used for the whole batch.
        dataIn.head().setValue("TBDate_", dataSet.getFastDate("TBDate_"));
        dataIn.head().setValue("TBNo_", tbNo);
        // Source number equals the return order number, tying the lots to this order.
        dataIn.head().setValue("SrcNo_", tbNo);     // 来源单号
        dataIn.head().setValue("CWCode_", cwCode); // 仓别
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), defs);  //LotNo_批号，Num_数量，PartCode_商品编号
        }
        ServiceSign svr1 = StockServices.SvrLotNo.saveLotNoAll.callLocal(this, dataIn);
        if (svr1.isFail()) {
            rm.setMessage(svr1.message());
        } else {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        }
        return (new JsonPage(this)).setData(rm);
    }

    /**
     * 查看批号明细
     */
    public IPage searchLotNoDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        header.setPageTitle("查看批号明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看销售退货单明细选择的批号明细");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            String tbNo = buff.getString("tbNo");
            ServiceSign svr = StockServices.SvrLotNo.searchTBNoLotNoDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            // On failure the message is put on the page and the grid is not built.
            if (svr.isFail(jspPage::setMessage))
                return jspPage;
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "商品编号", "PartCode_", 6);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            StringField col3 = new StringField(grid, "英文品名", "EnDesc_", 6);
            StringField col4 = new StringField(grid, "批号", "LotNo_", 6);
            StringField col5 = new StringField(grid, "仓别", "CWCode_", 6);
            StringField col6 = new StringField(grid, "数量", "Num_", 6);
            // Grid lines are arranged only for phone clients; other clients get the grid with its
            // default columns.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col2});
                grid.addLine().addItem(new AbstractField[]{col1, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * 文件上传
     */
    public IPage uploadFile() throws Exception {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("TOrd", "销售管理");
        build.addMenuPath("TFrmTranAG", "销售退货单");
        build.addMenuPath("TFrmTranAG.modify", "修改销售退货单");
        build.setFormId("TFrmTranAG");
        return build.execute();
    }

    /**
     * 文件上传
     */
    public IPage upload() throws IOException, FileUploadException {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmTranAG");
        return build.upload();
    }

    /**
     * 删除文件
     */
    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmTranAG");
        return build.deleteFile();
    }

    /**
     * 导入客诉单
     */
    public IPage importKS() {
        String cusCode = this.getRequest().getParameter("cusCode");
        // The buffer key is fixed, so each user keeps one pending complaint-import selection at a
        // time.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), String.format("SelectTranKS"))) {
            buff.setValue("cusCode", cusCode);
            // Only complaints whose plan is material return, for return documents, are offered for
            // import.
            buff.setValue("plan_", CustomerComplaintHEntity.CustomerComplaintPlanEnum.退料);
            buff.setValue("tb", TBType.AG.name());
            buff.setValue("selectTitle", "导入客诉单");
            buff.setValue("proirPage", "TFrmTranAG.modify");
        }
        return new RedirectPage(this, "SelectTranKS");
    }

    public void ksAppendBody() throws IOException {
        Map<String, Object> map = new HashMap<String, Object>();

        try (TranAGRecord obj = new TranAGRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
                String tbNo_KS = this.getRequest().getParameter("tbNo");
                String tbNo_AG = buff.getString("tbNo");

                DataSet dsKS = CrmServices.SvrTranKS.download.callLocal(this, DataRow.of("tb_no_", tbNo_KS)).getDataOutElseThrow();
                DataSet dsAG = obj.open(tbNo_AG);

                String partCode = dsKS.head().getString("part_code_");
                String doNo = dsKS.head().getString("src_no_");
                StringBuilder msg = new StringBuilder();

                // The complaint's source number is taken as a delivery document, whose quantity
                // and free flag come from its current row.
                DataSet dataOut = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", doNo)).getDataOutElseThrow();
                double num = dataOut.getDouble("Num_");
                boolean isFree = dataOut.getBoolean("IsFree_");

                // Nothing is added when the complaint's part is not on the delivery document; the
                // order is still saved and the complaint marked handled.
                if (dataOut.locate("PartCode_", partCode)) {
                    // A line matching part, free flag and SPNo_ absorbs the quantity instead of
                    // adding a duplicate line; for free goods the spare quantity follows the new
                    // total, e.g. 3 existing plus 2 gives Num_ and SpareNum_ of 5.
                    if (dsAG.locate("PartCode_;IsFree_;SPNo_", partCode, isFree, dataOut.getString("SPNo_"))) {
                        dsAG.setValue("Num_", dsAG.getDouble("Num_") + num);
                        dsAG.setValue("SpareNum_", isFree ? dsAG.getDouble("Num_") : 0);
                    } else {
                        dsAG.append();
                        String[] fields = {"PartCode_", "CusPart_", "Desc_", "Spec_",
                                "Unit_", "CWCode_", "Num_", "GoodUP_",
                                "Discount_", "OriUP_", "UPControl_",
                                "CurStock_", "CostUP_", "BoxOriUP_",
                                "BoxOriAmount_", "Unit1_", "Rate1_", "Num1_"
                                , "BillStatus_", "OriAmount_"};
                        dsAG.copyRecord(dataOut.current(), fields);
                        dsAG.setValue("CorpNo_", getCorpNo());
                        dsAG.setValue("TBNo_", tbNo_AG);
                        // The new line number is its record position, so lines stay numbered 1, 2,
                        // 3 in append order.
                        dsAG.setValue("It_", dsAG.recNo());
                        dsAG.setValue("SpareNum_", isFree ? dsAG.getDouble("Num_") : 0);
                        dsAG.setValue("Final_", false);
                        dsAG.setValue("AllowDiscount_", 1);
                    }
                }
                // msg is never filled here, so this branch does not return.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg);
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // The return order is saved before the complaint is marked handled; if the status
                // update then fails, the added lines remain saved.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                ServiceSign svr = CrmServices.SvrTranKS.modifyHandleStatus.callLocal(this, DataRow.of("tb_no_", tbNo_KS, "handle_status_", CustomerComplaintHEntity.HandleStatusEnum.已处理, "do_no_", tbNo_AG));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    this.getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                ShoppingImpl sp = Application.getBean(this, ShoppingImpl.class);
                // The count written is the number of lines on the return order after the import.
                sp.write(TBType.OD, tbNo_AG, dsAG.size());
                map.put("msg", "添加成功!");
                map.put("num", dsAG.size());
                IMenuBar menuBar = Application.getBean(this, IMenuBar.class);
                map.put("menu", menuBar.buildMenusBar(this));
                this.getResponse().getWriter().print(new Gson().toJson(map));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            map.put("msg", e.getMessage());
            this.getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    public interface TFrmTranAG_searchBCToAGImpl extends PluginsImpl {
        public void searchBCToAG_attachSearch(VuiForm form);
    }

}
