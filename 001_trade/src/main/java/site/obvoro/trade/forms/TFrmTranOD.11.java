package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name="张三", date="2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 从客户采购单添加：TAppCusDAToOD.Download / TAppTranOD.ImportFromCusDA。
     */
    public IPage appendDA() throws WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // The select page's buffer carries the purchase order number and any error text. The
        // modify buffer carries the current sales order number and the success message shown after
        // the redirect.
        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranOD.class.getSimpleName() + ".selectDAToOD");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranOD.class.getSimpleName() + ".modify");
             TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            String tbNo_DA = jspPage.getValue(buff2, "tbNo_DA");
            // Both order numbers are required. Every failure returns to the selection page with
            // its reason stored in that page's buffer.
            if ("".equals(tbNo_DA)) {
                buff2.setValue("msg", "客户采购单单号不允许为空！");
                return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
            }
            String tbNo_OD = jspPage.getValue(buff1, "tbNo");
            if ("".equals(tbNo_OD)) {
                buff2.setValue("msg", "销售订单单号不允许为空！");
                return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
            }
            DataSet dsOD = obj.open(tbNo_OD);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            String currency = dsOD.head().getString("Currency_");
            String cusCode = dsOD.head().getString("CusCode_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            ServiceSign svr1 = TradeServices.TAppCusDAToOD.Download.callLocal(this,
                    DataRow.of("TBNo_", tbNo_DA, "CusCode", dsOD.head().getString("CusCode_")));
            if (svr1.isFail()) {
                buff2.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
            }

            DataSet dataOut1 = svr1.dataOut();
            String manageNo_DA = dataOut1.getString("ManageNo_");
            String remark_DA = dataOut1.getString("RemarkH");
            StringBuilder msg = new StringBuilder();
            dataOut1.fetch();
            // 先检查客户采购商品有无登记
            while (dataOut1.fetch()) {
                if ("".equals(dataOut1.getString("PartCode_"))) {
                    msg.append(String.format("客户料号%s没有登记，需要您手工确认此客户料号对应哪一个库存商品，请登记后再继续。<br/>", dataOut1.getString("CusPart_")));
                }
            }
            if (!"".equals(msg.toString())) {
                buff2.setValue("msg", msg.toString());
                return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
            }
            ServiceSign svr2 = TradeServices.TAppTranOD.ImportFromCusDA.callLocal(this,
                    DataRow.of("CusCode_", dsOD.head().getString("CusCode_"), "CWCode_", dsOD.head().getString("WHCode_"), "CusPurNo_", tbNo_DA));
            if (svr2.isFail()) {
                buff2.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
            }
            DataSet dsDA = svr2.dataOut();

            // The order's customer must exist, because the result is read without a presence
            // check. Prices fall back to the common customer, or to the customer itself when none
            // is set.
            String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class,cusCode).get().getCommonCusCode_();
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            // All item codes are prepared in one pass before the loop so that each price lookup
            // below can be served from the prepared set.
            dsDA.forEach(row3-> price.prepare(row3.getString("Code_")));

            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            StringBuilder msg2 = new StringBuilder();
            while (dsDA.fetch()) {
                String descSpec = dsDA.getString("Desc_");
                if (!"".equals(dsDA.getString("Spec_"))) {
                    descSpec += ("," + dsDA.getString("Spec_"));
                }
                // An item already on the order is not added a second time. It is reported through
                // the same message as unregistered customer parts and blocks the save further
                // down.
                if (dsOD.locate("PartCode_", dsDA.getString("Code_"))) {
                    msg.append(String.format("品名规格【%s】已经存在，请选择其他商品<br/>", descSpec));
                    continue;
                }
                dsOD.append();
                dsOD.copyRecord(dsDA.current());
                dsOD.setValue("PartCode_", dsDA.getString("Code_"));
                // The currency quote path runs only when the currency-rate menu is on and the
                // order currency differs from the default currency. Otherwise the prices copied
                // from the import result are kept and only the box price is looked up.
                if (isOrderMenu && !currency.equals(defCurrency)) {      // 本币和客户币别不相同
                    // 按客户币别取报价
                    double oriUP = price.of(dsDA.getString("Code_")).orGetCCPrice(currency, dsOD.getDouble("Num_"))
                            .orGetCommonCCPrice(currency, dsOD.getDouble("Num_"))
                            .get();
                    // A zero result means no quote in the customer's currency, either from the
                    // customer or from its common customer. The row has already been appended but
                    // is left unpriced, and the whole import is rejected below.
                    if (oriUP == 0) {
                        msg2.append(String.format("商品 %s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>", descSpec,
                                dsDA.getString("Code_"), cusCode, currency));
                        continue;
                    }
                    dsOD.setValue("GoodUP_", oriUP);
                    dsOD.setValue("OriUP_", oriUP);
                    dsOD.setValue("Discount_", 1);
                    // Box price lookup order: the customer's unit-specific quote, then the common
                    // customer's quote, then unit price times the unit conversion rate. For
                    // example, a unit price of 10 with Rate1_ of 12 gives a box price of 120.
                    dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_"))
                            .orGetCCPrice(currency, dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                            .orGetCommonCCPrice(currency, dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                            .orElse(oriUP * dsOD.getDouble("Rate1_")));
                } else {
                    dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_"))
                            .orGetCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                            .orGetCommonCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                            .orElse(dsOD.getDouble("OriUP_") * dsOD.getDouble("Rate1_")));
                }
                dsOD.setValue("MakeNum_", 0);
                dsOD.setValue("InNum_", 0);
                // Line numbers follow the dataset position, so appended rows continue after the
                // existing ones.
                dsOD.setValue("It_", dsOD.recNo());
                dsOD.setValue("TBNo_", tbNo_OD);
                // When per-line warehouses are enabled, each row keeps the warehouse from the
                // customer purchase order. Otherwise every row uses the order header's warehouse.
                if (cwCtrl) {
                    dsOD.setValue("CWCode_", dsDA.getString("CWCode_"));
                } else {
                    dsOD.setValue("CWCode_", dsOD.head().getString("WHCode_"));
                }
                dsOD.setValue("Final_", false);
                dsOD.setValue("IsFree_", false);
                // Delivery date defaults to three days after the order date; an order dated the
                // 9th gets an out date of the 12th.
                dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                // Rows with a spare quantity carry no amount. Amounts are computed only when
                // SpareNum_ is zero.
                if (dsDA.getDouble("SpareNum_") == 0) {
                    if (isOrderMenu) {
                        // With the currency menu on, amounts are rounded through the currency
                        // rules for the order currency. Without it, the raw product is stored
                        // unrounded.
                        dsOD.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
                        if (salesSlip) {
                            dsOD.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsDA.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_")));
                        }
                    } else {
                        // This branch multiplies by the imported quantity rather than the order
                        // row's Num_. The two match only while copyRecord carried Num_ over
                        // unchanged.
                        dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsDA.getDouble("Num_"));
                        if (salesSlip) {
                            dsOD.setValue("BoxOriAmount_", dsDA.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_"));
                        }
                    }
                } else {
                    dsOD.setValue("OriAmount_", 0);
                    dsOD.setValue("BoxOriAmount_", 0);
                }
            }
            //将客户采购单号写入单头
            dsOD.head().setValue("CusOrdNo_", tbNo_DA);
            dsOD.head().setValue("ManageNo_", manageNo_DA);
            dsOD.head().setValue("Remark_", remark_DA);
            // Both error lists are checked only after the loop, so every problem row is reported
            // at once and nothing is saved if any row failed. Missing-quote errors take precedence
            // over duplicate-item errors.
            if (!"".equals(msg2.toString())) {
                buff2.setValue("msg", msg2.toString());
                return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
            }
            if (!"".equals(msg.toString())) {
                buff2.setValue("msg", msg.toString());
                return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
            }
            // The rows are written only here. On failure the record's own message is shown on the
            // selection page.
            if (!obj.modify()) {
                buff2.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranOD.selectDAToOD");
            }
            buff1.setValue("msg", "添加成功！");
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    /**
     * 查询可转入的在线订货单：TAppTranOE.searchToOD。
     */
    public IPage selectOEToOD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.setPageTitle("从在线订货单");
        // This buffer key is also read by getOEDetail, so the order number and messages pass
        // between the two pages through it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectOEToOD")) {
            // This buffer belongs to the main order page, where the expired-cache message below is
            // displayed.
            try (MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmTranOD.class.getSimpleName())) {
                // 页面近端域隐藏JS
                jspPage.addScriptCode((html) -> {
                    html.print("clearNearHidden();");
                    html.print("trCheck();");
                    html.print("trPosition();");
                });
                String cusCode = jspPage.getValue(buff, "cusCode");
                // The customer code comes only from the buffer. If it is missing, the session
                // state is gone and the user is sent back to the order page.
                if (Utils.isEmpty(cusCode)) {
                    buffS.setValue("msg", "缓存失效，请重新进入进入此单据页面");
                    return new RedirectPage(this, "TFrmTranOD");
                }
                /*
                 * 搜索栏
                 */
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranOD.selectOEToOD")
                        .buffer(buff)
                        .dataRow(new DataRow())
                        .strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectOEToOD_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();

                // 单据编号
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString("单据编号", "TBNo_").autofocus(true)));
                // 日期范围
                search.addBlock(formStyle.getDateRange("单号起始", "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
                // The current month is set as the default range before readAll, so values
                // submitted in the request override it.
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
                search.loadConfig(this);
                search.readAll(getRequest(),"submit");

                /*
                 * 搜索结果
                 */
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // The search is always restricted to the current order's customer, whatever the
                // form submitted.
                headIn.setValue("CusCode_", cusCode);
                ServiceSign svr = TradeServices.TAppTranOE.searchToOD.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "订货单号", "TBNo_", 6);
                col1.setShortName("").createUrl((dataRow, url) -> {
                    url.setSite("TFrmTranOE.modify").putParam("tbNo", dataRow.getString("TBNo_"));
                });
                DateField col2 = new DateField(grid, "订单日期", "TBDate_");
                CusField col3 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
                col3.createUrl((dataRow, url) -> {
                    url.setSite("CusInfo").putParam("code", dataRow.getString("CusCode_"))
                            .putParam("url", this.getClass().getSimpleName() + ".selectOEToOD");
                });
                DoubleField col4 = new DoubleField(grid, "总金额", "TOriAmount_", 4);
                StringField col5 = new StringField(grid, "备注", "Remark_", 12);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue("选择");

                opera.createUrl((dataRow, url) -> {
                    url.setSite("TFrmTranOD.getOEDetail").putParam("tbNo", dataRow.getString("TBNo_"));
                });
                // The compact multi-line layout is used only on phones. Other clients use the
                // grid's default column layout.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                }
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("查询在线订货单");

                // The message is cleared after it is shown so it appears only once.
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
     * Shows the lines of one online order, chosen on the selection page, with their totals. The
     * footer button adds them through appendOE.
     */
    public IPage getOEDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.addLeftMenu("TFrmTranOD.selectOEToOD", "从在线订货单");
        header.setPageTitle("订货单明细");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("加入", "TFrmTranOD.appendOE");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectOEToOD")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without an order number, the user goes back to the selection page, which shows this
            // message from the shared buffer.
            if ("".equals(tbNo)) {
                buff.setValue("msg", "在线订货单号不允许为空！");
                return new RedirectPage(this, "TFrmTranOD.selectOEToOD");
            }
            ServiceSign svr = TradeServices.TAppTranOE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("在线订货单明细");
            // The quantity and amount totals cover every returned line, including free items.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("Num_", "OriAmount_");
            sum.run();
            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据合计");
            new StrongItem(section2).setName("数量").setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName("金额").setValue(sum.getDouble("OriAmount_"));

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center").setReadonly(true).setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            DoubleField col2 = new DoubleField(grid, "数量", "Num_", 3);
            DoubleField col3 = new DoubleField(grid, "标准价", "GoodUP_", 3);
            DoubleField col4 = new DoubleField(grid, "折数", "Discount_", 3);
            DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 3);
            DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_", 3);
            BooleanField col7 = new BooleanField(grid, "赠品", "IsFree_", 2);
            // Only free items show text; other rows leave the column blank.
            col7.createText((dataRow, html) -> {
                if (dataRow.getBoolean("IsFree_")) {
                    html.print("是");
                }
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
}
