package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.options.corp.CusQuotationGrade;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.AllowBCCouponInput;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.ProductPrice;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Sales order form; it also adds shopping-cart items to the order currently held in the
 * "TFrmTranOD.modify" user buffer.
 */
@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * First step of picking an upstream purchase receipt: the supplier picker is told to continue
     * at abToOdStep2 and to go back to the order edit page.
     */
    public IPage abToOdStep1() {
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.ABDetailAppendBody")) {
            buff1.setValue("selectTarget", "TFrmTranOD.abToOdStep2");
            buff1.setValue("proirPage", "TFrmTranOD.modify");
            buff1.setValue("selectTitle", "选择供应商");

            // Customer and warehouse from the request are kept in a separate buffer so that later
            // steps can read them after the redirect.
            buff2.setValue("cusCode", getRequest().getParameter("cusCode"));
            buff2.setValue("cwCode", getRequest().getParameter("cwCode"));
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    public IPage abToOdStep2() throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectABToOD")) {
            String supCode = getRequest().getParameter("code");

            // The supplier code is stored even when this lookup returns no rows; only the short
            // name depends on a match.
            ServiceSign svr = ScmServices.TAppSupInfo.Download.callLocal(this, DataRow.of("Code_", supCode));
            if (svr.isFail())
                throw new WorkingException(svr.message());

            DataSet ds = svr.dataOut();
            if (!ds.eof()) {
                buff.setValue("supName", ds.getString("ShortName_"));
            }
            buff.setValue("supCode", supCode);
        }
        return new RedirectPage(this, "TFrmTranOD.selectABToOD");
    }

    /**
     * Lists receipts to choose from. It needs both the order number in the modify buffer and the
     * supplier chosen in abToOdStep2, and goes back to the edit page with a message if either is
     * empty.
     */
    public IPage selectABToOD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.setPageTitle("选择进货单");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("点击内容链接可以修改制程信息及停用制程");

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.selectABToOD");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify")) {
            String tbNo_OD = jspPage.getValue(buff2, "tbNo");
            if ("".equals(tbNo_OD)) {
                buff2.setValue("msg", "缓存为空，找不到要修改的销售订单");

                return new RedirectPage(this, "TFrmTranOD.modify");
            }

            String supCode = jspPage.getValue(buff1, "supCode");
            if ("".equals(supCode)) {
                buff2.setValue("msg", "缓存为空，请重新选择上游供应商");

                return new RedirectPage(this, "TFrmTranOD.modify");
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            // Search values are kept in the modify buffer, and strict(false) lets the form take
            // fields it does not declare.
            search.action("TFrmTranOD.selectABToOD").buffer(buff2).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_selectABToOD_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("单据编号", "TBNo_").autofocus(true)));
            search.addBlock(formStyle.getCodeName("出货供应商", "SupCode_", DialogConfig.showSupDialog()));
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}").required(true));
            // The date range starts on the first day of the current month and ends today, unless
            // readAll below takes other values from the request.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof()).
                    setValue("TBDate_To", new FastDate());
            //查询设置
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            //查询并自定义明细列表
            ServiceSign svr = StockServices.TAppTranAB.SearchABToBG.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "单据日期", "TBDate_");
            col1.setShortName("");
            col1.setAlign("center");
            TBLinkField col2 = new TBLinkField(grid, "单据编号", "TBNo_");
            col2.setAlign("center");
            StringField col3 = new StringField(grid, "制单人员", "AppName", 3);
            col3.createUrl((dr, url) -> {
                url.setSite("UserInfo");
                url.putParam("code", dr.getString("AppUser_"));
            });
            StringField col4 = new StringField(grid, "制单时间", "AppDate_", 4);
            col4.setAlign("center");
            StringField col5 = new StringField(grid, "备注", "Remark_", 3);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("明细");
            opera.setAlign("center");
            opera.createUrl((dr, url) -> {
                url.setSite("TFrmTranOD.selectABDetail");
                url.putParam("tbNo_AB", dr.getString("TBNo_"));
            });

            // Row layout is set only for phones; other clients use the grid's default columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            // A buffered message is shown once and then cleared, so a refresh does not show it
            // again.
            String msg = jspPage.getValue(buff1, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff1.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranOD.modify");
             TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            // 收银员帐号勾选赠品需有临时优惠权限
            for (ShopRecord item : items) {
                // Only the user code listed here is checked, and only for items marked as free
                // (spare). The first such item without the coupon permission stops the whole
                // batch.
                if (item.isSpare() && "15202510".equals(getUserCode())) {
                    boolean allowBCCouponInput = AllowBCCouponInput.isOn(this);
                    if (!allowBCCouponInput) {
                        sh.addMessage("您当前为收银员帐号，且没有临时优惠的权限，不允许勾选赠品项！");
                        return;
                    }
                }
            }

            String tbNo = buff.getString("tbNo");
            DataSet dataOD = obj.open(tbNo);
            String cusCode = dataOD.head().getString("CusCode_");
            ServiceSign svr2 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            // The order head's warehouse must appear in the default warehouse list before any line
            // is added.
            if (!svr2.dataOut().locate("CWCode_", dataOD.head().getString("WHCode_"))) {
                sh.addMessage("仓别不存在");
                return;
            }

            // Corporations in this list may add quote-controlled items even when no quote price is
            // found.
            boolean custom = "184009".equals(this.getCorpNo()) || "184006".equals(this.getCorpNo()) || "131033".equals(this.getCorpNo()) || "204015".equals(this.getCorpNo()) || "224026".equals(this.getCorpNo());
            boolean cwCtrl = EnableTranDetailCW.isOn(this);
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");//是否开启外币交易菜单
            String currency = dataOD.head().getString("Currency_");
            String defCurrency = this.currencyRate.getDefaultCurrency(this);
            int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.OD);
            boolean cusGrade = CusQuotationGrade.isOn(this);//启用客户等级定价
            CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get();
            Boolean enableQuoteControl = cusInfo.getEnableQuoteControl_();
            String commonCusCode = cusInfo.getCommonCusCode_();
            //无通用客户时使用当前客户
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }

            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            price.setDecimal(oriUPPoint);
            // Prices are prepared for every part code first, so each item in the main loop can
            // read its price from price.of(). Any text after a backtick is dropped here, the same
            // way as in the loop below.
            items.forEach(item -> {
                String partCode = item.getPartCode();
                if (partCode.contains("`")) {
                    String[] parts = partCode.split("`");
                    partCode = parts[0];
                }
                price.prepare(partCode);
            });

            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            StringBuilder msg = new StringBuilder();
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();
                boolean isSelect = false;
                // The item code may have the form code`factor`flag. The quantity is scaled by the
                // factor and rounded to two decimals: 3 × 2.5 gives 7.5. The third part, when
                // present, asks for the "ship with order" remark.
                if (partCode.contains("`")) {
                    String[] parts = partCode.split("`");
                    partCode = parts[0];
                    double assNum = Double.parseDouble(parts[1]);
                    num = Utils.roundTo(num * assNum, -2);
                    isSelect = parts.length == 3 ? Boolean.parseBoolean(parts[2]) : false;
                }

                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                        DataRow.of("Code_", partCode, "CusCode_", cusCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }

                //商品参数
                boolean spareStatus = item.isSpare();
                DataSet data = svr.dataOut();
                double rate1 = data.getDouble("Rate1_");
                // Products sold by the box have their quantity given in boxes, so it is turned
                // into base units: 2 boxes with Rate1_ 12 gives 24.
                if (data.getBoolean("BoxSales_"))
                    num = num * rate1;

                //加入明细
                if (dataOD.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "")) {
                    if (Boolean.parseBoolean(this.getRequest().getParameter("modifyNum")))
                        dataOD.setValue("Num_", num);
                    else
                        dataOD.setValue("Num_", dataOD.getDouble("Num_") + num);
                    // On a free line, SpareNum_ follows the whole line quantity.
                    dataOD.setValue("SpareNum_", spareStatus ? dataOD.getDouble("Num_") : 0);
                } else {
                    dataOD.append();
                    // A new line starts from the product's own fields, including its OriUP_. Price
                    // branches below may overwrite that value.
                    dataOD.copyRecord(data.current(),
                            new String[]{
                                    "Desc_",
                                    "Spec_",
                                    "OriUP_",
                                    "Unit_",
                                    "Unit1_",
                                    "Rate1_",
                                    "UPControl_",
                                    "InNum_"
                            });

                    //基础价格
                    ProductPrice productPrice = price.of(partCode);
                    // Under quote control, only the customer's or the common customer's quote in
                    // the order currency counts. A zero price records an error and skips the item,
                    // and the order is then not saved.
                    if (enableQuoteControl) {
                        double oriUP = productPrice.orGetCCPrice(currency, num)
                                .orGetCommonCCPrice(currency, num)
                                .get();
                        if (oriUP == 0.0 && !custom) {
                            msg.append(String.format("当前客户启用报价并受报价管控，商品 %s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！<br/>",
                                    data.getString("Desc_") + "," + data.getString("Spec_"), partCode, currency));
                            continue;
                        }
                        dataOD.setValue("GoodUP_", oriUP);
                        dataOD.setValue("OriUP_", oriUP);
                        // The box price falls back to the unit price times Rate1_: 5 × 12 gives
                        // 60.
                        dataOD.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(currency, num, dataOD.getString("Unit1_"))
                                .orGetCommonCCPrice(cusCode, num, dataOD.getString("Unit1_"))
                                .orElse(oriUP * dataOD.getDouble("Rate1_")));
                    } else if (isOrderMenu && !currency.equals(defCurrency)) {
                        double oriUP = productPrice.orGetCCPrice(currency, num)
                                .orGetCommonCCPrice(currency, num)
                                .get();
                        dataOD.setValue("GoodUP_", oriUP);
                        dataOD.setValue("OriUP_", oriUP);
                        dataOD.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(currency, num, dataOD.getString("Unit1_"))
                                .orGetCommonCCPrice(cusCode, num, dataOD.getString("Unit1_"))
                                .orElse(oriUP * dataOD.getDouble("Rate1_")));
                    } else {
                        // BoxOriUP_ is set before OriUP_ is replaced, so its fallback uses the
                        // OriUP_ copied from the product data.
                        dataOD.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(num, dataOD.getString("Unit1_"))
                                .orGetCommonCCPrice(num, dataOD.getString("Unit1_"))
                                .orElse(dataOD.getDouble("OriUP_") * dataOD.getDouble("Rate1_")));
                        dataOD.setValue("GoodUP_", productPrice.getGoodPrice());
                        // The unit price is taken from the first one found: customer quote, common
                        // customer quote, last price, base price, then the product's own price.
                        dataOD.setValue("OriUP_", productPrice.orGetCCPrice(num)
                                .orGetCommonCCPrice(num).orGetLastPrice()
                                .orGetBasePrice()
                                .orElse(dataOD.getDouble("OriUP_")));
                        // A price typed into the cart overrides the lookup, but only when customer
                        // grade pricing is off.
                        if (item.getOriup() > 0 && !cusGrade) {
                            dataOD.setValue("OriUP_", item.getOriup());
                        }
                    }

                    // Discount is the sale price over the standard price: 8 / 10 gives 0.8. It is
                    // 1 when either price is zero.
                    if (dataOD.getDouble("OriUP_") != 0 && dataOD.getDouble("GoodUP_") != 0) {
                        dataOD.setValue("Discount_", Utils.formatFloat("0.##", dataOD.getDouble("OriUP_") / dataOD.getDouble("GoodUP_")));
                    } else {
                        dataOD.setValue("Discount_", 1);
                    }
                    dataOD.setValue("Num_", num);
                    dataOD.setValue("SpareNum_", spareStatus ? num : 0);
                    dataOD.setValue("MakeNum_", 0);
                    dataOD.setValue("InNum_", 0);
                    dataOD.setValue("CorpNo_", dataOD.head().getString("CorpNo_"));
                    // Line number is the record position in the order detail.
                    dataOD.setValue("It_", dataOD.recNo());
                    dataOD.setValue("TBNo_", tbNo);
                    dataOD.setValue("PartCode_", partCode);
                    if (cwCtrl)
                        dataOD.setValue("CWCode_", data.getString("CWCode_"));
                    else
                        dataOD.setValue("CWCode_", dataOD.head().getString("WHCode_"));
                    dataOD.setValue("Final_", false);
                    // A line counts as free only when it has a spare quantity, so a free item with
                    // zero quantity is not marked as free.
                    dataOD.setValue("IsFree_", dataOD.getDouble("SpareNum_") > 0);
                    // Expected delivery date is the order date plus three days.
                    dataOD.setValue("OutDate_", dataOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                    // 库存快照
                    dataOD.setValue("CurStock_", data.getDouble("Stock_"));
                }
                // 添加备注输入项功能
                if (!Utils.isEmpty(item.getRemark())) {
                    dataOD.setValue("Remark_", item.getRemark());
                }
                //添加随单发货需求
                if (isSelect) {
                    String remark;
                    if (dataOD.current().hasValue("Remark_"))
                        remark = String.join(",", dataOD.getString("Remark_"), "随单发货");
                    else
                        remark = "随单发货";
                    dataOD.setValue("Remark_", remark);
                }
                //包装单位数量
                if (dataOD.getDouble("Rate1_") == 0) {
                    dataOD.setValue("Rate1_", 1);
                }
                dataOD.setValue("Num1_", dataOD.getDouble("Num_") / dataOD.getDouble("Rate1_"));
                //计算金额，处理赠品
                if (dataOD.getBoolean("IsFree_")) {
                    dataOD.setValue("OriAmount_", 0);
                } else {
                    if (isOrderMenu) {
                        dataOD.setValue("OriAmount_", this.currencyRate.formatAmount(this, currency, dataOD.getDouble("OriUP_") * dataOD.getDouble("Num_")));
                        if (salesSlip)
                            dataOD.setValue("BoxOriAmount_", this.currencyRate.formatAmount(this, currency, dataOD.getDouble("BoxOriUP_") * dataOD.getDouble("Num1_")));
                    } else {
                        dataOD.setValue("OriAmount_", dataOD.getDouble("OriUP_") * dataOD.getDouble("Num_"));
                        if (salesSlip)
                            dataOD.setValue("BoxOriAmount_", this.currencyRate.formatAmount(this, currency, dataOD.getDouble("BoxOriUP_") * dataOD.getDouble("Num1_")));
                    }
                }
            }

            // Errors gathered from skipped items stop the save as a whole, so the order is never
            // saved with only some of the items.
            if (!"".equals(msg.toString())) {
                sh.addMessage(msg.toString());
                return;
            }
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            // The quantity is returned to the page only when a single item was added. The lookup
            // uses the item code exactly as received.
            if (items.size() == 1 && dataOD.locate("PartCode_;IsFree_", items.get(0).getPartCode(), items.get(0).isSpare())) {
                jspPage.add("Num", dataOD.getInt("Num_"));
            }
            sh.addMessage(String.format("已成功添加商品至单据 %s", tbNo));
            sh.setResult(true);
            sh.setNum(dataOD.size());
            // Writes the order number and the new count of order lines to the shopping record.
            Application.getBean(this, ShoppingImpl.class).write(TBType.OD, tbNo, dataOD.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

}
