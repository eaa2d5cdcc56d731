package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIText;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.finance.CurrencyRate;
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

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {
    @Autowired
    public CurrencyRate currencyRate;

    // 签核记录界面
    public IPage showFlowRecord() {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/TFrmTranBC_updateFinish.css");
        page.addScriptCode(html -> html.print("$('header').hide();"));
        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            page.setMessage("调用错误，必须传入销售单号！");
            return page;
        }
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            page.setMessage(svr.message());
            return page;
        }
        DataSet dataSet = svr.dataOut();
        if (dataSet.eof()) {
            page.setMessage("暂无签核记录");
            return page;
        }

        UISheetLine line = new UISheetLine(page.getContent());
        line.setCaption("签核信息");

        while (dataSet.fetch()) {
            UIComponent components_1 = new UIComponent(line);
            new UIText(components_1).setText(String.format("销售单号：%s（%s）", escapeHtml(tbNo),
                    Utils.isEmpty(dataSet.getString("Data_")) ? "超信" : "物流"));
            UIComponent components_2 = new UIComponent(line);
            new UIText(components_2).setText(String.format("%s", dataSet.getString("Subject_")));
            UIComponent components_3 = new UIComponent(line);
            new UIText(components_3).setText(String.format("备注：%s", dataSet.getString("Remark_")));
            UIComponent components_4 = new UIComponent(line);
            new UIText(components_4).setText("<hr>签核记录：");
            new UIText(components_4).setText(dataSet.getString("Remark"));
            new UIText(components_4).setText("<hr>");
        }
        return page;
    }

    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    // 销售单结账
    public IPage accounts() throws DataValidateException, WorkingException {
        UICustomPage form = new UICustomPage(this);
        UIHeader header = form.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("销售单结账");

        UIToolbar bar = form.getToolBar(this);
        UISheetHelp help = new UISheetHelp(bar);
        help.addLine("现金收款金额必须输入，若为0，则全部记入应收账款！");

        UIFooter footer = form.getFooter();
        footer.addButton("保存", "javascript:submitForm('accFrom','modify')");

        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = form.getValue(buff, "tbNo");

            DataValidateException.stopRun("销售单单号未找到，请确认是否存在！", "".equals(tbNo));
            DataSet dsBC = obj.open(tbNo);
            DataRow headBC = dsBC.head();
            headBC.setValue("PayType_", "月结");
            // 根据外币汇率模块是否上架，来判断是否启用汇率
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            // 销售单币别和默认币别是否一致
            String currency = headBC.getString("Currency_");
            // 获取集团当前的默认币别
            String defCurrency = currencyRate.getDefaultCurrency(this);
            if (isOrderMenu && !currency.equals(defCurrency)) {
                buff.setValue("msg", "当前单据币别不是默认币别，不允许结账！");
                return new RedirectPage(this, "TFrmTranBC.modify");
            }

            // 调用查询当前客户应收金额接口
            ServiceSign svr = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", headBC.getString("CusCode_")));
            if (svr.isFail()) {
                form.setMessage(svr.message());
                return form;
            }
            double arAmount = -svr.dataOut().head().getDouble("ARAmount_");

            //获取销售单本次应收未核销金额
            String redisAmount = Redis.getValue(String.join("-", getCorpNo(), headBC.getString("CusCode_"), tbNo));
            if (!Utils.isEmpty(redisAmount)) {
                arAmount = Double.parseDouble(redisAmount);
            }

            // 计算应收总额
            double cashAmount = arAmount + headBC.getDouble("TOriAmount_");

            headBC.setValue("ARAmount_", arAmount);
            headBC.setValue("CashAmount", cashAmount);

            // 生成 UI
            UIFormVertical formUI1 = new UIFormVertical(form.getContent());
            formUI1.setAction("TFrmTranBC.accounts");
            formUI1.setId("accFrom");
            formUI1.setRecord(headBC);

            // 设置付款方式
            StringField fdPayType = new StringField(formUI1, "付款方式", "PayType_");
            fdPayType.setReadonly(true);

            // 设置销售单金额
            new StringField(formUI1, "本单金额", "TOriAmount_").setReadonly(true);

            // 设置历史欠款
            StringField fdHistAmount = new StringField(formUI1, "历史欠款", "ARAmount_");
            fdHistAmount.setId("HistAmount_");
            fdHistAmount.setReadonly(true);

            // 设置应收累计
            new StringField(formUI1, "应收累计", "CashAmount").setReadonly(true);

            // 设置现金收款
            DoubleField fdCashAmount = new DoubleField(formUI1, "现金收款", "CashAmount_");

            // 刷卡账户名称
            StringField fdBankName = new StringField(formUI1, "刷卡账户", "BankName_");
            fdBankName.setDialog("showsaBankNameDialog");
            fdBankName.setReadonly(true);

            // 刷卡金额
            DoubleField fdBankAmount = new DoubleField(formUI1, "刷卡金额", "BankAmount_");

            // 设置代收企业
            CodeNameField fdFastCorpNo = new CodeNameField(formUI1, "代收企业", "FastCorpNo_");
            fdFastCorpNo.setDialog("showFastCorpDialog");
            fdFastCorpNo.setReadonly(true);
            fdFastCorpNo.setNameField("FastName_");

            DoubleField fdFastAmount = new DoubleField(formUI1, "代收金额", "FastAmount_");

            formUI1.readAll();

            String opera = getRequest().getParameter("opera");
            // 如果不是结账，则指向当前页
            if (!"modify".equals(opera)) {
                return form;
            }

            int payType = Utils.strToIntDef(fdPayType.getString(), 1);
            headBC.setValue("PayType_", payType);
            headBC.setValue("CashAmount_", ifNull(fdCashAmount.getString()));
            headBC.setValue("HistAmount_", ifNull(fdHistAmount.getString()));
            headBC.setValue("GiveAmount_", "0");
            if (payType != 0) {
                headBC.setValue("BankAmount_", ifNull(fdBankAmount.getString()));
                headBC.setValue("FastAmount_", ifNull(fdFastAmount.getString()));
                if (headBC.getDouble("BankAmount_") > 0) {
                    String bankName = fdBankName.getString();
                    if (bankName == null || "".equals(bankName)) {
                        form.setMessage("刷卡账户不能为空，请选择刷卡账户！");
                        return form;
                    }
                    headBC.setValue("BankName_", bankName);
                } else {
                    headBC.setValue("BankName_", "");
                }
                if (headBC.getDouble("FastAmount_") > 0) {
                    String fastCorpNo = fdFastCorpNo.getString();
                    if (fastCorpNo == null || "".equals(fastCorpNo)) {
                        form.setMessage("代收企业不能为空，请选择代收企业！");
                        return form;
                    }
                    headBC.setValue("FastName_", getRequest().getParameter("FastName_"));
                    headBC.setValue("FastCorpNo_", fastCorpNo);
                } else {
                    headBC.setValue("FastName_", "");
                    headBC.setValue("FastCorpNo_", "");
                }
            }

            // 只有在0为待定状态下才能修改销售单状态
            if (!"0".equals(headBC.getString("Status_"))) {
                form.setMessage(String.format("当前销售单【%s】已经生效，不允许做任何修改！", tbNo));
                return form;
            }
            if (!obj.modify()) {
                form.setMessage(obj.getMessage());
                return form;
            }

            buff.setValue("msg", "您已结账成功，请注意核对！");
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

}
