package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.log.ApplicationEnvironment;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.entity.Tranb2h;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIMqttConnect;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.mqtt.MqttTopic;

@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Scope("prototype")
@Component
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(FrmTranCheckoutBE.class);

    /**
     * Read-only summary of the retail bill whose number sits in the per-user form buffer; an empty
     * number ends the page with a message before any service call.
     */
    public IPage checkout() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("结账");
        page.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        page.addScriptCode(html -> {
            html.println("setButtonSize();");
        });

        UIFooter footer = page.getFooter();
        footer.addButton("F1 确定", "FrmTranCheckoutBE");
        try {
            MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
            try {
                String tbNo = page.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    page.setMessage("缓存出错，找不到要修改的零售单单号！");
                    return page;
                }
                ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail(page::setMessage)) {
                    return page;
                }
                DataSet dsBE = svr1.dataOut();
                DataRow headBE = dsBE.head();
                UIFormVertical form = page.createForm();
                form.setAction("FrmTranCheckoutBE.accounts");

                String vipCard = headBE.getString("CardNo_");
                boolean isNotDefVip = headBE.getBoolean("isNotDefVip");
                ServiceSign svr2 = CrmServices.TAppVipCard.getARAmount.callLocal(this, DataRow.of("CardNo_", vipCard));
                if (svr2.isFail(page::setMessage)) {
                    return page;
                }
                // 历史欠款
                double arAmount = -(svr2.dataOut().head().getDouble("ARAmount_"));
                // 本单金额
                double oriAmount = headBE.getDouble("TOriAmount_");
                // 结账时应收金额
                double cashAmount = arAmount + oriAmount;
                // Rounded to two decimals for display only; the unrounded cashAmount is not kept.
                headBE.setValue("CashAmount_", Utils.roundTo(cashAmount, -2));
                // 优惠金额 = 总金额(零售单中的原价) - 应收(此时未输入收款)
                headBE.setValue("disAmount", headBE.getDouble("totalAmount") - oriAmount);
                form.setRecord(headBE);

                // 收款信息
                form.addGroup("收款信息");
                new StringField(form, "零售单号", "TBNo_").setReadonly(true);
                new OptionField(form, "付款方式", "PayType_").copyValues(Tranb2h.PayTypeEnum.values()).setReadonly(true);
                // 商品数量
                int total_num = dsBE.records().stream().mapToInt(dataRow -> dataRow.getInt("Num_")).sum();
                new DoubleField(form, "商品数量", "total_num_").setValue(String.valueOf(total_num)).setReadonly(true);
                new DoubleField(form, "原价金额", "totalAmount").setReadonly(true);
                new DoubleField(form, "本单金额", "TOriAmount_").setReadonly(true);
                // 优惠金额 = 总金额(零售单中的原价) - 应收
                new DoubleField(form, "优惠金额", "disAmount").setReadonly(true);
                if (isNotDefVip) {
                    new DoubleField(form, "历史欠款", "ARAmount_").setValue(String.valueOf(arAmount)).setReadonly(true);
                }
                new DoubleField(form, "合计应收", "CashAmount_").setReadonly(true);

                // The card is looked up by Code_ using the CardNo_ from the bill head; exactly one
                // match is required, so zero or several matches stop the page with a message.
                ServiceSign svr3 = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", vipCard));
                if (svr3.isFail()) {
                    page.setMessage(svr3.message());
                    return page;
                }
                DataSet dataVIP = svr3.dataOut();
                if (dataVIP.size() != 1) {
                    page.setMessage(String.format("会员卡号【%s】不存在，无任何会员信息！", vipCard));
                    return page;
                }
                form.addGroup("会员信息");
                new StringField(form, "会员分组", "CusName_").setReadonly(true).setValue(dataVIP.getString("CusName_"));
                new StringField(form, "会员卡号", "cardNo_").setReadonly(true).setValue(vipCard);
                new StringField(form, "会员姓名", "Name_").setReadonly(true).setValue(dataVIP.getString("Name_"));
                new StringField(form, "手机号码", "Phone_").setReadonly(true).setValue(dataVIP.getString("Phone_"));

                // 非默认会员显示，否则不显示
                if (isNotDefVip) {
                    new StringField(form, "优惠方式", "DisAcountType_").setReadonly(true).setValue(getDisAcountType_name(dataVIP.getInt("DisAcountType_")));
                    if (dataVIP.getDouble("Discount_") > 0)
                        new DoubleField(form, "打折率", "Discount_").setReadonly(true).setValue(dataVIP.getString("Discount_"));
                    new DoubleField(form, "积分率", "IntegralRate_").setReadonly(true).setValue(dataVIP.getString("IntegralRate_"));
                    new DoubleField(form, "兑换率", "Exchange_").setReadonly(true).setValue(dataVIP.getString("Exchange_"));
                    new DoubleField(form, "已用积分", "UseValues_").setReadonly(true).setValue(dataVIP.getString("UseValues_"));
                    // Available points are total points minus used points, e.g. Values_ 500 and
                    // UseValues_ 120 give 380.
                    double doValue = dataVIP.getInt("Values_") - dataVIP.getInt("UseValues_");
                    new DoubleField(form, "可用积分", "doValue").setReadonly(true).setValue(String.valueOf(doValue));
                    double doAmount = getDoAmount(dataVIP.getInt("Exchange_"), dataVIP.getInt("Values_"), dataVIP.getInt("UseValues_"));
                    new DoubleField(form, "可用金额", "doAmount").setReadonly(true).setValue(String.valueOf(doAmount));
                }

                // Only a request carrying a machine code pushes the bill amount to the customer
                // display; without one nothing is published.
                getMachineCode().ifPresent(machineCode -> {
                    String topic = MqttTopic.display(getCorpNo(), getUserCode(), machineCode);
                    String payload = MqttTopic.Display.总计.payload(oriAmount);
                    MqttTopic.publish(topic, payload);
                });
            } finally {
                // The buffer is closed on every path, including the early returns above.
                buff.close();
            }
        } catch (Exception e) {
            page.setMessage(e.getMessage());
            log.warn(e.getMessage(), e);
        }
        return page;
    }

    /**
     * Shows the payment form and, when the request carries "opera", settles the bill: saves
     * payment amounts, then makes the bill effective, then redirects back to the summary page.
     */
    public IPage accounts() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        page.addScriptCode(html -> {
            html.println("initEscEvent('%s');", this.getClass().getSimpleName());
        });
        page.addScriptCode(html -> html.println("initAccountEvent();"));
        page.addScriptCode(html -> html.println("setButtonSize();"));
        UIHeader header = page.getHeader();
        header.setPageTitle("结账");
        try {
            MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
            try {
                String tbNo = page.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    page.setMessage("缓存出错，找不到要修改的零售单单号！");
                    return page;
                }
                ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail(page::setMessage)) {
                    return page;
                }
                DataSet dsBE = svr1.dataOut();
                DataRow headBE = dsBE.head();
                ServiceSign svr2 = CrmServices.TAppVipCard.getARAmount.callLocal(this, DataRow.of("CardNo_", headBE.getString("CardNo_")));
                if (svr2.isFail(page::setMessage)) {
                    return page;
                }
                // 客户历史欠款
                double histAmount = svr2.dataOut().head().getDouble("ARAmount_");
                // Available points for this page are Values_ minus UseValues_ from the bill head.
                headBE.setValue("DoValues_", (headBE.getDouble("Values_") - headBE.getDouble("UseValues_")));
                // For cash bills the paid amount is pre-filled with the full receivable, so the
                // cashier can confirm without typing.
                if (headBE.getInt("PayType_") == Tranb2h.PayTypeEnum.现金.ordinal())
                    headBE.setValue("PayAmount_", headBE.getDouble("TOriAmount_"));
                // 优惠金额 = 原价金额 - 本单应收
                headBE.setValue("disAmount", headBE.getDouble("totalAmount") - headBE.getDouble("TOriAmount_"));
                headBE.setValue("machineCode", getMachineCode().orElse(""));

                // PayType_ is read both as an ordinal and as an enum; both comparisons depend on
                // the enum order matching the stored value.
                Tranb2h.PayTypeEnum payType = (Tranb2h.PayTypeEnum) headBE.getEnum("PayType_", Tranb2h.PayTypeEnum.class);
                boolean isNotDefVip = headBE.getBoolean("isNotDefVip");

                // 收款方式为现金，默认选中现钞
                if (payType == Tranb2h.PayTypeEnum.现金)
                    headBE.setValue("CashType_", Tranb2h.CashTypeEnum.现钞支付);

                UIFormVertical form = page.createForm();
                form.setRecord(headBE);
                form.setAction("FrmTranCheckoutBE.accounts");
                page.addScriptFile("js/retail/FrmTranCheckoutBE_accounts.js");
                page.addScriptCode(html -> {
                    html.println("page_main('%s');", form.getId());
                    html.println("$('#%s').select();", "PayAmount_");
                });

                new StringField(form, "", "machineCode").setHidden(true);

                String clientId = String.join("_", getCorpNo(), getUserCode(), ApplicationEnvironment.hostname(),
                        ApplicationEnvironment.hostIP());
                new UIMqttConnect(page.getContent()).setClientId(clientId).setCorpNo(getCorpNo()).setUserCode(getUserCode());

                UIFooter footer = page.getFooter();
                // The F1 and F2 buttons pass the CashTypeEnum ordinal to the page script.
                footer.addButton("F1 现钞支付", String.format("javascript:updatePayType('%d')", Tranb2h.CashTypeEnum.现钞支付.ordinal()));
                footer.addButton("F2 扫码支付", String.format("javascript:updatePayType('%s')", Tranb2h.CashTypeEnum.扫码支付.ordinal()));
                footer.addButton("F3 确定", "javascript:submitForm('search','finish')");
                footer.addButton("ESC 返回", "FrmTranCheckoutBE");

                form.addGroup("会员信息");
                UIToolbar toolbar = page.getToolBar(this);
                PageHelp.get(toolbar, "FrmTranCheckoutBE.accounts");
                new StringField(form, "会员姓名", "VipName_").setReadonly(true);
                new StringField(form, "会员手机号", "VipPhone_").setReadonly(true);
                if (isNotDefVip) {// 非默认会员显示，否则不显示
                    new DoubleField(form, "总积分", "Values_").setReadonly(true);
                    new DoubleField(form, "可用积分", "DoValues_").setReadonly(true);
                }
                new DoubleField(form, "折扣率", "Discount_").setReadonly(true);

                form.addGroup("收款信息");
                new StringField(form, "localWHStock", "localWHStock").setHidden(true);
                new OptionField(form, "付款方式", "PayType_").copyValues(Tranb2h.PayTypeEnum.values()).setReadonly(true);
                new OptionField(form, "支付类型", "CashType_").copyValues(Tranb2h.CashTypeEnum.values());
                new DoubleField(form, "应收累计", "CashAmount_").setReadonly(true);
                new DoubleField(form, "原价金额", "totalAmount").setReadonly(true);
                new DoubleField(form, "本单应收", "TOriAmount_").setReadonly(true);
                new DoubleField(form, "优惠金额", "disAmount").setReadonly(true);
                AbstractField col_pay = new DoubleField(form, "现金收款", "PayAmount_").setPattern("^[0-9]+(.[0-9]{0,2})?$").setPlaceholder("请输入正确的数字").setOnclick("this.select()");
                new DoubleField(form, "找零金额", "GiveAmount_").setPattern("^[0-9]+(.[0-9]{0,2})?$").setOnclick("this.select()");
                // Reads submitted values into the form record, so the payment amount below comes
                // from the request rather than the pre-fill.
                form.readAll();

                headBE.setValue("machineCode", getMachineCode().orElse(""));
                // 未指定开户银行时，取默认银行
                if (!headBE.hasValue("BankName_")) {
                    String bankName = PdmServices.TAppBankInfo.getDefBank.callLocal(this).dataOut().head().getString("Name_");
                    headBE.setValue("BankName_", bankName);
                }

                Optional<String> machineCode = getMachineCode();
                String submit = getRequest().getParameter("opera");
                // No "opera" parameter means a plain page load: just push the total to the display
                // and render.
                if (submit == null || "".equals(submit)) {
                    machineCode.ifPresent(tmp -> {
                        String topic = MqttTopic.display(getCorpNo(), getUserCode(), tmp);
                        String payload = MqttTopic.Display.总计.payload(headBE.getDouble("TOriAmount_"));
                        MqttTopic.publish(topic, payload);
                    });
                } else {
                    // 只有未生效的单据才允许修改
                    if ("0".equals(headBE.getString("Status_"))) {
                        double PayAmount = form.current().getDouble(col_pay.getField());
                        double oriAmount = headBE.getDouble("TOriAmount_");
                        // Change is payment minus receivable, clamped to zero below, e.g. paying
                        // 150 on 130 gives 20, paying 100 on 130 gives 0.
                        double giveAmount = PayAmount - oriAmount;

                        // 付款金额不可以为负数
                        if (PayAmount < 0) {
                            page.setMessage("付款金额不能是负数");
                            return page;
                        }

                        giveAmount = giveAmount <= 0 ? 0 : giveAmount;

                        headBE.setValue("PayAmount_", PayAmount);
                        headBE.setValue("GiveAmount_", giveAmount);
                        // These amounts are reset to zero before saving; HistAmount_ stores the
                        // raw service sign, not the negated value shown on the summary page.
                        headBE.setValue("CashAmount_", 0);
                        headBE.setValue("HistAmount_", histAmount);
                        headBE.setValue("BankAmount_", 0);
                        headBE.setValue("FastAmount_", 0);
                        // The modified data set is saved before the status change; if the save
                        // fails the bill stays unchanged and no message is buffered.
                        ServiceSign svr3 = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
                        if (svr3.isFail()) {
                            page.setMessage(svr3.message());
                            return page;
                        }
                        // A failure here still leaves the payment saved, so the buffered message
                        // says payment succeeded but the bill did not take effect.
                        ServiceSign svr4 = TradeServices.TAppTranBE.update_status_1.callLocal(this, DataRow.of("TBNo_", buff.getString("tbNo")));
                        if (svr4.isFail()) {
                            buff.setValue("msg", String.format("您已结账成功，但单据生效失败，失败原因：%s", svr4.message()));
                        } else {
                            buff.setValue("msg", "您已结账成功，且单据已生效！");
                            // Auto printing is requested only when the submit action was "print".
                            buff.setValue("autoPrint", "print".equals(submit));

                            // 当前客户找零大于0时，打开钱箱
                            if (headBE.getDouble("GiveAmount_") > 0)
                                machineCode.ifPresent(tmp -> {
                                    String cash_box = MqttTopic.cash_box(getCorpNo(), getUserCode(), tmp);
                                    MqttTopic.publish(cash_box, "打开钱箱 " + new Datetime());
                                });
                            machineCode.ifPresent(tmp -> {
                                String topic = MqttTopic.display(getCorpNo(), getUserCode(), tmp);
                                // Turns the customer display off after a successful settlement.
                                String payload = MqttTopic.Display.灭灯.payload(0.0);
                                MqttTopic.publish(topic, payload);
                            });
                        }
                        // The outcome message travels through the buffer, since the redirect drops
                        // this page's own message.
                        return new RedirectPage(this, "FrmTranCheckoutBE");
                    } else {
                        page.setMessage(String.format("当前零售单【%s】已经生效，不允许做任何修改！", tbNo));
                        return page;
                    }
                }
            } finally {
                buff.close();
            }
        } catch (Exception e) {
            page.setMessage(e.getMessage());
        }
        return page;
    }

}
