package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * This shows the lines of one receipt before they are imported. It needs the order number from
     * the modify buffer and the supplier and receipt number from the selection buffer. If any of
     * them is missing, it redirects back with a message.
     */
    public IPage selectABDetail() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.addLeftMenu("TFrmTranOD.selectABToOD", "选择进货单");
        header.setPageTitle("进货单明细");
        // 加入操作提示
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("点击展开链接可以查看具体的进货信息");
        // 订单编号判断不能为空
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            String tbNo_OD = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo_OD)) {
                buff.setValue("msg", "缓存为空，找不到要修改的销售订单");
                return new RedirectPage(this, "TFrmTranOD.modify");
            }
        }
        /* 上游供应商判断不能为空 */
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectABToOD")) {
            String supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(supCode)) {
                buff.setValue("msg", "缓存为空，请重新选择上游供应商");
                return new RedirectPage(this, "TFrmTranOD.selectABToOD");
            }
            /* 进货单明细 */
            String tbNo = jspPage.getValue(buff, "tbNo_AB");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存为空，找不到要添加的进货单");
                return new RedirectPage(this, "TFrmTranOD.selectABToOD");
            }

            /*添加工具条*/
            UIFooter footer = jspPage.getFooter();
            Map<String, String> params = new HashMap<>();
            params.put("fromTB", TBType.AB.name());
            params.put("toTB", TBType.OD.name());
            params.put("tbNo", tbNo);
            String json = new Gson().toJson(params);
            // Double quotes become single quotes so the JSON can sit inside the href's javascript:
            // call without breaking the attribute quoting.
            json = json.replaceAll("\"", "'");
            footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(%s)", json));

            //查询进货单明细
            ServiceSign svr = StockServices.TAppTranAB.Search_ABDetail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            //主表列示
            var content = jspPage.getContent();

            DataGrid grid = jspPage.createGrid(content, dataOut);
            var col1 = new StringField(grid, "序", "It_", 2);
            col1.setAlign("center").setShortName("");
            var col2 = new DateField(grid, "单据日期", "TBDate_");
            col2.setAlign("center");
            var col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            var col4 = new DoubleField(grid, "数量", "Num_", 3);
            var col5 = new DoubleField(grid, "标准价", "GoodUP_", 3);
            var col6 = new DoubleField(grid, "折数", "Discount_", 3);
            var col7 = new DoubleField(grid, "单价", "OriUP_", 3);
            var col8 = new DoubleField(grid, "金额", "OriAmount_", 3);
            // 点击展开链接
            var col9 = new OperaField(grid);
            col9.setAlign("center").setShortName("");
            col9.createText((ds, html) -> {
                // The link id is built from the record number so it matches the expander row that
                // belongs to this record.
                String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">展开</a>", ds.dataSet().recNo());
                html.print(url);
            });
            var col10 = new TBLinkField(grid, "单据编号", "TBNo_");
            //个性化展开行
            var col11 = new DoubleField(grid.getExpender(), "单序", "It_");
            var col12 = new StringField(grid.getExpender(), "商品编号", "PartCode_");
            var col13 = new StringField(grid.getExpender(), "单位", "Unit_");
            var col14 = new BooleanField(grid.getExpender(), "赠品否", "IsFree_");
            var col15 = new DoubleField(grid.getExpender(), "赠品数量", "SpareNum_");
            var col16 = new StringField(grid.getExpender(), "备注", "Remark_");

            //读取参数表中隐藏标准价和单价
            var report = new ReportOptions(this);
            // When price display is hidden for the user, the standard price, unit price and amount
            // columns all render as 0.
            if (report.getShowInUP() == TUserUPControl.upHide) {
                col5.createText((ds, html) -> html.println("0"));
                col7.createText((ds, html) -> html.println("0"));
                col8.createText((ds, html) -> html.println("0"));
            }
            // 是否为手机模式
            if (getClient().isPhone()) {
                var expend = new ExpendField(grid);
                expend.setShortName("");
                grid.addLine().addItem(col1, col3, expend);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                //个性化展开行
                grid.addLine().addItem(col10, col11).setTable(true).setExpender(expend);
                grid.addLine().addItem(col12, col13).setTable(true).setExpender(expend);
                grid.addLine().addItem(col14, col15).setTable(true).setExpender(expend);
                grid.addLine().addItem(col16).setTable(true).setExpender(expend);
            }
            return jspPage;
        }
    }

    public void ABDetailAppendBody() throws IOException, PartNotFindException, CusNotFindException, WorkingException,
            DataValidateException {
        try (var obj = new TFrmTranODRecord(this)) {
            try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
                try (var supBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectABToOD")) {
                    Map<String, Object> map = new HashMap<>();
                    //获取订单编号和进货单编号
                    String tbNo_AB = getRequest().getParameter("tbNo");
                    String tbNo_OD = buff.getString("tbNo");
                    //打开主单
                    var dsOD = obj.open(tbNo_OD);
                    //判断是否为订单  订单-币别汇率
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    //判断是否为订单及仓库管控
                    boolean cwCtrl = EnableTranDetailCW.isOn(this);
                    String currency = dsOD.head().getString("Currency_");
                    String cusCode = dsOD.head().getString("CusCode_");
                    String defCurrency = currencyRate.getDefaultCurrency(this);
                    //请求svr获取进货详细信息
                    ServiceSign svr = TradeServices.TAppTranOD.ImportFromAB.callLocal(this, DataRow.of(
                            "ABNo_", tbNo_AB, "CusCode_", dsOD.head().getString("CusCode_"),
                            "CWCode_", dsOD.head().getString("WHCode_"), "SupCode_", supBuff.getString("supCode")));
                    // The client reads a JSON object and shows its "msg" field. Failures return
                    // that field without "num" or "menu".
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    }
                    var dsAB = svr.dataOut();
                    // A customer may share a common customer's quote list. When none is set, the
                    // customer itself stands in, so price lookups always have a code to use. The
                    // get() here assumes the order's customer record exists.
                    String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
                    if (Utils.isEmpty(commonCusCode)) {
                        commonCusCode = cusCode;
                    }
                    GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                    // Every part is prepared up front, which lets the price.of() calls inside the
                    // loop read the prepared results.
                    dsAB.forEach(row -> {
                        price.prepare(row.getString("Code_"));
                    });
                    StringBuilder msg = new StringBuilder();
                    StringBuilder msg2 = new StringBuilder();
                    // This resets the cursor so the fetch loop starts at the first receipt line.
                    dsAB.first();
                    boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
                    while (dsAB.fetch()) {
                        String descSpec = dsAB.getString("Desc_");
                        if (!"".equals(dsAB.getString("Spec_"))) {
                            descSpec += "," + dsAB.getString("Spec_");
                        }
                        //比较订单中的品名和进货单中的品名是否有重复
                        if (dsOD.locate("PartCode_", dsAB.getString("Code_"))) {
                            msg.append(String.format("品名规格【%s】已经存在，请选择其他商品<br/>", descSpec));
                            continue;
                        }
                        var productPrice = price.of(dsAB.getString("Code_"));
                        dsOD.append();
                        // Fields are copied from the receipt line first. The statements after this
                        // one overwrite the prices, the quantity-derived amounts and the
                        // order-specific fields that must not carry over from the receipt.
                        dsOD.copyRecord(dsAB.current());
                        dsOD.setValue("PartCode_", dsAB.getString("Code_"));
                        // 外币报价时，取该币别的报价
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            // 获取报价单中该币别的订单价
                            double oriUP = productPrice.orGetCCPrice(currency, dsOD.getDouble("Num_"))
                                    .orGetCommonCCPrice(currency, dsOD.getDouble("Num_"))
                                    .get();
                            // Any foreign-currency line without a quote is skipped and noted in
                            // msg2. Because msg2 is checked before the save below, one such line
                            // aborts the whole import and nothing is written.
                            if (oriUP == 0.00) {
                                msg2.append(String.format("商品%s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>", descSpec
                                        , dsAB.getString("Code_"), cusCode, currency));
                                continue;
                            }
                            dsOD.setValue("GoodUP_", oriUP);
                            dsOD.setValue("OriUP_", oriUP);
                            // A foreign quote becomes both the standard price and the unit price,
                            // so the discount is fixed at 1.
                            dsOD.setValue("Discount_", 1);
                            // 箱订单价
                            dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_"))
                                    .orGetCCPrice(currency, dsOD.getDouble("Num_"),
                                            dsOD.getString("Unit1_"))
                                    .orGetCommonCCPrice(currency, dsOD.getDouble("Num_"),
                                            dsOD.getString("Unit1_"))
                                    .orElse(oriUP * dsOD.getDouble("Rate1_")));
                        } else {
                            //查询对应客户的报价
                            dsOD.setValue("OriUP_", productPrice
                                    .orGetCCPrice(dsOD.getDouble("Num_"))
                                    .orGetCommonCCPrice(dsOD.getDouble("Num_"))
                                    .orGetLastPrice()
                                    .orGetBasePrice()
                                    .orElse(dsAB.getDouble("GoodUP_")));
                            // 箱订单价
                            dsOD.setValue("BoxOriUP_", price.of(dsOD.getString("PartCode_")).orGetCCPrice(dsOD.getDouble("Num_"),
                                            dsOD.getString("Unit1_"))
                                    .orGetCommonCCPrice(dsOD.getDouble("Num_"), dsOD.getString("Unit1_"))
                                    .orElse(dsOD.getDouble("OriUP_") * dsOD.getDouble("Rate1_")));

                            // A zero unit price or a zero standard price makes the ratio
                            // meaningless or a division by zero, so the discount falls back to 1.
                            // Otherwise, for example, OriUP_ 8 over GoodUP_ 10 is formatted as
                            // 0.8.
                            if (dsOD.getDouble("OriUP_") == 0.0 || dsOD.getDouble("GoodUP_") == 0.0) {
                                dsOD.setValue("Discount_", 1);
                            } else {
                                //计算折数
                                dsOD.setValue("Discount_", Utils.formatFloat("0.##",
                                        dsOD.getDouble("OriUP_") / dsOD.getDouble("GoodUP_")));
                            }
                        }
                        dsOD.setValue("MakeNum_", 0);
                        dsOD.setValue("InNum_", 0);
                        // The line number is taken from the record position after append, so new
                        // lines continue the order's existing numbering.
                        dsOD.setValue("It_", dsOD.recNo());
                        dsOD.setValue("TBNo_", tbNo_OD);

                        if (cwCtrl) {//订单-仓库管控
                            dsOD.setValue("CWCode_", dsAB.getString("CWCode_"));
                        } else {
                            //订单主记录仓库信息
                            dsOD.setValue("CWCode_", dsOD.head().getString("WHCode_"));
                        }
                        dsOD.setValue("Final_", false);
                        dsOD.setValue("IsFree_", false);
                        dsOD.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                        // This second assignment overwrites the one above, so the out date always
                        // ends up as the order head's TBDate_ plus 3 days, not today plus 3 days.
                        dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_")
                                .inc(Datetime.DateType.Day, 3));
                        // Lines with a spare quantity are treated as gifts, so both amounts are
                        // forced to 0 whatever price was resolved above.
                        if (dsAB.getDouble("SpareNum_") == 0) {
                            // With the currency-rate menu on, the amounts are rounded through the
                            // order currency's format. Box amounts are computed only when
                            // multi-unit quoting is enabled.
                            if (isOrderMenu) { // 外币的订单金额需要使用外币格式化
                                dsOD.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                        dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
                                if (salesSlip) {
                                    dsOD.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                            dsAB.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_")));
                                }
                            } else { // 本币的订单金额
                                // The local-currency amount uses the receipt's Num_, while the
                                // foreign-currency branch above uses the order's Num_. After
                                // copyRecord the two hold the same value.
                                dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                                if (salesSlip) {
                                    dsOD.setValue("BoxOriAmount_", dsAB.getDouble("Num1_") * dsOD.getDouble("BoxOriUP_"));
                                }
                            }
                        } else {
                            //对于赠品的订单金额也要为0
                            dsOD.setValue("OriAmount_", 0);
                            dsOD.setValue("BoxOriAmount_", 0);
                        }
                    }
                    // The currency error is reported ahead of the duplicate error, and either one
                    // returns before obj.modify(). The appended rows then stay only in the
                    // in-memory dataset and are never saved.
                    if (!"".equals(msg2.toString())) {
                        //当外币报价找不到，直接返回错误信息到界面
                        map.put("msg", msg2.toString());
                        getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    } else if (!"".equals(msg.toString())) {
                        //当商品重复，直接返回错误信息到界面
                        map.put("msg", msg.toString());
                        getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    }
                    // Only after a successful save are the cart count and the menu bar refreshed,
                    // so the counts never reflect a failed write.
                    if (obj.modify()) {
                        //购物车写入
                        Application.getBean(this, ShoppingImpl.class).write(TBType.OD, tbNo_OD, dsOD.size());
                        map.put("msg", "添加成功！");
                        map.put("num", dsOD.size());//把条数传给前端
                        //购物车总条数也会更新
                        map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                        getResponse().getWriter().print(new Gson().toJson(map));
                    } else {
                        //修改失败
                        map.put("msg", obj.getMessage());
                        getResponse().getWriter().print(new Gson().toJson(map));
                    }
                }
            }
        }
    }

}
