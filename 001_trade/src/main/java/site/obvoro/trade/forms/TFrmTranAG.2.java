package site.obvoro.trade.forms;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIForm;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.CusQuotationGrade;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.NoAllowSalesBCToAG;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Scope("prototype")
@Component
@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@LastModified(main = "张三", name = "张三", date = "2024-03-18")
public class TFrmTranAG extends CustomForm implements ShoppingForm {
    @Autowired
    public CurrencyRate currencyRate;

    public IPage modify() throws CusNotFindException, WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", "销售退货单");
        // The buffer is per user and per form, so the document number and messages persist between
        // requests and are released when the try block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAG.modify")) {
String tbNo = jspPage.getValue(buff, "tbNo");
// An empty number means the buffer holds no document, so the page shows only the error.
if ("".equals(tbNo)) {
    jspPage.setMessage("缓存出错，找不到要修改的销售退货单单号！");
    return jspPage;
}

// 用于输出表单数据的form
UIFormHorizontal search = jspPage.createSearch(buff);
search.setCssClass("modify");
search.setId("search");
search.setSearchTitle("单据内容");
jspPage.setSearchWaitingId(search.getId());

DataSet dataOut = null;
// 表单数据
LocalService svr = new LocalService(this, TradeServices.TAppTranAG.download.id());
svr.dataIn().head().setValue("TBNo_", tbNo);
if (!svr.exec()) {
    jspPage.setMessage(svr.message());
    return jspPage;
}

dataOut = svr.dataOut();
ReportOptions report = new ReportOptions(this);

// 查询上单级
BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
String cusCode = dataOut.head().getString("CusCode_");
// Missing customers raise CusNotFindException, but the exception carries the buffer's cusCode
// value rather than the code looked up here.
CusInfoEntity cus = cl.get(dataOut.head().getString("CusCode_"))
        .orElseThrow(() -> new CusNotFindException(buff.getString("cusCode")));
// The customer's price level decides whether amounts and prices are hidden, read-only or editable
// for the whole page, in both the header and the detail rows.
TUserUPControl upControl = report.getUpControl(cus.getOutUPLevel_());
// 是否按套称多单价录单
boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

new StringField(search, "退货单号", "TBNo_").setReadonly(true);
new StringField(search, "单据状态", "Status_").setHidden(true);
new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd")
        .setPattern("\\d{4}-\\d{2}-\\d{2}");
// 仓库是否允许显示输入仓位
boolean cwctrl = EnableTranDetailCW.isOn(this);
new StringField(search, "入库仓别", "WHCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
new CodeNameField(search, "退款客户", "CusCode_").setNameField("CusName_").setReadonly(true);
new CodeNameField(search, "退货客户", "RecCode_").setNameField("RecName_").setDialog(DialogConfig.showCusDialog());
new CodeNameField(search, "业务人员", "SalesCode_").setNameField("SalesName_")
        .setDialog(DialogConfig.showsalesmanDialog()).setReadonly(true);
// Amount, currency and tax fields are created only when prices are not hidden; the mobile and
// desktop detail views apply the same check.
if (upControl != TUserUPControl.upHide)  // 控制具备修改金额权限的用户
{
    new DoubleField(search, "总金额", "TOriAmount_").setReadonly(true);
    if (salesSlip){
        new DoubleField(search, "包装金额", "BoxAmount_").setReadonly(true);
    }
    
    // 按币别录单
    if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
        new StringField(search, "币别", "Currency_").setReadonly(true);
        new DoubleField(search, "汇率", "ExRate_").setReadonly(true);
        new DoubleField(search, "原币金额", "Amount_").setReadonly(true);
        new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
        // A currency missing from the currency table falls back to 0 decimal places, so amounts
        // then display as whole numbers.
        int point1 = EntityQuery.findOne(this, CurrencyHeadEntity.class,
                dataOut.head().getString("Currency_")).map(CurrencyHeadEntity::getPoint_)
                .orElse(0);
        search.current().setValue("Point1_", point1);
        new DoubleField(search, "母币小数位", "Point2_").setHidden(true);
        int point2 = EntityQuery.findOne(this, CurrencyHeadEntity.class,
                currencyRate.getDefaultCurrency(this)).map(CurrencyHeadEntity::getPoint_)
                .orElse(0);
        search.current().setValue("Point2_", point2);
        new StringField(search, "默认币别", "DefCurrency_").setHidden(true);
        search.current().setValue("DefCurrency_", currencyRate.getDefaultCurrency(this));
    }
    
    new DoubleField(search, "税金", "Tax_");
    new DoubleField(search, "税率", "TaxRate_").setOninput("onThEdit(this)");
}
new StringField(search, "备注", "Remark_");
new StringField(search, "对账单号", "BillNo_").setReadonly(true);
// The receive and dispatch category field is shown for only one corporation.
if ("224023".equals(getCorpNo())) {
    // 收发类别
    CodeNameField rdCodeField = new CodeNameField(search, "出库类别", "RDCode_");
    rdCodeField.setNameField("RDName_");
    rdCodeField.setDialog("showReceiveDispatchDialog", "1");
}
new ExpendField(search, "其他内容", "other");
new StringField(search.getExpender(), "<a href=\"TFrmTranAG.selectLogistics\">物流信息</a>", "Logistics_").setReadonly(true);
new StringField(search.getExpender(), "客户单号", "CusBGNo_").setReadonly(true);
new StringField(search.getExpender(), "管理编号", "ManageNo_");
new UserField(search.getExpender(), "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
new UserField(search.getExpender(), "建档人员", "AppUser_", "AppName").setReadonly(true);

// 保存按钮
ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
bt0.setType("button").setOnclick("saveTran('TFrmTranAG.saveData',this)");
// 生效按钮
ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
bt1.setOnclick("updateStatus()");
// 作废按钮
ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
bt2.setType("button").setOnclick("cancelAlter(this)");
// 撤销按钮
ButtonField bt3 = null;
// The revoke button submits status 2 when the document is already at 2, which routes the submit to
// updateFlowH_B below; otherwise it submits 0 through update_status.
if (dataOut.head().getInt("Status_") == 2)
    bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
else
    bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
bt3.setOnclick("updateStatus()");
bt3.setCSSClass_phone("revoke");
ButtonField submit = search.readAll();
// 处理提交的单据状态变更
if (submit != null) {
    // The submitted button value is parsed as an int, so each button placed in the buttons area
    // must carry a numeric value; the save button's "save" value is submitted by script instead of
    // through this path.
    int updateStatus = Integer.parseInt(submit.getData());
    if (updateStatus == 2) {
        LocalService svr2 = new LocalService(this, TradeServices.TAppTranAG.updateFlowH_B.id());
        svr2.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr2.exec())
            jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
        else
            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
    } else {
        LocalService svr2 = new LocalService(this, TradeServices.TAppTranAG.update_status.id());
        svr2.dataIn().head().setValue("Status_", updateStatus);
        svr2.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr2.exec())
            jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
        else {
            // 判断是否配置了流程
            if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                buff.setValue("msg", "单据送签成功！");
                return new RedirectPage(this, "TFrmTranAG.modify").put("tbNo", tbNo);
            } else {
                jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
            }
            // Updates the local copy only; the second download below overwrites dataOut anyway.
            dataOut.head().setValue("Status_", updateStatus);
        }
    }
}

// The document is downloaded again after the status change so the form and grid show what the
// service saved, not the earlier copy from the first download.
LocalService svr3 = new LocalService(this, TradeServices.TAppTranAG.download.id());
svr3.dataIn().head().setValue("TBNo_", tbNo);
if (!svr3.exec()) {
    jspPage.setMessage(svr3.message());
    return jspPage;
}

dataOut = svr3.dataOut();
search.setRecord(dataOut.head());
// Status is read from the second download, after any status change above has been applied, so it
// reflects the saved state; 0 means editable, 2 means in workflow, -1 means voided, as the button
// handling below assumes.
int status = dataOut.head().getInt("Status_");
jspPage.addScriptFile("js/pur/TFrmTran_securityCode-3.js");
jspPage.addScriptFile("js/modifyDocument-7.js");
jspPage.addScriptFile("js/ord/ag/TFrmTranAG_modify-2.js");
jspPage.addScriptCode(html -> {
    boolean cusGrade = CusQuotationGrade.isOn(this);
    html.println("Application.CusQuotationGrade=%s;", cusGrade);
    html.println("page_main(%s);", status);
    html.println("trPosition();");
    html.println("initTran('%s');", TranAutoSave.getSecond(this));
    html.println("Application.oriUPPoint=%s;", AdminTools.getTBOriUPPoint(this, TBType.AG));
});
// 添加备注的html
jspPage.appendContent(html -> {
    html.println("<div id='checkRemarkHtml' style='display: none;'>");
    html.println("<div style='margin-top: 2em;'>");
    html.println("签核备注：<input id='checkRemark' name='checkRemark'");
    html.println("placeholder='在此输入签核备注' />");
    html.println("</div>");
    html.println("<div style='margin: 1.5em;'>");
    html.println("<p style='color:red;' id='checkMsg'></p>");
    html.println("<button onclick='submitCheck(\"TFrmTranAG.check\")'>确认</button>");
    html.println("</div>");
    html.println("</div>");
});
// OA先签核后更新
IPage flowPage = ObvoroCommon.workFlowAltert(jspPage, buff);
if (flowPage != null)
    return flowPage;

// Only a status of 0 keeps save, activate and void; every other status keeps only revoke, and
// status -1 loses revoke as well, leaving no status buttons.
if (status == 0) {
    header.setPageTitle("修改销售退货单");
    search.getButtons().remove(bt3);
} else {
    header.setPageTitle("查看销售退货单");
    search.getButtons().remove(bt0);
    search.getButtons().remove(bt1);
    search.getButtons().remove(bt2);
    if (status == -1)
        search.getButtons().remove(bt3);
}

UIForm acform = new UIForm(jspPage.getContent());
acform.setId("deleteBody");
acform.setAction("TFrmTranAG.deleteBody");
acform.addHidden("isAgree", "");
acform.addHidden("flowRemark", "");
acform.addHidden("flowIt", "");
acform.addHidden("flowTBNo", "");
// 当手机端访问时
if (getClient().isPhone()) {
    DataSet dataOut1 = dataOut;
    VuiChunk chunk = new VuiChunk(acform);
    chunk.dataSet(dataOut1);
    // Non-strict mode lets the chunk render records whose fields do not all match the declared
    // slots.
    chunk.strict(false);// 原列表属性不使用严格模式,选择手机端视图带属性模式
    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
    VuiBlock310101 block = new VuiBlock310101(chunk);
    block.slot0(chunkStyle.getIt());
    block.slot1(chunkStyle2.getDescSpecField(dataOut1, "", "descSpec", "PartCode_"));
    if (status == 0) {
        block.slot2(chunkStyle2.getCustomString("", "opera", () -> {
            UrlRecord deleteUrl = new UrlRecord();
            // The row number is formatted without quotes, so It_ must be numeric for the generated
            // script call to be valid.
            deleteUrl.setSite(String.format("javascript:deleteAlter('TFrmTranAG.deleteBody',%s)", dataOut1.getInt("It_")));
            UrlRecord operaUrl = new UrlRecord();
            operaUrl.setSite("TFrmTranAG.modifyBody");
            operaUrl.putParam("tbNo", dataOut1.getString("TBNo_"));
            operaUrl.putParam("it", dataOut1.getString("It_"));

            UrlRecord scanUrl = new UrlRecord();
            scanUrl.setSite("javascript:scanSecurityCode('TFrmTranAG.securityCode','%s','%s','%s','','%s','')", tbNo, dataOut1.getString("It_"), status, dataOut1.getString("PartCode_"));
            return String.format("<a href=\"%s\" style=\"margin-right: 0.5rem;\">内容</a> <a href=\"%s\" style=\"margin-right: 0.5rem;\">删除</a> <a href=\"%s\">扫描</a>",
                    operaUrl.getUrl(), deleteUrl.getUrl(), scanUrl.getUrl());
        }));
    } else {
        block.slot2(chunkStyle.getOpera(() -> {
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmTranAG.modifyBody");
            url.putParam("tbNo", dataOut1.getString("TBNo_"));
            url.putParam("it", dataOut1.getString("It_"));
            return url.getUrl();
        }));
    }
    // 是否启用仓位
    if (cwctrl) {
        VuiBlock1101 block2 = new VuiBlock1101(chunk);
        block2.slot0(chunkStyle.getString2("仓别", "CWCode_"));
    }
    VuiBlock3201 block3 = new VuiBlock3201(chunk);
    block3.slot0(chunkStyle.getString2("单位", "Unit_"));
    // The second argument of getDouble, -2, is passed for every numeric cell in this view.
    block3.slot1(chunkStyle2.getCustomString("数量", "Num_", () -> dataOut1.getDouble("Num_", -2) + ""));
    block3.slot2(chunkStyle.getBoolean("赠品", "IsFree_"));
    
    // 手机端 控制具备修改金额权限的用户
    if (upControl != TUserUPControl.upHide) {
        VuiBlock3201 block4 = new VuiBlock3201(chunk);
        block4.slot0(chunkStyle2.getCustomString("标准价", "GoodUP_", () -> dataOut1.getDouble("GoodUP_", -2) + ""));
        block4.slot1(chunkStyle2.getCustomString("折数", "Discount_", () -> dataOut1.getDouble("Discount_", -2) + ""));
        block4.slot2(chunkStyle2.getCustomString("单价", "OriUP_", () -> dataOut1.getDouble("OriUP_", -2) + ""));
        VuiBlock1201 block5 = new VuiBlock1201(chunk);// 金额
        block5.slot0(chunkStyle2.getCustomString("金额", "OriAmount_", () -> dataOut1.getDouble("OriAmount_", -2) + ""));
    }
} else {
    DataGrid grid = new DataGrid(acform);
    grid.setDataSet(dataOut);
    grid.setId("grid");
    // A page size of 10000 shows all detail rows on one page; documents with more rows are split
    // into pages.
    grid.getPages().setPageSize(10000);

    StringField it = new StringField(grid, "序", "It_", 2);
    it.setAlign("center");
    it.setShortName("");
    AbstractField col14 = new StringField(grid, "商品编号", "PartCode_", 6);
    DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
    col1.setShortName("");;
    new StringField(grid, "单位", "Unit_", 3);
    StringField col13 = new StringField(grid, "英文名称", "EnDescSpec", 8);
    col13.createText((record, html) -> {
        if (!Utils.isEmpty(record.getString("EnSpec_")))
            html.print(record.getString("EnDesc_") + "，" + record.getString("EnSpec_"));
        else
            html.print(record.getString("EnDesc_"));
    });
    StringField col2 = new StringField(grid, "仓别", "CWCode_", 5);
    col2.setOnclick("selectCWCode(this)");
    col2.getEditor().getDataField().add("PartCode_");
    // Store location, quantity, package count and free-item flags are editable only while the
    // document is at status 0.
    col2.setReadonly(status != 0);
    // 仓别备注:显示仓别在大头条位置,根据权限显示
    StringField col2_1 = new StringField(grid, "仓别备注", "CWRemark", 5);
    new DoubleField(grid, "包装量", "Rate1_", 3);
    boolean showNum1 = EnablePackageNumInput.isOn(this);
    // 当开启输入包装数量时，控制包装数量是否允许编辑
    DoubleField col10 = new DoubleField(grid, "件数", "Num1_", 3);
    col10.getEditor().setOnUpdate("onGridEdit()");
    // Package count stays read-only unless package count input is enabled, even for documents
    // still at status 0.
    col10.setReadonly(status != 0 || !showNum1); // 控制输入件数时件数可编辑
    DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
    col3.getEditor().setOnUpdate("onGridEdit()");
    col3.setReadonly(status != 0);

    AbstractField col4 = new DoubleField(grid, "标准价", "GoodUP_", 3);
    DoubleField col5 = new DoubleField(grid, "折数", "Discount_", 3);
    col5.getEditor().setOnUpdate("onGridEdit()");
    // Discount, unit price and, for one corporation, amount need both status 0 and full read-write
    // price permission; read-only permission shows them but locks them.
    col5.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite);
    col5.setFormat("0.##");

    DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
    col6.getEditor().setOnUpdate("onGridEdit()");
    col6.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite);

    DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_", 3);
    // 按照CORP_NO_控制金额可编辑
    if ("224023".equals(getCorpNo())) {
        col7.getEditor().setOnUpdate("onGridEdit()");
        col7.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite);
    }

    BooleanField col9 = new BooleanField(grid, "赠品", "IsFree_", 2);
    col9.getEditor().setOnUpdate("onGridEdit()");
    col9.setReadonly(status != 0);

    // Setting width 0 hides the price columns instead of removing them, so the grid keeps the same
    // column set for every user.
    if (upControl == TUserUPControl.upHide) {
        col4.setWidth(0);
        col5.setWidth(0);
        col6.setWidth(0);
        col7.setWidth(0);
    }
    // 套装分两头显示-套称材积多单价录单
    StringField col30 = new StringField(grid, "包装单位", "Unit1_", 3);
    col30.setAlign("center");
    DoubleField col31 = new DoubleField(grid, "包装单价", "BoxOriUP_", 5);
    col31.getEditor().setOnUpdate("onGridEdit()");
    col31.setReadonly(status != 0);
    DoubleField col32 = new DoubleField(grid, "包装金额", "BoxOriAmount_", 5);
    // Package unit, price and amount columns only show when multi-unit pricing is enabled; they
    // are width 0 otherwise.
    if (!salesSlip) {
        col30.setWidth(0);
        col31.setWidth(0);
        col32.setWidth(0);
    }

    // 促销包组
    AbstractField col15 = new StringField(grid, "促销包", "SPNo_", 6);

    AbstractField col16 = new StringField(grid, "储位", "DefaultCW_", 6);

    AbstractField col17 = new StringField(grid, "销售单号", "BCNo_", 6).setReadonly(true);
    AbstractField col18 = new StringField(grid, "销售序", "BCIt_", 3).setReadonly(true);
    AbstractField col19 = new StringField(grid, "管理编号", "ManageNo_", 6).setReadonly(true);
    // 提成比例
    DoubleField col20 = null;
    if ("214001".equals(getCorpNo())) {
        col20 = new DoubleField(grid, "提成比例", "SalesScale_", 3);
        col20.setReadonly(status != 0 || upControl != TUserUPControl.upReadWrite);// 仅读写权限的用户可编辑
    }
    // 查看
    OperaField opera = new OperaField(grid);
    opera.setName("查看");
    opera.setWidth(3);
    opera.setField("opera");
    opera.setShortName("");
    opera.createUrl((record, url) -> {
        url.setSite("TFrmTranAG.modifyBody");
        url.putParam("tbNo", record.getString("TBNo_"));
        url.putParam("it", record.getString("It_"));
    });
    OperaField fdDelete = null;
    if (status == 0) { // 添加删除列
        fdDelete = new OperaField(grid);
        fdDelete.setWidth(3);
        fdDelete.setField("fdDelete");
        fdDelete.setValue("删除");
        fdDelete.setShortName("");
        fdDelete.createUrl((record, url) -> url.setSite(String.format("javascript:deleteAlter('TFrmTranAG.deleteBody',%s)", record.getInt("It_"))));
    }
    boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
    OperaField fdScan = null;
    if (isPartSecurity) {
        fdScan = new OperaField(grid);
        fdScan.setShortName("").setValue("扫描");
        fdScan.createUrl((record, url) -> url.setSite("javascript:scanSecurityCode('TFrmTranAG.securityCode','%s','%s','%s','','%s','')", tbNo, record.getString("It_"), status, record.getString("PartCode_")));
    }
    // 是否启用仓别
    if (!cwctrl)
        col2.setWidth(0);
    OperaField opera2 = new OperaField(grid);
    opera2.setWidth(3);
    opera2.setField("opera2");
    opera2.setValue("备注");
    opera2.setName("备注");
    opera2.setShortName("");
    opera2.createUrl((record, url) -> {
        // The script id uses the record number, so it matches the remark row that the grid emits
        // for the same record as "tr<recNo>_1".
        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
    });

    AbstractGridLine line1 = grid.getLine(1);
    StringField fdNull = new StringField(line1, "", "_blank");
    fdNull.createText((record, html) -> {
    });

    StringField col12 = new StringField(line1, "备注", "Remark_", 2);
    col12.setReadonly(status != 0);
    // The remark cell spans every master column except the first, so a master line with 12 fields
    // gives a span of 11; this must run after all master columns are added.
    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

    List<AbstractField> items = new ArrayList<>();
    items.add(col2);
    items.add(col2_1);
    items.add(col13);
    items.add(col14);
    items.add(col15);
    items.add(col16);
    items.add(col17);
    items.add(col18);
    items.add(col19);
    items.add(col20);
    // Remark rows are hidden for records with an empty remark, so a row shows only when there is
    // something to read.
    grid.setBeforeOutput(line -> {
        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
    });
    GridColumnsManager gcm = new GridColumnsManager(this, grid);
    // The user's saved column layout is applied to the optional columns listed above; the last
    // argument is true only for editable documents.
    gcm.loadFromMongo("TFrmTranAG.modify", items, status == 0);
}
// 表尾总计栏
UIFooter footer = jspPage.getFooter();
UIToolbar toolbar = jspPage.getToolBar(this);
// 数据合计
if (dataOut.size() > 0) {
    UISheetLine section3 = new UISheetLine(toolbar);
    section3.setCaption("数据合计");
    initDataTotal(section3, dataOut, upControl);
}
// 操作
boolean isAllowBCToAG = NoAllowSalesBCToAG.isOn(this);
initLinkOpera(toolbar, dataOut, isAllowBCToAG);

// 导出XLS按钮
if (dataOut.size() > 0) {
    if (!getClient().isPhone()) {
        UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
        section2.addUrl().setName("导出XLS").setSite("TFrmTranAG.exportDetail")
            .putParam("tbNo", tbNo)
            .putParam("service", svr.service())
            .putParam("exportKey", svr.getExportKey());
    }
    UISheetUrl section3 = new UISheetUrl(toolbar);
    section3.setCaption("打印报表");
    initPrintReport(section3, dataOut.head(), tbNo, new ExportFile(svr.service(), svr.getExportKey()));
}
// 按钮部分
if (status == 0) {
    if (!isAllowBCToAG)
        footer.addButton("增加", "TFrmTranAG.selectProduct");
    if (!isAllowBCToAG && !getClient().isPhone())
        footer.addButton("快录", String.format("javascript:showRapidInput('%s', 'AG')", cusCode));
    if (!isAllowBCToAG)
        footer.addButton("扫描", "TWebScanBarcode");
    
}

String flowIt = getRequest().getParameter("flowIt");

// 进行流程化
if(status == 2) {
    jspPage.addCssFile("css/FrmMyWorkFlow.css");
    jspPage.addScriptFile("js/jSignature/jSignature.min.js"); // 签名
    WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "TFrmTranAG.check");
}

// The buffer is refreshed from the latest download so other actions of this form read the current
// document.
updateBuffer(buff, dataOut); // 更新缓存

// Shows and then clears a message left in the buffer, such as the one set before the workflow
// redirect, so it appears only once.
String msg = jspPage.getValue(buff, "msg");
if (!"".equals(msg)) {
    jspPage.setMessage(msg);
    buff.setValue("msg", "");
}
return jspPage;
		}
    }
    
}
