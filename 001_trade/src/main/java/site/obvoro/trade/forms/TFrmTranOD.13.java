package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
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
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ITBConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public IPage selectODDetail() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.addLeftMenu("TFrmTranOD.selectHistoryOD", "从历史销售订单");

        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectHistoryOD")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty order number in the history buffer stops the page before any service call
            // is made.
            DataValidateException.stopRun("订单号未找到，请确认是否存在！", "".equals(tbNo));
            header.setPageTitle(String.format("销售订单【%s】明细", tbNo));

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(String.format("销售订单【%s】明细。", tbNo));

            Map<String, String> params = new HashMap<>();
            params.put("fromTB", TBType.OD.name());
            params.put("toTB", TBType.OD.name());
            params.put("tbNo", tbNo);
            String json = new Gson().toJson(params);
            // Gson emits double quotes; swapping them for single quotes lets the JSON sit inside
            // the double-quoted href attribute without ending it, e.g. {"tbNo":"X"} becomes
            // {'tbNo':'X'}.
            json = json.replaceAll("\"", "'");
            footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(%s)", json));

            // If the service fails, the page is returned with only the message, and no grid is
            // built.
            ServiceSign svr = TradeServices.TAppTranOD.Download_ODDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            it.setField("It_");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            StringField col2 = new StringField(grid, "单位 ", "Unit_", 2);
            col2.setAlign("center");
            DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
            DoubleField col4 = new DoubleField(grid, "内含备品", "SpareNum_");
            col4.setShortName("赠品数量");
            DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 3);
            DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_", 3);
            DateField col7 = new DateField(grid, "计划交期", "OutDate_");
            col7.setWidth(4);
            StringField col8 = new StringField(grid, "客户料号", "CusPart_", 4);
            StringField col9 = new StringField(grid, "商品编号", "PartCode_", 5);
            OperaField opera = new OperaField(grid);
            opera.createText(((datasets, field) -> {
                field.print(String.format("<a href=\"javascript:displaySwitch('%s')\">详情</a>", datasets.dataSet().recNo()));
            }));

            StringField col10 = new StringField(grid.getExpender(), "备注 ", "Remark_");

            // The extra line layout is built only on phones. Other clients use the grid's default
            // column layout.
            if (this.getClient().isPhone()) {
                BooleanField col11 = new BooleanField(grid, "是否赠品 ", "IsFree_");
                ExpendField expend = new ExpendField(grid);
                grid.addLine().addItem(it, col1, expend);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col11, col4).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true).setExpender(expend);
                grid.addLine().addItem(col9).setTable(true).setExpender(expend);
                grid.addLine().addItem(col10).setExpender(expend);
            }
        }
        return jspPage;
    }

    public void ODDetailAppendBody() throws IOException, WorkingException, PartNotFindException, CusNotFindException, DataValidateException {
        try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
                Map<String, Object> map = new HashMap<>();
                StringBuilder msg = new StringBuilder();
                StringBuilder existNames = new StringBuilder();

                // 加载订单
                String tbNo_CusOD = getRequest().getParameter("tbNo");
                // The order number comes from the modify page's buffer, while the customer order
                // number comes from the request.
                String tbNo_OD = buff.getString("tbNo");
                DataSet dsOD = obj.open(tbNo_OD);

                // 订货单商品单价币别
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                // 是否启用单身仓别
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                String currency = dsOD.head().getString("Currency_");
                String cusCode = dsOD.head().getString("CusCode_");
                String defCurrency = currencyRate.getDefaultCurrency(this);

                // 加载客户单
                var svr = TradeServices.TAppTranOD.CopyFromCusOD.callLocal(this,
                        DataRow.of("TBNo_", tbNo_CusOD, "CusCode_", dsOD.head().getString("CusCode_"), "CWCode_", dsOD.head().getString("WHCode_")));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                DataSet dsCusOD = svr.dataOut();

                GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                // All part codes are sent to price.prepare before the loop. forEach leaves the
                // cursor moved, so first() is called again before fetch() walks the rows.
                dsCusOD.forEach(row -> price.prepare(row.getString("Code_")));
                dsCusOD.first();
                // 是否启用销售多单位报价
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                // Each customer-order line either becomes a new order line or is skipped. A part
                // already on the order is collected into existNames, and a part with no quote in
                // the order's currency is collected into msg. Nothing is saved unless both lists
                // end up empty.
                while (dsCusOD.fetch()) {
                    var descSpec = dsCusOD.getString("Desc_");
                    if (!"".equals(dsCusOD.getString("Spec_")))
                        descSpec += "," + dsCusOD.getString("Spec_");
                    // locate matches on PartCode_ only, so a part already on the order is never
                    // added twice, even with a different unit or price.
                    if (dsOD.locate("PartCode_", dsCusOD.getString("Code_"))) {
                        existNames.append("【").append(descSpec).append("】");
                        continue;
                    }
                    dsOD.append();
                    dsOD.copyRecord(dsCusOD.current(), "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "GoodUP_", "OriUP_",
                            "Discount_", "Num_", "Num1_", "SpareNum_", "IsFree_", "UPControl_", "CurStock_");
                    dsOD.setValue("PartCode_", dsCusOD.getString("Code_"));

                    // 订货单商品单价币别
                    double oriUP = 0;
                    // A quoted price is needed only when the currency option is on and the order's
                    // currency differs from the default. Otherwise the copied GoodUP_/OriUP_ are
                    // kept.
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        oriUP = price.of(dsCusOD.getString("Code_")).orGetCCPrice(currency, dsCusOD.getDouble("Num_")).get();
                        // A zero from orGetCCPrice is taken to mean no quote exists. The line has
                        // already been appended by this point, but save is blocked because msg is
                        // no longer empty.
                        if (oriUP == 0) {
                            msg.append(String.format("商品 %s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>", descSpec, dsCusOD.getString("Code_"), cusCode, currency));
                            continue;
                        }
                        dsOD.setValue("GoodUP_", oriUP);
                        dsOD.setValue("OriUP_", oriUP);
                        // The quoted price becomes both the list and the unit price, so Discount_
                        // is reset to 1.
                        dsOD.setValue("Discount_", 1);
                        // The box price uses the quote for Unit1_ when there is one. Otherwise it
                        // is the unit price times Rate1_, e.g. 5 × 12 = 60.
                        dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_")).orGetCCPrice(currency, dsOD.getDouble("Num_"), dsOD.getString("Unit1_")).orElse(oriUP * dsOD.getDouble("Rate1_")));
                    } else {
                        dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_")).orGetCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_")).orElse(dsOD.getDouble("OriUP_") * dsOD.getDouble("Rate1_")));
                    }
                    dsOD.setValue("MakeNum_", 0);// 已转入数量
                    dsOD.setValue("InNum_", 0);
                    // It_ comes from the new row's position in dsOD, so existing lines keep their
                    // numbers and new lines follow them.
                    dsOD.setValue("It_", dsOD.recNo());
                    dsOD.setValue("TBNo_", tbNo_OD);
                    // With per-line warehouses on, the customer line's CWCode_ is used. Otherwise
                    // every new line takes the head's WHCode_.
                    if (cwCtrl)
                        dsOD.setValue("CWCode_", dsCusOD.getString("CWCode_"));
                    else
                        dsOD.setValue("CWCode_", dsOD.head().getString("WHCode_"));
                    dsOD.setValue("Final_", false);
                    dsOD.setValue("IsFree_", false);
                    dsOD.setValue("Status_", 0);
                    // OriUP_ is set again here from GoodUP_ times the customer order's Discount_,
                    // so any OriUP_ copied or set above is replaced. In the foreign-currency
                    // branch GoodUP_ is the quoted price, e.g. 10 × 0.9 gives 9.
                    dsOD.setValue("OriUP_", dsOD.getDouble("GoodUP_") * dsCusOD.getDouble("Discount_"));
                    // The planned delivery date is the order date plus 3 days, e.g. order date the
                    // 1st gives delivery on the 4th.
                    dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                    // Lines that carry spare (gift) quantity get zero amounts. Only lines with
                    // SpareNum_ equal to 0 are priced.
                    if (dsCusOD.getDouble("SpareNum_") == 0) {
                        // 订货单商品单价币别
                        if (isOrderMenu) {
                            // With the currency option on, the amount is rounded by formatAmount
                            // for the order's currency. The other branch keeps the raw product.
                            dsOD.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
                            if (salesSlip) {
                                dsOD.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsCusOD.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_")));
                            }
                        } else {
                            dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsCusOD.getDouble("Num_"));
                            if (salesSlip) {
                                dsOD.setValue("BoxOriAmount_", dsCusOD.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_"));
                            }
                        }
                    } else {
                        dsOD.setValue("OriAmount_", 0);
                        dsOD.setValue("BoxOriAmount_", 0);
                    }
                }

                // Error checks run in order: missing quotes first, then duplicates, then the save.
                // Each failure writes a single JSON message and stops.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                if (!"".equals(existNames.toString())) {
                    map.put("msg", String.format("品名规格%s已经存在，请选择其他商品！", existNames.toString()));
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // Lines are written only through modify(). If it fails, the cart total below is
                // not updated.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                // 写入购物车累计
                Application.getBean(this, ShoppingImpl.class)
                        .write((ITBConfig) TBType.OD, tbNo_OD, dsOD.size());
                map.put("msg", "添加成功！");
                map.put("num", dsOD.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(new Gson().toJson(map));
            }
        }
    }

    public IPage checkODUP() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("复查订单销售价");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("系统最多支持最近100天的记录检查哦");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.checkODUP")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranOD.checkODUP").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(getClass().getSimpleName() + "_checkODUP_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getDateRange("日期范围",
                            "TBDate_From", "TBDate_To")
                            .patten("\\d{4}-\\d{2}-\\d{2}")
                            .placeholder("yyyy-MM-dd")
                            .required(true)));
            // The defaults run from the first day of this month to today. readAll afterwards
            // overwrites them with any submitted values.
            search.dataRow()
                    .setValue("TBDate_From", new FastDate().toMonthBof())
                    .setValue("TBDate_To", new FastDate());

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // 起始日期不得早于100天前
            if (new Datetime().subtract(Datetime.DateType.Day, search.dataRow().getFastDate("TBDate_From")) > 100) {
                jspPage.setMessage("您要查询的订单起始日期过久，系统最多支持最近100天的记录检查！");
                return jspPage;
            }
            ServiceSign svr = TradeServices.TAppTranOD.CheckODUP.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, "客户简称 ", "CusCode_", "CusName_");
            col1.createUrl(((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                url.putParam("url", getClass().getSimpleName() + ".checkODUP");
            }));
            DateField col9 = new DateField(grid, "订单日期", "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, "订单单号 ", "TBNo_", "It_");
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            col4.setShortName("");
            StringField col5 = new StringField(grid, "单位 ", "Unit_", 2);
            DoubleField col6 = new DoubleField(grid, "数量 ", "Num_", 3);
            DoubleField col7 = new DoubleField(grid, "订单单价 ", "OriUP_", 3);
            DoubleField col8 = new DoubleField(grid, "销售标准价 ", "OutUP_", 4);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col9).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
        }
        return jspPage;
    }


    public IPage updateODProcess() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            // The outcome is stored in the modify page's buffer as "msg", and the redirect then
            // shows it on that page.
            ServiceSign svr = TradeServices.TAppTranOD.UpdateODProcess.callLocal(this, DataRow.of("TBNo_", jspPage.getValue(buff, "tbNo"), "CorpNo_", this.getCorpNo()));
            if (svr.isFail()) buff.setValue("msg", svr.message());
            else buff.setValue("msg", "进度更新成功！");
        }
        return new RedirectPage(this, "TFrmTranOD.modify");
    }

}
