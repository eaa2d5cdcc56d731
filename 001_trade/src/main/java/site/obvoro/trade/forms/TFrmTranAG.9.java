package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.vcl.UIText;
import com.google.gson.Gson;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CredentialTicket;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.ProductPrice;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.trade.services.TranAGRecord;

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-03-18")
public class TFrmTranAG extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public IPage accounts() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", "销售退货单");
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        header.setPageTitle("销售退货单结账");

        // Toolbar at head
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("现金收款金额必须输入，若为0，则全部记入应收账款！");

        // Footer button at bottom
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:submitForm('accFrom','modify')");

        try (TranAGRecord obj = new TranAGRecord(this); MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), TFrmTranAG.class.getSimpleName() + ".modify"})) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            // The return number comes from the per-user ".modify" buffer shared with the edit
            // page. If it is empty, the user did not arrive from that page.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售退货单单号！");
                return jspPage;
            }

            DataSet dsAG = obj.open(tbNo);
            DataRow headAG = dsAG.head();
            // The display value is overwritten before the form binds the record, so the read-only
            // pay type field always renders this text, whatever is stored.
            headAG.setValue("PayType_", "月结");

            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = headAG.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            // Checkout is refused for foreign-currency returns only when the currency-rate menu is
            // enabled. Otherwise any currency is allowed through.
            if (isOrderMenu) {
                if (!currency.equals(defCurrency)) {
                    buff.setValue("msg", "当前单据币别不是默认币别，不允许结账！");
                    return new RedirectPage(this, "TFrmTranAG.modify");
                }
            }

            // Outstanding balance is fetched fresh from CRM on every request, so a failure here
            // stops the page before any checkout values are read or saved.
            ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this,
                    DataRow.of("CusCode_", headAG.getString("CusCode_")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            double arAmount = svr.dataOut().head().getDouble("ARAmount_");
            // The receivable total is the customer's prior balance plus this return's amount, e.g.
            // 1200.00 owed plus 300.00 gives 1500.00. It is shown only and never written as
            // CashAmount_.
            double cashAmount = arAmount + headAG.getDouble("TOriAmount_");

            headAG.setValue("ARAmount_", arAmount);
            // roundTo(..., -2) keeps two decimals, so 1500.456 is displayed as 1500.46.
            headAG.setValue("CashAmount", Utils.roundTo(cashAmount, -2));
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAG.accounts");
            search.setId("accFrom");
            search.setRecord(headAG);
            StringField fdPayType = new StringField(search, "付款方式", "PayType_");
            fdPayType.setReadonly(true);
            new StringField(search, "本单金额", "TOriAmount_").setReadonly(true);
            StringField fdHistAmount = new StringField(search, "历史欠款", "ARAmount_");
            fdHistAmount.setId("HistAmount_");
            fdHistAmount.setReadonly(true);
            new StringField(search, "应收累计", "CashAmount").setReadonly(true);
            DoubleField fdCashAmount = new DoubleField(search, "现金收款", "CashAmount_");

            StringField fdBankName = new StringField(search, "刷卡账户", "BankName_");
            fdBankName.setDialog("showsaBankNameDialog");
            fdBankName.setReadonly(true);
            DoubleField fdBankAmount = new DoubleField(search, "刷卡金额", "BankAmount_");

            CodeNameField fdFastCorpNo = new CodeNameField(search, "代收企业", "FastCorpNo_");
            fdFastCorpNo.setDialog("showFastCorpDialog");
            fdFastCorpNo.setReadonly(true);
            fdFastCorpNo.setNameField("FastName_");
            DoubleField fdFastAmount = new DoubleField(search, "代收金额", "FastAmount_");
            // readAll pulls posted values into the bound head row. It runs before the submit check
            // so that a redisplayed page keeps what the user typed.
            search.readAll();

            // click submit button
            String submit = getRequest().getParameter("opera");
            // Without an "opera" parameter this is the first display, and only the form is
            // returned.
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            // The read-only field posts back the text set above, which does not parse as an
            // integer, so the default 1 is what is normally stored. The bank and collection branch
            // below therefore runs unless a literal "0" is posted.
            int payType = Utils.strToIntDef(fdPayType.getString(), 1);
            headAG.setValue("PayType_", payType);

            // Blank inputs become "0" so that the numeric columns and the > 0 checks below never
            // see an empty string.
            headAG.setValue("CashAmount_", this.ifNull(fdCashAmount.getString()));
            headAG.setValue("HistAmount_", this.ifNull(fdHistAmount.getString()));
            // GiveAmount_ is always reset to zero on checkout, because this form has no field for
            // it.
            headAG.setValue("GiveAmount_", 0);
            if (payType != 0) {
                headAG.setValue("BankAmount_", this.ifNull(fdBankAmount.getString()));
                headAG.setValue("FastAmount_", this.ifNull(fdFastAmount.getString()));

                // if bank amount greater than 0
                if (headAG.getDouble("BankAmount_") > 0) {
                    String bankName = fdBankName.getString();
                    if (bankName == null || "".equals(bankName)) {
                        jspPage.setMessage("刷卡账户不能为空，请选择刷卡账户！");
                        return jspPage;
                    }
                    headAG.setValue("BankName_", bankName);
                } else {
                    headAG.setValue("BankName_", "");
                }

                // if fast amount greater than 0
                if (headAG.getDouble("FastAmount_") > 0) {
                    String fastCorpNo = fdFastCorpNo.getString();
                    // The name is read from the raw request because the code field carries only
                    // the code. The name, not the code, is what must be non-empty.
                    String fastName = getRequest().getParameter("FastName_");
                    if (fastName == null || "".equals(fastName)) {
                        jspPage.setMessage("代收企业不能为空，请选择代收企业！");
                        return jspPage;
                    }
                    headAG.setValue("FastName_", fastName);
                    headAG.setValue("FastCorpNo_", fastCorpNo);
                } else {
                    headAG.setValue("FastName_", "");
                    headAG.setValue("FastCorpNo_", "");
                }
            }

            // The draft check runs after all the field values are copied. A confirmed return is
            // rejected here, and nothing is persisted because modify() is never reached.
            if (!"0".equals(headAG.getString("Status_"))) {
                jspPage.setMessage(String.format("当前销售退货单【%s】已经生效，不允许做任何修改！", tbNo));
                return jspPage;
            }

            if (!obj.modify()) {
                jspPage.setMessage(obj.getMessage());
                return jspPage;
            }

            buff.setValue("msg", "您已结账成功，请注意核对！");
            return new RedirectPage(this, "TFrmTranAG.modify");
        }
    }

    public IPage selectLogistics() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        // Head
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAG", "销售退货单");
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        header.setPageTitle("修改物流信息");

        // Footer button at bottom
        UIFooter footer = jspPage.getFooter();

        // Toolbar at head
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("请依照实际的物流信息填写，若没有物流，此项可不填写，不影响单据的使用！");

        // The Form
        try (TranAGRecord obj = new TranAGRecord(this); MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), TFrmTranAG.class.getSimpleName() + ".modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Unlike accounts(), a missing number here throws instead of showing a page message.
            DataValidateException.stopRun("缓存出错，找不到要修改的销售退货单单号！", "".equals(tbNo));

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAG.selectLogistics");
            search.setId("logisticsForm");

            DataSet dsAI = obj.open(tbNo);
            DataRow headAI = dsAI.head();
            search.setRecord(headAI);

            StringField fdLogistics = new StringField(search, "物流公司", "Logistics_");
            fdLogistics.setDialog("showLogisticsDialog");
            fdLogistics.setPlaceholder("请填选合适的物流公司");
            new StringField(search, "运单单号", "FastMail_");

            search.readAll();
            footer.addButton("保存", "javascript:submitForm('logisticsForm','modify')");

            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                // The posted logistics fields are copied onto the head before the draft check, but
                // they are saved only through the modify() call below.
                headAI.copyValues(search.current());

                if (!"0".equals(headAI.getString("Status_"))) {
                    jspPage.setMessage(String.format("当前销售退货单【%s】不是草稿状态，不允许做任何修改！", tbNo));
                    return jspPage;
                }

                if (!obj.modify()) {
                    jspPage.setMessage(obj.getMessage());
                    return jspPage;
                }

                buff.setValue("msg", "物流信息修改成功，请您注意核查！");
                return new RedirectPage(this, "TFrmTranAG.modify");
            }
        }

        return jspPage;
    }

    /**
     * Stores a ticket for the copied document in the purchase-return form's buffer so that page
     * can paste its lines. The confirmation message is written to this form's buffer.
     */
    public IPage copyAGToBG() {
        String copyTB = getRequest().getParameter("copyTB");
        String copyTBNo = getRequest().getParameter("copyTBNo");

        try (MemoryBuffer buffBG = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBG.modify");
             MemoryBuffer buffAG = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {

            // TBType.of receives the raw request value. No check is made that copyTB or copyTBNo
            // is present.
            CredentialTicket item = new CredentialTicket(TBType.of(copyTB));
            item.setTBNo(copyTBNo);

            buffAG.setValue("msg",
                    String.format("此单据 %s 已复制到粘贴板，您可以在进货退回单中粘贴此销售退货单单据明细！", copyTBNo));
            buffBG.setValue("CopyAGToBG_Record", new Gson().toJson(item));
        }
        return new RedirectPage(this, "TFrmTranAG.modify");
    }

    /**
     * 若字段值为空，则返回“0”，否则返回原本字段值
     *
     * @param field 要判断的字段
     * @return 字段值
     */
    private String ifNull(String field) {
        return (field == null || "".equals(field)) ? "0" : field;
    }

    public IPage updateOriUP() throws PartNotFindException, NumberFormatException, CusNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), TFrmTranAG.class.getSimpleName() + ".modify"})) {

            // download
            ServiceSign svr1 = TradeServices.TAppTranAG.download.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAG.modify");
            }

            // 修改单价
            DataRow head = svr1.dataOut().head();
            DataSet dataOut = svr1.dataOut();
            String cusCode = head.getString("CusCode_");

            // 取公共客户代码顶替 cusCode，以公共价目表取价
            String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            // All part codes are prepared up front so the price lookups in the loop below read
            // from one batch.
            dataOut.forEach(row -> {
                price.prepare(row.getString("PartCode_"));
            });

            // 根据 EnableMultiUnitQuotePriceCC 判定包装单位价格处理方式
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

            // 根据 CusMenu 判定订单价格处理方式
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = head.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);

            for (DataRow ds : dataOut) {
                String partCode = ds.getString("PartCode_");
                ProductPrice productPrice = price.of(partCode);
                double num = ds.getDouble("Num_");
                double oriUP;
                if (isOrderMenu) {
                    if (!currency.equals(defCurrency)) {
                        // For a non-default currency only a currency-specific price is used. When
                        // it is 0, GoodUP_ and OriUP_ keep their stored values, but oriUP is still
                        // 0 for the amount below.
                        oriUP = productPrice.orGetCCPrice(currency, num)
                                .get();
                        if (oriUP != 0) {
                            ds.setValue("GoodUP_", oriUP);
                            ds.setValue("OriUP_", oriUP);
                        }
                        ds.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(currency, ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orElse(oriUP * ds.getDouble("Rate1_")));
                    } else {
                        // The fallback order is quantity-tier price, then last price, then base
                        // price, and finally the line's existing OriUP_.
                        oriUP = productPrice.orGetCCPrice(num).orGetLastPrice().orGetBasePrice().orElse(ds.getDouble("OriUP_"));
                        ds.setValue("GoodUP_", productPrice.getGoodPrice());
                        ds.setValue("OriUP_", oriUP);
                        ds.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                                .orElse(oriUP * ds.getDouble("Rate1_")));
                    }
                } else {
                    oriUP = productPrice.orGetCCPrice(num).orGetLastPrice().orGetBasePrice().orElse(ds.getDouble("OriUP_"));
                    ds.setValue("GoodUP_", productPrice.getGoodPrice());
                    ds.setValue("OriUP_", oriUP);
                    ds.setValue("BoxOriUP_", price.of(partCode)
                            .orGetCCPrice(ds.getDouble("Num_"), ds.getString("Unit1_"))
                            .orElse(oriUP * ds.getDouble("Rate1_")));
                }
                // The discount is the ratio of actual price to list price, formatted to at most
                // two decimals, e.g. 8 / 10 gives "0.8". A zero on either side gives 1, which
                // avoids dividing by zero.
                if (oriUP != 0 && ds.getDouble("GoodUP_") != 0) {
                    ds.setValue("Discount_", Utils.formatFloat("0.##",  oriUP / ds.getDouble("GoodUP_")));
                } else {
                    ds.setValue("Discount_", 1);
                }

                double spareNum = ds.getDouble("SpareNum_");

                double oriAmount;
                if (isOrderMenu) {
                    // Spare (free) quantity is not charged, e.g. (10 - 2) × 5.00 = 40.00. Rounding
                    // follows the currency when the currency menu is on, and otherwise rounds to
                    // two decimals.
                    oriAmount = currencyRate.formatAmount(this, currency, (num - spareNum) * oriUP);
                } else {
                    oriAmount = Utils.roundTo((num - spareNum) * oriUP, -2);
                }
                ds.setValue("OriAmount_", oriAmount);
                if (salesSlip) {
                    // Box amounts are kept only when multi-unit quoting is on. Any line with spare
                    // quantity gets a box amount of 0.
                    if (ds.getDouble("SpareNum_") != 0) {
                        ds.setValue("BoxOriAmount_", 0);
                    } else if (isOrderMenu) {
                        ds.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_")));
                    } else {
                        ds.setValue("BoxOriAmount_", Utils.roundTo(ds.getDouble("BoxOriUP_") * ds.getDouble("Num1_"), -2));
                    }
                }
            }
            // The whole downloaded set, head and repriced lines, is saved in one call. Either
            // outcome redirects back to the edit page with a message.
            ServiceSign svr2 = TradeServices.TAppTranAG.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "单价更新成功！");
            }
            return new RedirectPage(this, "TFrmTranAG.modify");
        }
    }

    /**
     * This sets up the column layout for the list page, and setCustomGrid sets it up for the edit
     * page.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TFrmTranAG", "销售退货单");
        page.setOwnerPage("TFrmTranAG");
        page.setAction("TFrmTranAG.setExecuteCustomGrid");
        page.call();
        return page;
    }

    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TFrmTranAG", "销售退货单");
        page.addMenuPath("TFrmTranAG.modify", "修改销售退货单");
        page.setOwnerPage("TFrmTranAG.modify");
        page.setAction("TFrmTranAG.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * 初始化表格合计数据
     *
     * @param section       表格合计窗口
     * @param dataOut       销售退货单数据集
     * @param upControl 单价控制信息
     */
    private void initDataTotal(UISheetLine section, DataSet dataOut, TUserUPControl upControl) {
        DataRow head = dataOut.head();
        double totalNum = 0;
        // Rewinding first is needed because fetch() continues from the current cursor, and an
        // unrewound set would undercount.
        dataOut.first();
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
        }
        if (head.getInt("Status_") == 0) {
            // The checkout link is offered only while the return is still a draft (status 0).
            section.getOperaUrl().setName("结账").setUrl("TFrmTranAG.accounts").setId("accounts");
        }
        UIComponent line = new UIComponent(section);
        new StrongItem(line).setName("总数量").setValue(totalNum).setId("totalNum");
        // The total amount is hidden when price control is set to upHide. Quantities and payment
        // lines are still shown.
        if (upControl != TUserUPControl.upHide) {
            new StrongItem(line).setName("，总金额").setValue(head.getDouble("TOriAmount_")).setId("totalAmount");
        }
        line = new UIComponent(section);
        new StrongItem(line).setName("现金").setValue(head.getDouble("CashAmount_"));
        line = new UIComponent(section);
        new StrongItem(line).setName("刷卡").setValue(head.getDouble("BankAmount_"));
        new UIText(line).setText("，账户：" + head.getString("BankName_"));
        line = new UIComponent(section);
        new StrongItem(line).setName("代收").setValue(head.getDouble("FastAmount_"));
        new UIText(line).setText("，企业：" + head.getString("FastName_"));
    }
}
