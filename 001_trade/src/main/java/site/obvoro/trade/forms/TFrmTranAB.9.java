package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.user.AllowBCCouponInput;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.manufacture.BatchGetPDPrice;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "王华", date = "2024-04-10")
public class TFrmTranAB extends CustomForm implements ShoppingForm {
    @Autowired
    public CurrencyRate currencyRate;


    // 临时优惠
    public IPage tempPreferential() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("临时优惠");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("此项用于整体优惠，常用于去除零头。");

        // 先验证权限
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAB.modify")) {
            // Users without the coupon option are sent back to the modify page with the message
            // left in the shared buffer, which that page reads.
            if (!AllowBCCouponInput.isOn(this)) {
                buff.setValue("msg", "对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！");
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAB.tempPreferential");
            search.setId("append");
            // 取单据资料
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty document number in the buffer stops the request here rather than
            // downloading a blank document.
            DataValidateException.stopRun("单据编号未找到，请确认是否存在！", "".equals(tbNo));
            var svr1 = StockServices.TAppTranAB.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dsAB = svr1.dataOut();
            DataRow record = svr1.dataOut().head();
            search.setRecord(record);
            // 取临时优惠详情
            var svr2 = PdmServices.TAppCoupon.InputCoupon.callLocal(this,
                    DataRow.of("ProductCode", "{03}"));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            // 网页布局
            // 金额
            new DoubleField(search, "当前金额", "TOriAmount_").setReadonly(true);
            StringField fdPreferential = new StringField(search, "优惠减扣", "preferentialAmount");
            StringField fdSubject = new StringField(search, "优惠原因", "subject");
            fdSubject.setDialog("showTempPrefererntialDialog");
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", search.getId()));
            //执行优惠减扣金额
            String subject = fdSubject.getString();
            double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0);
            String submit = getRequest().getParameter("opera");
            // Only a submit carrying opera=append saves; a plain visit just renders the form and
            // shows any pending message.
            if ("append".equals(submit)) {
                // The amount parses to 0 when blank or not a number, and both cases are rejected;
                // a negative entry passes and becomes a surcharge line.
                if (amount == 0) {
                    jspPage.setMessage("请输入正确的金额！");
                    return jspPage;
                }
                if ("".equals(subject)) {
                    jspPage.setMessage("请填写优惠原因！");
                    return jspPage;
                }
                var svr3 = PdmServices.TAppCoupon.append.callLocal(this,
                        DataRow.of("Subject_", subject));
                if (svr3.isFail()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }
                // The discount is stored as an extra detail line with part code {03}, one unit at
                // a negative price, so the document total drops by the amount.
                dsAB.append();
                // It_ takes the new row's position, so the line number follows the existing rows.
                dsAB.setValue("It_", dsAB.recNo());
                dsAB.setValue("PartCode_", "{03}");
                dsAB.setValue("Desc_", "减：优惠金额");
                dsAB.setValue("Spec_", "");
                dsAB.setValue("Unit_", "元");
                dsAB.setValue("Num_", 1);
                dsAB.setValue("SpareNum_", 0);
                dsAB.setValue("LastUP_", 0);
                dsAB.setValue("GoodUP_", -amount);
                dsAB.setValue("Discount_", 1);
                dsAB.setValue("OriUP_", -amount);
                dsAB.setValue("OriAmount_", -amount);
                dsAB.setValue("UPControl_", -3);
                dsAB.setValue("Remark_", subject);
                // The line is booked to the warehouse of the document head.
                dsAB.setValue("CWCode_", dsAB.head().getString("WHCode_"));
                dsAB.setValue("Rate1_", 1);
                dsAB.setValue("Num1_", 1);
                dsAB.setValue("Final_", false);

                // The head total is rebuilt by summing every line's OriAmount_, including the new
                // negative one, so it matches the details before saving.
                SumRecord sum = new SumRecord(dsAB);
                sum.addField("OriAmount_").run();
                dsAB.head().setValue("OriAmount_", sum.getDouble("OriAmount_"));

                var svr4 = StockServices.TAppTranAB.modify.callLocal(this, dsAB);
                if (svr4.isFail()) {
                    jspPage.setMessage(svr4.message());
                    return jspPage;
                }
                return new RedirectPage(this, "TFrmTranAB.modify");
            } else {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    // The message is cleared once shown, so it appears only once.
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    public IPage updateOriUP() throws PartNotFindException, SupNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAB.modify")) {
            // 取单据资料
            var svr1 = StockServices.TAppTranAB.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));

            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

            DataRow head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();
            String supCode = head.getString("SupCode_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            //计算供应商产品单价
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            // All part codes are registered before any price is read, so the supplier prices can
            // be fetched together instead of once per line.
            dataOut.forEach(row3 -> price.prepare(row3.getString("PartCode_")));
            // forEach leaves the cursor at the last row; rewind before the second pass.
            dataOut.first();

            for (DataRow ds : dataOut) {
                String partCode = ds.getString("PartCode_");

                double oriUP = ds.getDouble("OriUP_");
                // Only lines not linked to a purchase order (empty PurNo_) are re-priced; lines
                // imported from an order keep their OriUP_, but Discount_, OriAmount_ and box
                // amounts below are still recomputed for every line.
                if ("".equals(ds.getString("PurNo_"))) {
                    //外币
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        // In a foreign currency the quantity-break price may be 0; then GoodUP_
                        // and OriUP_ keep their stored values, yet oriUP stays 0 for the discount
                        // and amount steps below, so such a line's OriAmount_ becomes 0.
                        oriUP = price.of(partCode).orGetCDPrice(currency, ds.getDouble("Num_")).get();
                        if (oriUP != 0) {
                            ds.setValue("GoodUP_", oriUP);
                            ds.setValue("OriUP_", oriUP);
                        }
                        // Box price falls back to unit price times Rate1_, e.g. 2.5 per unit with
                        // 12 per box gives 30.
                        ds.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice( currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orElse(oriUP * ds.getDouble("Rate1_")));
                    } else {
                        // Price falls back in order: quantity-break price, then base price, then
                        // the line's current OriUP_, so a part with no supplier price keeps what
                        // it had.
                        oriUP = price.of(partCode).orGetCDPrice(ds.getDouble("Num_")).orGetBasePrice().orElse(ds.getDouble("OriUP_"));
                        ds.setValue("OriUP_", oriUP);
                        ds.setValue("GoodUP_", price.of(partCode).getGoodPrice());
                        ds.setValue("BoxOriUP_", price.of(partCode).orGetCDPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orElse(oriUP * ds.getDouble("Rate1_")));
                    }
                }

                if (oriUP != 0 && ds.getDouble("GoodUP_") != 0) {
                    // Discount_ is OriUP_ / GoodUP_ rounded to two places, so an original 8.5
                    // against a list 10 stores 0.85; a zero on either side falls back to 1 to
                    // avoid dividing by zero.
                    ds.setValue("Discount_", Utils.roundTo(oriUP / ds.getDouble("GoodUP_"), -2));
                } else {
                    ds.setValue("Discount_", 1);
                }
                double num = ds.getDouble("Num_");
                double spareNum = ds.getDouble("SpareNum_");
                double oriAmount;
                //外币
                if (isOrderMenu) {
                    // The charged quantity excludes spare units: Num_ 10 with SpareNum_ 2 at 3.5
                    // gives 8 * 3.5 = 28. With the currency menu on, rounding follows the document
                    // currency instead of a fixed two places.
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                } else {
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                }
                ds.setValue("OriAmount_", oriAmount);

                //多倍询价
                if (multiQuote) {
                    // A line carrying spare units gets no box amount, so box totals never mix in
                    // free quantity.
                    if (ds.getDouble("SpareNum_") != 0) {
                        ds.setValue("BoxOriAmount_", 0);
                    } else {
                        if (isOrderMenu) {
                            ds.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                        } else {
                            ds.setValue("BoxOriAmount_", Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                        }
                    }
                }
            }

            var svr2 = StockServices.TAppTranAB.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "单价更新成功！");
            }
            return new RedirectPage(this, "TFrmTranAB.modify");
        }
    }

    public IPage incNegative() {
        var jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，进货单号不允许为空");
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

            var svr = StockServices.TAppTranAB.incNegative.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                String message = svr.dataOut().head().getString("Message_");
                // An empty service message means every negative-stock item was imported.
                message = "".equals(message) ? "已全部导入所有库存为负的商品" : message;
                buff.setValue("msg", message);
            }
        }
        return new RedirectPage(this, "TFrmTranAB.modify");
    }

    /**
     * Creates a new, empty purchase receipt for the same warehouse, receiver and supplier, points
     * the buffer at it, then runs incNegative so the negative-stock items go to the new document
     * instead of the current one.
     */
    public IPage reIncNegative() throws SupNotFindException, WorkingException, DataValidateException {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，进货单号不允许为空");
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

            // 取单据资料
            var svr1 = StockServices.TAppTranAB.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            // 进货单抬头资料
            DataRow record = svr1.dataOut().head();
            DataRow headIn = new DataRow();
            headIn.setValue("WHCode_", record.getString("WHCode_"));
            headIn.setValue("RecCode_", record.getString("RecCode_"));
            headIn.setValue("SupCode_", record.getString("SupCode_"));
            headIn.setValue("PayType_", 1);
            //外币
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                String supCode = record.getString("SupCode_");
                var supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                        .orElseThrow(() -> new SupNotFindException(supCode));
                headIn.setValue("Currency_", supInfo.getCurrency_());
            } else {
                headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            // Exchange rate is the latest rate of the chosen currency, or 1.0 when that currency
            // has no record.
            headIn.setValue("ExRate_",
                    EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_)
                            .orElse(1.0));
            headIn.setValue("Tax_", 0);
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("IsReturn_", false);
            headIn.setValue("Final_", false);

            var svr2 = StockServices.TAppTranAB.append.callLocal(this, headIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranAB.modify");
            }
            tbNo = svr2.dataOut().head().getString("TBNo_");
            // The buffer is wiped before storing the new number so nothing from the previous
            // document carries over to the next page.
            buff.clear();
            buff.setValue("tbNo", tbNo);
        }

        return new RedirectPage(this, "TFrmTranAB.incNegative");
    }

    /*
     * 设置自定义栏位
     * */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("TFrmTranAB", "进货单");
        page.setOwnerPage("TFrmTranAB");
        page.setAction("TFrmTranAB.setExecuteCustomGrid");
        page.call();
        return page;
    }

    // 设置自定义栏位
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("TFrmTranAB", "进货单");
        page.addMenuPath("TFrmTranAB.modify", "修改进货单");
        page.setOwnerPage("TFrmTranAB.modify");
        page.setAction("TFrmTranAB.setCustomGrid");
        page.call();
        return page;
    }

    // 设置从采购单导入自定义栏位
    public IPage setCustomGridByDA() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("TFrmTranAB", "进货单");
        page.addMenuPath("TFrmTranAB.modify", "修改进货单");
        page.addMenuPath("TFrmTranAB.selectDA", "从采购订单导入");
        page.setOwnerPage("TFrmTranAB.selectDA");
        page.setAction("TFrmTranAB.setCustomGridByDA");
        page.call();
        return page;
    }
    // 设置从委外采购单导入自定义栏位
    public IPage setCustomGridByDB() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("TFrmTranAB", "进货单");
        page.addMenuPath("TFrmTranAB.modify", "修改进货单");
        page.addMenuPath("TFrmTranAB.selectDB", "从委外采购订单导入");
        page.setOwnerPage("TFrmTranAB.selectDB");
        page.setAction("TFrmTranAB.setCustomGridByDB");
        page.call();
        return page;
    }

    // 获取供应商编号
    private String getSupCode() {
        //取出当前供应商编号
        try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.modify")) {
            // 取单据资料
            String tbNo = buff.getString("tbNo").replace("{}", "");
            // With no document, or if the download fails, an empty supplier code is returned
            // rather than an error.
            if ("".equals(tbNo)) {
                return "";
            }
            var svr1 = StockServices.TAppTranAB.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                return "";
            }
            DataSet ds = svr1.dataOut();
            return ds.head().getString("SupCode_");
        }
    }

    // 取供应商的企业编号
    private String getSupCorpNo(String supCode) throws DataValidateException, SupNotFindException {
        return MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
    }

    /**
     * 获取供应商当前产品原单价
     *
     * @return Page
     */
    public IPage getSupplyOriUP() throws PartNotFindException, SupNotFindException, WorkingException, DataValidateException {
        String supCode = getRequest().getParameter("supCode");
        String partCode = getRequest().getParameter("partCode");
        // Missing or non-numeric oriUP and num parameters are read as 0.
        double oriUP = Utils.strToDoubleDef(getRequest().getParameter("oriUP"), 0);
        double num = Utils.strToDoubleDef(getRequest().getParameter("num"), 0);
        GetSupProductPrice supPrice = new GetSupProductPrice(this, supCode);
        supPrice.prepare(partCode);
        BatchGetPDPrice batcGetPDPrice = new BatchGetPDPrice(this, supCode);
        batcGetPDPrice.prepare(partCode);
        String tb = getRequest().getParameter("tb");
        String currency = getRequest().getParameter("currency");
        String defCurrency = getRequest().getParameter("defCurrency");
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

        double price = supPrice.of(partCode).orGetCDPrice(num).orGetBasePrice().orElse(oriUP);
        if (isOrderMenu && currency != null && !"".equals(currency) && defCurrency != null && !"".equals(defCurrency)
                && !currency.equals(defCurrency)) {
            price = supPrice.of(partCode).orGetCDPrice(currency, num).get();
        }
        if (tb != null && !"".equals(tb) && TBType.BG.name().equals(tb) && "131001".equals(getCorpNo())) {
            price = batcGetPDPrice.getPDPrice(partCode, num, oriUP).orElse(0.0);
        }
        return new JsonPage(this).setData(price);
    }

}
