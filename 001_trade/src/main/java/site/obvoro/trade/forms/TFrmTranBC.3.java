package site.obvoro.trade.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.qcManage.form.FrmTranQC;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.trade.SPParts;

/**
 * Sales order form: handling of promotion items (selecting them and copying
 * them into the order), saving the order lines and collecting spare (free)
 * quantities.
 */
@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵强", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranBC.class);

    @Autowired
    public CurrencyRate currencyRate;

    public IPage submission() throws DataException {
        String tbNo = getRequest().getParameter("tbNo");
        return FrmTranQC.submission(this, "TFrmTranBC", tbNo);
    }

    public IPage copyItem() {
        // The result message is left in the modify page buffer, which the redirect target reads to
        // show it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            ServiceSign svr = TradeServices.TAppTranBC.copyItem.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "复制成功！");
            }
            return new RedirectPage(this, "TFrmTranBC.modify").put("tbNo", tbNo);
        }
    }

    public IPage selectSP() throws ServiceExecuteException, WorkingException, DataValidateException {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("选择促销包");
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("查询促销明细添加到销售订单");
        var footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("添加", "javascript:submitForm('form2','appendBC')");
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.selectSP");
                var buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            try (var obj = new TFrmTranBCRecord(this)) {
                jspPage.addScriptCode(hpl -> hpl.print("trCheck();"));
                String cusCode = jspPage.getValue(buff, "cusCode");
                var search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranBC.selectSP").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(getClass().getSimpleName() + "_selectSP_search");
                var formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearcText_"));
                search.addBlock(formStyle.getString("促销类别", "SPType_").toMap("0", "0.单项打折")
                        .toMap("1", "1.买M送N").toMap("2", "2.组合优惠"));
                // The promotion type defaults to 0 before the request is read, so a request
                // without SPType_ is treated as a single-item discount.
                search.dataRow().setValue("SPType_", "0");
                search.addBlock(formStyle.getString("商品搜索", "PartCode_").autofocus(true));
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                var headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                headIn.setValue("CusCode_", cusCode);
                var svr = PdmServices.TAppTranSP.searchSP.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                var dataOut = svr.dataOut();

                var form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                var grid = jspPage.createGrid(form2, dataOut);
                var it = new ItField(grid);
                var select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                select.createText((ds, output) -> {
                    output.print(
                            "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>",
                            ds.getString("TBNo_"), ds.getString("It_"), ds.getString("PartCode_"));
                });
                var col1 = new TBLinkField(grid, "促销编号", "TBNo_", "It_");
                var col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                col2.setShortName("");
                var col3 = new DoubleField(grid, "库存量", "Stock_");
                var col4 = new DoubleField(grid, "数量", "Num_", 4);
                var col5 = new DoubleField(grid, "单价", "OriUP_", 4);
                var col6 = new BooleanField(grid, "赠品", "IsSpare_", 2);
                var line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, "促销说明", "Subject_");

                var line2 = grid.getLine(2);
                new StringField(line2, "", "_blank");
                new StringField(line2, "备注", "Remark_");

                // The description and remark cells span every master column except the leading
                // blank one.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, select, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                } else {
                    // On desktop the remark line is hidden for rows with an empty Remark_.
                    grid.setBeforeOutput(be -> line2.setVisible(!"".equals(line2.dataSet().getString("Remark_"))));
                }
                // 提交表单
                String submit = getRequest().getParameter("opera");
                if (submit != null) {
                    String tbNo_BC = jspPage.getValue(buffModify, "tbNo");
                    DataSet dsBC = obj.open(tbNo_BC);
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    boolean cwctrl = EnableTranDetailCW.isOn(this);
                    String currency = dsBC.head().getString("Currency_");
                    String defCurrency = currencyRate.getDefaultCurrency(this);
                    String[] arr = getRequest().getParameterValues("checkBoxName");
                    if (arr == null || arr.length == 0) {
                        buff.setValue("msg", "请选择需要添加的促销商品！");
                        return new RedirectPage(this, "TFrmTranBC.selectSP");
                    }
                    // Each checkbox value is TBNo_, It_ and PartCode_ joined by backticks, as
                    // written by the select column below.
                    SPParts items = new SPParts(arr);
                    StringBuilder msg = new StringBuilder();
                    // Type 0 (single-item discount) copies only the checked line of each
                    // promotion; other types copy every line of the chosen promotion.
                    if ("0".equals(search.dataRow().getString("SPType_"))) {
                        items.forEach(item -> {
                            DataSet dsSP = null;
                            try {
                                dsSP = PdmServices.TAppTranSP.Download
                                        .callLocal(this, DataRow.of("TBNo_", item.getTbNo())).getDataOutElseThrow();
                            } catch (ServiceExecuteException e1) {
                                log.error(e1.getMessage(), e1);
                            }
                            var price = new GetCusProductPrice(this, cusCode);
                            // Prices for all parts of the promotion are prepared first, so
                            // price.of below can look them up one by one.
                            dsSP.forEach(row -> price.prepare(row.getString("PartCode_")));
                            // The cursor is reset after forEach so locate and fetch scan the
                            // promotion from its first line.
                            dsSP.first();
                            if (dsSP.locate("It_", item.getTbIt())) {
                                try {
                                    copySPtoBC(dsSP.current(), dsBC, item.getPartCode(), currency, cusCode,
                                            defCurrency, isOrderMenu, cwctrl,
                                            price.of(dsSP.getString("PartCode_")));
                                } catch (WorkingException | PartNotFindException | CusNotFindException
                                        | DataValidateException e) {
                                    // Copy errors are collected instead of thrown, so all checked
                                    // items are tried before the messages are shown.
                                    msg.append(e.getMessage());
                                }
                            }
                        });
                    } else {
                        items.forEach(item -> {
                            DataSet dsSP = null;
                            try {
                                dsSP = PdmServices.TAppTranSP.Download
                                        .callLocal(this, DataRow.of("TBNo_", item.getTbNo())).getDataOutElseThrow();
                            } catch (ServiceExecuteException e1) {
                                log.error(e1.getMessage(), e1);
                            }
                            var price = new GetCusProductPrice(this, cusCode);
                            dsSP.forEach(row -> price.prepare(row.getString("PartCode_")));
                            dsSP.first();
                            while (dsSP.fetch()) {
                                try {
                                    copySPtoBC(dsSP.current(), dsBC, dsSP.getString("PartCode_"), currency, cusCode,
                                            defCurrency, isOrderMenu, cwctrl,
                                            price.of(dsSP.getString("PartCode_")));
                                } catch (WorkingException | PartNotFindException | CusNotFindException
                                        | DataValidateException e) {
                                    msg.append(e.getMessage());
                                }
                            }
                        });
                    }
                    // If any item failed, the order is not saved at all, even though other items
                    // were already copied into dsBC.
                    if (!"".equals(msg.toString())) {
                        buff.setValue("msg", msg.toString());
                        return new RedirectPage(this, "TFrmTranBC.selectSP");
                    }
                    if (!obj.modify()) {
                        buff.setValue("msg", obj.getMessage());
                    } else {
                        buff.setValue("msg", "添加成功！");
                    }
                    // The shopping count is updated with the current line count of the order
                    // whether or not the save worked.
                    Application.getBean(this, ShoppingImpl.class).write(TBType.BC, tbNo_BC, dsBC.size());
                    return new RedirectPage(this, "TFrmTranBC.selectSP");
                } else {
                    // A stored message is shown once and then cleared, so it does not reappear on
                    // the next load.
                    String msg = jspPage.getValue(buff, "msg");
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                }
                return jspPage;
            }
        }
    }

    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            var tbNo = dataSet.head().getString("TBNo_");
            // An empty order number is rejected before the stored order is downloaded, since every
            // later step looks the order up by it.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            // Only the yyyy-MM-dd shape is checked, so a value such as 2024-13-40 passes here.
            if (!dataSet.head().getString("TBDate_").matches("\\d{4}-\\d{2}-\\d{2}")) {
                rm.setMessage("单据日期格式有误，请按yyyy-MM-dd格式修改！");
                getResponse().getWriter().print(rm);
                return null;
            }
            var svr1 = new LocalService(this, TradeServices.TAppTranBC.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

            String currency = dataOut.head().getString("Currency_");
            // The client head is copied over the downloaded head, but Currency_ was read just
            // before, so amounts are formatted in the stored currency of the order.
            dataOut.head().copyValues(dataSet.head());
            int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.BC);
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Num1_", "Discount_", "OriUP_", "OriAmount_", "IsFree_", "Rate1_",
                    "Remark_", "CurStock_", "BoxOriUP_", "RDCode_"))
                defs.add(code);
            dataSet.first();
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            while (dataSet.fetch()) {
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("Num_")));
                    // Num_ and OriUP_ are checked as numeric before any copy into dataOut, so one
                    // bad line rejects the whole save and nothing reaches the modify service.
                    getResponse().getWriter().print(rm);
                    return null;
                }

                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("OriUP_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                // Lines are matched to the stored order by It_, so the client can only edit lines
                // that already exist; an unknown It_ aborts the save instead of adding a line.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }


                // Only the fields listed in defs are taken from the client row, so other stored
                // columns of the line keep their downloaded values.
                dataOut.copyRecord(dataSet.current(), defs);

                // 仓库
                if (cwctrl && dataSet.fields().exists("CWCode_")) {
                    dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                }
                // The unit price is rounded to the company's price precision for this bill type;
                // with oriUPPoint 4, 12.345678 becomes 12.3457.
                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                // A zero Rate1_ is replaced by 1, so a missing conversion rate never leaves a line
                // with a zero rate.
                if (dataOut.getDouble("Rate1_") == 0)
                    dataOut.setValue("Rate1_", 1);
                // 更新销售比例
                dataOut.setValue("SalesScale_", dataSet.getDouble("SalesScale_"));
                // A free line keeps its whole quantity as SpareNum_ and carries no amount;
                // collectSpare later counts lines by SpareNum_ > 0.
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    // Clearing SpareNum_ on a paid line undoes an earlier free marking, so the
                    // spare total follows the current IsFree_ flag.
                    dataOut.setValue("SpareNum_", 0);
                    // With the currency-rate menu in use, amounts are formatted by currency rules;
                    // otherwise they are rounded to 2 decimals, e.g. 3 × 1.005 gives 3.02.
                    if (isOrderMenu) {
                        // 指定帐套不计算金额
                        if (!"224023".equals(getCorpNo())) {
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                        }
                        // Box amounts are only recomputed when multi-unit quote pricing is on;
                        // otherwise BoxOriAmount_ keeps the value copied from the client row.
                        if (salesSlip)
                            dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")));
                    } else {
                        // 指定帐套不计算金额
                        if (!"224023".equals(getCorpNo())) {
                            dataOut.setValue("OriAmount_", Utils.roundTo((dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_")), -2));
                        }
                        if (salesSlip)
                            dataOut.setValue("BoxOriAmount_", Utils.roundTo((dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_")), -2));
                    }
                }
            }
            var svr = TradeServices.TAppTranBC.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // The warehouse of the saved head is kept in the modify buffer even when the save
            // fails, since it is written after the result is printed.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    // 汇总赠品数量及金额
    public IPage collectSpare() throws IOException {
        UICustomPage jspPage = new UICustomPage(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // The order number comes from the buffer of the modify page, so this only works after
            // that page has stored it.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("缓存出错，找不到要修改的销售单单号！");
                getResponse().getWriter().print(rm);
                return null;
            }
            var svr = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            double tfreeNum = 0;
            double tfreeAmount = 0;
            while (dataOut.fetch()) {
                // Only lines with SpareNum_ above zero count as free; the amount uses unit price
                // times Num_, e.g. 2 at 5.5 adds 11, not the stored OriAmount_, which is 0 for
                // free lines.
                if (dataOut.getDouble("SpareNum_") > 0) {
                    tfreeNum = tfreeNum + dataOut.getDouble("Num_");
                    tfreeAmount = tfreeAmount + dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_");
                }
            }
            // Totals are rounded to 4 decimals only for display.
            rm.setMessage(String.format("赠品数量：%s，赠品金额：%s",
                    Utils.roundTo(tfreeNum, -4),
                    Utils.roundTo(tfreeAmount, -4)));
            getResponse().getWriter().print(rm);
        }
        return null;
    }

}
