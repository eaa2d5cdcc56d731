package site.obvoro.trade.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.lang.reflect.InvocationTargetException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.TotalSecurityEntity;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-10")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public IPage importSecurityCode() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB.securityCode", "防伪码扫描");
        header.setPageTitle("从Excel导入");
        // 提示
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：导入文件模板需与导出的文件一致！");
        // 定义表单
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", this.getRequest().getParameter("tbNo"));
        form.addHidden("it", this.getRequest().getParameter("it"));
        form.addHidden("partCode", this.getRequest().getParameter("partCode"));

        new UIText(form).setText("<p style=\"margin:1em 1em 1em 1em\">请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        btn.setData("true").setName("导入").setId("importFile");

        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin-left','1em');");
            html.print("$('button[name=%s]').click(function(){", btn.getId());
            html.print(" showMsg('系统正在导入您的商品资料...');");
            html.print("});");
            html.println("$('nav[role=\"mainMenu\"] section[role=\"rightMenu\"]').hide();");
        });
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranTB.importSecurityCode"); //模板代码
            imp.init();
            // 检查是否点击了导入
            if (!"true".equals(imp.dataSet().head().getString("importFile")))
                return jspPage;

            DataSet dataSet = imp.dataSet();
            // 单据信息
            String tbNo = imp.dataSet().head().getString("tbNo");
            String it = imp.dataSet().head().getString("it");
            String partCode = imp.dataSet().head().getString("partCode");
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
            } else {
                //读取Excel内容
                DataSet data = imp.readFileData(dataSet.current());
                excelAppend(data, tbNo, it, partCode);
            }

            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.securityCode")) {
                buff.setValue("msg", "导入完成！");
                return new RedirectPage(this, "TFrmTranAB.securityCode");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage()))));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
    }

    private static String escapeHtml(String text) {
        if (text == null)
            return null;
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

    /**
     * 逐行读取Excel中的防伪码，并调用服务添加到进货单的指定单序
     */
    private void excelAppend(DataSet data, String tbNo, String it, String partCode) throws WorkingException {
        data.first();
        while (data.fetch()) {
            ServiceSign svr = StockServices.TAppTranAB.appendSecurityAB.callLocal(this, DataRow
                    .of("SecurityCode_", data.getString("SecurityCode_"),
                            "PartCode_", partCode,
                            "ABNo_", tbNo, "ABIt_", it));
            if (svr.isFail())
                throw new WorkingException(svr.message());
        }
    }

    public IPage securityGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.securityCode")) {
            double num = Utils.strToDoubleDef(jspPage.getValue(buff, "num"), 1);
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String outBoxCode = jspPage.getValue(buff, "OutBoxCode_");
            String partCode = jspPage.getValue(buff, "partCode");
            String abNo = jspPage.getValue(buff, "tbNo");
            String abIt = jspPage.getValue(buff, "it");
            if (!Utils.isEmpty(outBoxCode) && Utils.isEmpty(securityCode)) {
                buff.setValue("msg", "外箱箱号扫描成功！");
                return new RedirectPage(this, "TFrmTranAB.securityCode");
            }
            if (securityCode.startsWith("http"))
                securityCode = TotalSecurityEntity.getQueryParams(securityCode).get("c");
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", securityCode);
            headIn.setValue("OutBoxCode_", outBoxCode);
            headIn.setValue("PartCode_", partCode);

            ServiceSign svr;
            if (num > 0) {
                headIn.setValue("ABNo_", abNo);
                headIn.setValue("ABIt_", abIt);
                svr = StockServices.TAppTranAB.appendSecurityAB.callLocal(this, headIn);
            } else
                svr = StockServices.TAppTranAB.deleteSecurityAB.callLocal(this, headIn);

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", "扫描成功！");
                buff.setValue("success", true);
            }
            return new RedirectPage(this, "TFrmTranAB.securityCode");
        }
    }

    public IPage deleteSecurityAB() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.securityCode")) {
            String securityCode = getRequest().getParameter("securityCode");
            String partCode = getRequest().getParameter("partCode");

            LocalService svr = new LocalService(this, StockServices.TAppTranAB.deleteSecurityAB.id());
            if (!svr.exec("SecurityCode_", securityCode, "PartCode_", partCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else
                buff.setValue("msg", "删除成功！");
            return new RedirectPage(this, "TFrmTranAB.securityCode");
        }
    }

    private void appendToAB(double num, String barcode) throws WorkingException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify");
             TranABRecord obj = new TranABRecord(this)) {
            String abNo = buff.getString("tbNo");
            double oldNum = num;

            // 依据条码返回单号及商品品号
            LocalService svr1 = new LocalService(this, ManufactureServices.SvrPartBarcode.searchBarcode.id());
            if (!svr1.exec("Barcode_", barcode))
                throw new WorkingException(svr1.message());
            String purNo = svr1.dataOut().getString("TBNo_");
            int purIt = svr1.dataOut().getInt("It_");
            String partCode = svr1.dataOut().getString("PartCode_");

            // 检查条码的扫描状态
            LocalService svr2 = new LocalService(this, ManufactureServices.SvrPartBarcode.checkBarcode.id());
            if (!svr2.exec("Barcode_", barcode)) {
                if (num > 0)
                    throw new WorkingException(svr2.message());
            } else if (num < 0)
                throw new WorkingException("该条码还未扫描过，不允许做退回扫描！");

            // 打开进货单
            DataSet dsAB = obj.open(abNo);
            // 返回采购订单记录行
            String supCode = dsAB.head().getString("SupCode_");
            String[] sourceFields = {"TBNo_", "It_", "PartCode_", "Desc_", "Spec_",
                    "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_",
                    "OriUP_", "UPControl_", "SpareNum_", "CWCode_", "Remark_"};
            String[] targetFields = {"PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_",
                    "Unit_", "Rate1_", "Unit1_", "GoodUP_", "Discount_",
                    "OriUP_", "UPControl_", "SpareNum_", "CWCode_", "Remark_"};
            ServiceSign svr3 = TradeServices.TAppTranDA.Search_DAToAA
                    .callLocal(this, DataRow.of("SupCode_", supCode, "TBNo_", purNo, "It_", purIt, "PartCode_", partCode));
            if (svr3.isFail())
                throw new WorkingException(svr3.message());

            DataSet data = svr3.dataOut();
            if (data.eof())
                throw new WorkingException("未找到该条码对应的订单记录，无法添加！");

            if (dsAB.locate("PartCode_;PurNo_;PurIt_", partCode, purNo, purIt)) {
                dsAB.edit();
                num += dsAB.getDouble("Num_");
                dsAB.setValue("Num_", num);
                // 数量变化后重新计算金额
                dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
            } else {
                dsAB.append();
                dsAB.copyRecord(data.current(), sourceFields, targetFields);
                dsAB.setValue("It_", dsAB.recNo());
                dsAB.setValue("TBNo_", abNo);
                dsAB.setValue("Num_", num);
                dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                dsAB.setValue("OriAmount_", dsAB.getBoolean("IsFree_") ? 0 : dsAB.getDouble("Num_") * dsAB.getDouble("OriUP_"));
                if (dsAB.getDouble("Rate1_") != 0) {
                    dsAB.setValue("Num1_", dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_"));
                } else
                    dsAB.setValue("Num1_", 0);
                dsAB.setValue("Final_", false);
            }
            if (dsAB.getDouble("Num_") > data.getDouble("NotFNum"))  // 扫描数大于允许分配的数时，扫描数=订单未分配数
            {
                dsAB.edit();
                dsAB.setValue("Num_", data.getDouble("NotFNum"));
            }
            if (dsAB.getInt("Num_") <= 0) // 当扫描数为0时，移除该品号
                dsAB.delete();
            if (!obj.modify())
                throw new WorkingException(obj.getMessage());

            DataRow headIn = DataRow.of("TBNo_", purNo, "It_", purIt, "Barcode_", barcode, "ABNo_", abNo);
            // 更新条码扫描记录
            ServiceSign svr4;
            if (oldNum > 0)
                svr4 = ManufactureServices.SvrPartBarcode.saveBarcode.callLocal(this, headIn); // 保存条码在AB单据中的扫描记录
            else
                svr4 = ManufactureServices.SvrPartBarcode.deleteTranBarcode.callLocal(this, headIn); // 删除条码在AB单据中的扫描记录
            if (svr4.isFail())
                throw new WorkingException(svr4.message());
            Application.getBean(this, ShoppingImpl.class).write(TBType.AB, abNo, dsAB.size());
        }
    }

    public IPage accounts() throws DataValidateException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/TFrmTranAB.js");
        // 头部信息
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("进货单结账");
        // 提示
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("现金付款金额必须输入，若为0，则全部记入应付账款！");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:submitForm('accFrom','modify')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify");
             TranABRecord obj = new TranABRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dataSet = obj.open(tbNo);
            DataValidateException.stopRun("进货单单号未找到，请确认是否存在！", "".equals(tbNo));
            DataRow head = dataSet.head();

            // 检查货币是否允许结账
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String Currency = head.getString("Currency_"); //取单据的币别
            String defCurrency = currencyRate.getDefaultCurrency(this);
            if (isOrderMenu && !Currency.equals(defCurrency)) {
                buff.setValue("msg", "当前单据币别不是默认币别，不允许结账！");
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

            // 录入
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAB.accounts");
            search.setId("accFrom");
            search.setRecord(head);
            // 本单金额
            new StringField(search, "本单金额", "TOriAmount_").setReadonly(true);
            // 现金付款
            DoubleField PayAmount = new DoubleField(search, "现金付款", "PayAmount_");
            PayAmount.setOninput("payAmount(this);");
            // 找零金额
            DoubleField GiveAmount = new DoubleField(search, "找零金额", "GiveAmount_");

            search.readAll();

            String submit = getRequest().getParameter("opera");
            if (!"modify".equals(submit))
                return jspPage;

            head.setValue("PayAmount_", PayAmount.getDouble());
            head.setValue("GiveAmount_", GiveAmount.getDouble());
            head.setValue("CashAmount_", PayAmount.getDouble() - GiveAmount.getDouble());
            obj.modify();

            buff.setValue("msg", "您已结账成功，请注意核对！");
            return new RedirectPage(this, "TFrmTranAB.modify");
        }
    }

    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入进货单号！");
            return jspPage;
        }
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }

        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("签核信息");
        UIText text;
        UIComponent line1 = new UIComponent(section);
        text = new UIText(line1);
        text.setText(String.format("进货单号：%s", escapeHtml(tbNo)));

        UIComponent line2 = new UIComponent(section);
        text = new UIText(line2);
        text.setText(String.format("%s", cdsTranH.getString("Subject_")));

        UIComponent line3 = new UIComponent(section);
        text = new UIText(line3);
        text.setText(String.format("备注：%s", cdsTranH.getString("Remark_")));

        UIComponent line4 = new UIComponent(section);
        text = new UIText(line4);
        text.setText("<hr>" + "签核记录：");
        text = new UIText(line4);
        text.setText(cdsTranH.getString("Remark"));
        text = new UIText(line4);
        text.setText("<hr>");
        return jspPage;
    }

    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAB.modify")) {
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");

            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmTranAB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            DataRow headIn = dataIn.head();
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            headIn.setValue("TB_", tbNo.substring(0, 2));
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranAB.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranAB.modify?tbNo=" + tbNo);
        }
    }
}
