package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Tranb2h;
import site.obvoro.common.core.other.TBStatus;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.services.GetVipProductPrice;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(FrmTranCheckoutBE.class);

    /**
     * 修改会员信息
     */
    public IPage selectVipCard() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/checkoutBE/FrmTranCheckoutBE.js");
        jspPage.addScriptCode(html -> html.println("initEscEvent('%s');", this.getClass().getSimpleName()));
        jspPage.addScriptCode(html -> html.println("setButtonSize();"));      // 设置按钮大小
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.addLeftMenu("FrmTranCheckoutBE", "收银台");
        header.setPageTitle("修改会员信息");
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("积分优惠：可以根据会员的可用积分情况进行相应的积分抵现操作");
        section.addLine("打折优惠：打折优惠按会员卡的打折率进行相应的商品折扣");
        section.addLine("变更会员：若需要变更会员，请点击下方变更按钮进行操作");
        // Both the slip record and the per-user buffer are closed on every return path. The buffer
        // holds the slip number, the card number and the one-shot message that is handed between
        // redirects.
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
                jspPage.addScriptFile("js/TFrmTranBE_selectVipCard-1.js");
                String tbNo = jspPage.getValue(buff, "tbNo");
                // With no slip number in the buffer there is nothing to edit, so the page only
                // shows the error.
                if ("".equals(tbNo)) {
                    jspPage.setMessage("缓存出错，找不到要修改的零售单单号！");
                    return jspPage;
                }
                String cardNo = jspPage.getValue(buff, "cardNo");
                if ("".equals(cardNo)) {
                    jspPage.setMessage("缓存出错，找不到会员卡号！");
                    return jspPage;
                }
                DataSet dsBE = obj.open(tbNo);
                DataRow headBE = dsBE.head();
                // 获取会员信息
                ServiceSign svr1 = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", cardNo));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                DataSet ds = svr1.dataOut();
                //如果会员卡号不存在ds，给出提示：
                if (ds.size() != 1) {
                    jspPage.setMessage(String.format("会员卡号【%s】不存在，无任何会员信息！", cardNo));
                    return jspPage;
                }
                jspPage.addScriptCode(
                        html -> {
                            // The script receives the same available amount that the form shows.
                            // For example, Exchange_ 100, Values_ 1250 and UseValues_ 250 give
                            // 10.0.
                            html.print("page_main(%s);", getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_")));
                            html.print("init(%s);", new TBStatus(headBE.getInt("Status_")));
                        }
                );

                // 创建表单
                UIFormVertical form = jspPage.createForm();
                form.setAction("FrmTranCheckoutBE.selectVipCard");
                form.setId("cardFrom");
                // 会员卡号
                StringField fdcardNo = new StringField(form, "会员卡号", "cardNo_");
                fdcardNo.setReadonly(true);
                fdcardNo.setRequired(true);
                fdcardNo.setPlaceholder("请输入正确的会员卡号");
                form.current().setValue(fdcardNo.getField(), cardNo);
                // 会员姓名
                StringField fdName = new StringField(form, "会员姓名", "Name_");
                fdName.setReadonly(true);
                form.current().setValue(fdName.getField(), ds.getString("Name_"));
                // 手机号码
                StringField fdPhone = new StringField(form, "手机号码", "Phone_");
                fdPhone.setReadonly(true);
                form.current().setValue(fdPhone.getField(), ds.getString("Phone_"));
                // 优惠方式 0-积分优惠  1-打折优惠
                StringField fdDis = new StringField(form, "", "DisAcountType_");
                fdDis.setHidden(true);
                form.current().setValue(fdDis.getField(), ds.getInt("DisAcountType_"));
                StringField fdDisAcountType = new StringField(form, "优惠方式", "DisAcountType_");
                fdDisAcountType.setReadonly(true);
                form.current().setValue(fdDisAcountType.getField(), getDisAcountType_name(ds.getInt("DisAcountType_")));
                // 打折优惠
                if (ds.getDouble("Discount_") > 0) {
                    // 打折率
                    DoubleField fdDiscount = new DoubleField(form, "打折率", "Discount_");
                    fdDiscount.setReadonly(true);
                    form.current().setValue(fdDiscount.getField(), ds.getDouble("Discount_"));
                }
                // 积分优惠相关的字段
                if (ds.getInt("IntegralRate_") > 0 && ds.getInt("Exchange_") > 0) {
                    // 积分率
                    DoubleField fdIntegralRate = new DoubleField(form, "积分率", "IntegralRate_");
                    fdIntegralRate.setReadonly(true);
                    form.current().setValue(fdIntegralRate.getField(), ds.getInt("IntegralRate_"));
                    // 积分兑换率
                    DoubleField fdExchange = new DoubleField(form, "积分兑换率", "Exchange_");
                    fdExchange.setReadonly(true);
                    form.current().setValue(fdExchange.getField(), ds.getInt("Exchange_"));
                    // 已用积分
                    DoubleField fdUseValues = new DoubleField(form, "已用积分", "UseValues_");
                    fdUseValues.setReadonly(true);
                    form.current().setValue(fdUseValues.getField(), ds.getInt("UseValues_"));
                    // 可用积分 : 总积分 - 已用积分 = 可用积分
                    DoubleField fddoValue = new DoubleField(form, "可用积分", "doValue");
                    fddoValue.setReadonly(true);
                    form.current().setValue(fddoValue.getField(), (ds.getInt("Values_") - ds.getInt("UseValues_")));
                    //可用金额=可用积分/积分兑换率
                    DoubleField fddoAmount = new DoubleField(form, "可用金额", "doAmount");
                    fddoAmount.setReadonly(true);
                    form.current().setValue(fddoAmount.getField(), getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_")));
                    // 积分抵现：用户可以输入的积分抵现金额，最大只能输入可用积分的对应金额
                    DoubleField fdWorthCash = new DoubleField(form, "积分抵现", "WorthCash_");
                    // This preset is replaced straight away by the card's stored WorthCash_ below,
                    // so the stored value is what the user sees.
                    form.current().setValue(fdWorthCash.getField(), fddoAmount.getDouble());
                    fdWorthCash.setPlaceholder("积分抵现不能大于可用金额");
                    form.current().setValue(fdWorthCash.getField(), ds.getDouble("WorthCash_"));
                }
                form.readAll();
                //添加按钮
                footer.addButton("保存(F1)", "javascript:submitForm('cardFrom','modify')");
                footer.addButton("变更(F2)", "FrmTranCheckoutBE.searchVipInfo");
                String submit = this.getRequest().getParameter("opera");
                // A non-empty "opera" parameter marks a save submit. Without it, the request only
                // renders the page and shows any pending message.
                if (submit != null && !"".equals(submit)) {
                    if ("".equals(tbNo)) {
                        jspPage.setMessage("缓存出错，找不到要修改的零售单单号！");
                        return jspPage;
                    }
                    // A missing or non-numeric amount counts as 0, which always passes the limit
                    // check below.
                    double worthCash = Utils.strToDoubleDef(this.getRequest().getParameter("WorthCash_"), 0);
                    // 可用金额
                    double doAmount = getDoAmount(ds.getInt("Exchange_"), ds.getInt("Values_"), ds.getInt("UseValues_"));
                    // The limit is recomputed from the card data on the server, so a posted amount
                    // above the available amount is refused whatever the page allowed.
                    if (worthCash > doAmount) {
                        jspPage.setMessage(String.format("积分抵现金额【%s】大于可用金额【%s】，请您核查！", worthCash, doAmount));
                        return jspPage;
                    }
                    headBE.setValue("CardNo_", cardNo);
                    headBE.setValue("WorthCash_", worthCash);
                    // 重新计算商品信息
                    GetVipProductPrice price = new GetVipProductPrice(this);
                    // Every line is repriced for the card. The discount is OriUP_/GoodUP_ rounded
                    // to 2 places, for example 8.5/10 gives 0.85, and a zero GoodUP_ falls back to
                    // 1 so there is no division by zero. Free lines keep an OriAmount_ of 0.
                    while (dsBE.fetch()) {
                        double oriUP = price.get(cardNo, dsBE.getString("PartCode_"), dsBE.getDouble("OriUP_"));
                        double goodUP = price.getGoodUP();
                        dsBE.setValue("OriUP_", oriUP);
                        dsBE.setValue("GoodUP_", goodUP);
                        if (dsBE.getDouble("GoodUP_") != 0)
                            dsBE.setValue("Discount_", Utils.roundTo(dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_"), -2));
                        else
                            dsBE.setValue("Discount_", 1);
                        dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
                        if (dsBE.getBoolean("IsFree_"))
                            dsBE.setValue("OriAmount_", 0);
                    }
                    // The slip is saved only in draft status "0". In any other status the
                    // repricing above stays in memory and is thrown away.
                    if ("0".equals(headBE.getString("Status_"))) {
                        // 0 草稿状态时 可以修改
                        headBE.setValue("CusCode_", ds.getString("CusCode_"));
                        headBE.setValue("RecCode_", ds.getString("CusCode_"));
                        // 消费双方均设置为当前客户（会员关联客户的编号）
                        if (!obj.modify()) {
                            jspPage.setMessage(obj.getMessage());
                            return jspPage;
                        }
                        // The message is kept in the buffer because the redirect loses this page.
                        // The checkout page is expected to read it and show it.
                        buff.setValue("msg", "会员优惠信息修改成功，请您注意核查！");
                        return new RedirectPage(this, "FrmTranCheckoutBE");
                    } else {
                        // 非 0 草稿状态时 不可以修改
                        jspPage.setMessage(String.format("当前零售单【%s】不是草稿状态，不允许做任何修改！", tbNo));
                        return jspPage;
                    }
                } else {
                    // Non-submit visit: the message left by a redirect is shown once and then
                    // cleared, so it does not appear again on reload.
                    String msg = jspPage.getValue(buff, "msg");
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                }
            }
            return jspPage;
        }
    }

    /**
     * 优惠方式 0-积分优惠 1-打折优惠
     *
     * @param disAcountType 优惠方式
     * @return 文字说明优惠方式
     */
    public String getDisAcountType_name(int disAcountType) {
        String s;
        switch (disAcountType) {
            case 0:
                s = "积分优惠";
                break;
            case 1:
                s = "打折优惠";
                break;
            default:
                // 未知类型时会显示出类型编号
                s = "" + disAcountType;
        }
        return s;
    }

    /**
     * 根据给定参数计算出【可用金额】供模板使用：
     * 可用金额 = 可用积分 / 积分兑换率
     *
     * @param exchange  积分兑换率
     * @param values    总积分
     * @param useValues 已用积分
     * @return 可用金额
     */
    public double getDoAmount(int exchange, int values, int useValues) {
        double doAmount;
        // A ratio of zero or below yields 0 instead of dividing. The result is rounded to 2
        // places, for example (1000-1)/3 gives 333.0 / 333.0 → 333.0, and 1000/3 gives 333.33.
        if (exchange > 0)
            doAmount = (double) (values - useValues) / exchange;
        else
            doAmount = 0;           // 积分兑换率无效时可用金额为0
        // A negative balance (UseValues_ above Values_) produces a negative amount, and any
        // positive cash-out then fails the limit check.
        return Utils.roundTo(doAmount, -2);
    }

    /**
     * 更改会员卡
     *
     * @return 若更新成功 返回收银台页面
     */
    public IPage setCardNo() throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                if ("".equals(tbNo)) {
                    // This message is set on a page that is discarded by the redirect, so it is
                    // never shown.
                    jspPage.setMessage("缓存出错，找不到要修改的零售单单号！");
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                DataSet dsBE = obj.open(tbNo);
                DataRow headBE = dsBE.head();
                String cardNo = this.getRequest().getParameter("cardNo");
                // 获取会员信息，客户编号与可用金额均以会员卡资料为准
                ServiceSign svrCard = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", cardNo));
                if (svrCard.isFail()) {
                    buff.setValue("msg", svrCard.message());
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                DataSet dsCard = svrCard.dataOut();
                // As in selectVipCard, both no match and more than one match are treated as an
                // unknown card.
                if (dsCard.size() != 1) {
                    buff.setValue("msg", String.format("会员卡号【%s】不存在，无任何会员信息！", cardNo));
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                String cusCode = dsCard.getString("CusCode_");
                double worthCash = Utils.strToDoubleDef(this.getRequest().getParameter("worthCash"), 0);
                double doAmount = getDoAmount(dsCard.getInt("Exchange_"), dsCard.getInt("Values_"),
                        dsCard.getInt("UseValues_"));
                if (worthCash > doAmount) {
                    buff.setValue("msg", String.format("积分抵现金额【%s】大于可用金额【%s】，请您核查！", worthCash, doAmount));
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
                // This repeats the card lookup to find the customer's payment type. If either
                // lookup fails, it falls back to cash.
                int payType = getVipPayType(cardNo);
                headBE.setValue("PayType_", payType);          // 根据会员所属客户的支付方式变更支付方式
                headBE.setValue("CardNo_", cardNo);
                headBE.setValue("WorthCash_", worthCash);
                // 重新计算商品信息
                GetVipProductPrice price = new GetVipProductPrice(this);
                while (dsBE.fetch()) {
                    double oriUP = price.get(cardNo, dsBE.getString("PartCode_"), dsBE.getDouble("OriUP_"));
                    double goodUP = price.getGoodUP();
                    dsBE.setValue("OriUP_", oriUP);
                    dsBE.setValue("GoodUP_", goodUP);
                    if (dsBE.getDouble("GoodUP_") != 0)
                        dsBE.setValue("Discount_", Utils.roundTo(dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_"), -2));
                    else
                        dsBE.setValue("Discount_", 1);
                    dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
                    if (dsBE.getBoolean("IsFree_"))
                        dsBE.setValue("OriAmount_", 0);
                }
                // Only a draft slip is written back. Otherwise the changed header and lines are
                // not saved.
                if ("0".equals(headBE.getString("Status_"))) {
                    // 0 草稿状态时 可以修改
                    headBE.setValue("CusCode_", cusCode);
                    headBE.setValue("RecCode_", cusCode);
                    // 消费双方均设置为当前客户（会员关联客户的编号）
                    if (!obj.modify()) {
                        buff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                    }
                    // A posted "isWxUser" of exactly "true" only changes the wording of the
                    // success message.
                    String isWxUser = this.getRequest().getParameter("isWxUser");
                    if ("true".equals(isWxUser))
                        buff.setValue("msg", "已自动变更到微信绑定会员");
                    else
                        buff.setValue("msg", "会员信息修改成功，结账时请注意核对");
                    return new RedirectPage(this, "FrmTranCheckoutBE");
                } else {
                    // 非 0 草稿状态时 不可以修改
                    buff.setValue("msg", String.format("当前零售单【%s】不是草稿状态，不允许做任何修改", tbNo));
                    return new RedirectPage(this, "FrmTranCheckoutBE.selectVipCard");
                }
            }
        }
    }

    /**
     * 通过会员卡号获取其所属客户的支付方式，查询失败时返回现金
     *
     * @return 客户的支付方式
     */
    private int getVipPayType(String vipCard) {
        // 查询会员卡信息，获取其关联的客户
        ServiceSign svr1 = CrmServices.TAppVipCard.Search.callLocal(this, DataRow.of("Code_", vipCard));
        if (svr1.isFail()) {
            log.error("{} 获取会员信息失败 {}", getCorpNo(), vipCard);
            // The ordinal of the cash enum constant is used as the stored pay-type code, so
            // reordering that enum would change the value written to the slip.
            return Tranb2h.PayTypeEnum.现金.ordinal();
        }
        // No row count is checked here, so the customer code comes from whatever row the search
        // returned first.
        String cusCode = svr1.dataOut().getString("CusCode_");
        // 获得客户信息，里面含有支付方式的信息
        ServiceSign svr2 = CrmServices.TAppCusInfo1.Download.callLocal(this, DataRow.of("Code_", cusCode));
        if (svr2.isFail()) {
            log.error("{} 获取客户信息失败 {}", getCorpNo(), cusCode);
            return Tranb2h.PayTypeEnum.现金.ordinal();
        }
        return svr2.dataOut().getInt("PayType_");
    }
}
