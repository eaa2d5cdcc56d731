package site.obvoro.trade.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.lang.reflect.InvocationTargetException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.CusCreditLiit;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.TotalSecurityEntity;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.custom.CustomServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "陈强", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    public IPage importSecurityCode() throws InvocationTargetException, NoSuchMethodException, InstantiationException,
            IllegalAccessException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC.securityCode", "防伪码扫描");
        header.setPageTitle("从Excel导入");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：导入文件模板需与导出的文件一致！");
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        form.addHidden("it", getRequest().getParameter("it"));

        new UIText(form).setText("<p style=\"margin:1em 1em 1em 1em\">请选择要上传的excel文件：</p>");
        // 输入框
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // 按钮
        ButtonField btn = new ButtonField(null, null, null);
        btn.setOwner(form);
        btn.setData("true").setName("导入").setId("importFile");

        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin-left','1em');");
            html.print("$('button[name=%s]').click(function(){", btn.getId());
            html.print(" showMsg('系统正在导入您的商品资料...');");
            html.print("});");
            html.println("$('#file1').css('margin-left','1em');");
        });

        try {
            // 读取excel模板
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranTB.importSecurityCode");
            imp.init();
            // The template is read on every request; only a submit carrying importFile=true runs
            // the import, otherwise the upload form is shown.
            if (!"true".equals(imp.dataSet().head().getString("importFile")))
                return jspPage;

            // 读取数据集
            DataSet dataSet = imp.dataSet();
            String tbNo = imp.dataSet().head().getString("tbNo");
            String it = imp.dataSet().head().getString("it");
            // An empty head dataset means no file was sent, yet the flow still falls through to
            // the success redirect below.
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
            } else {
                // Only the current row of the upload dataset is read as a file.
                DataSet data = imp.readFileData(dataSet.current());
                // 逐行登记防伪码
                excelAppend(data, tbNo, it);
            }
            // The completion message is written to the user buffer read by the scan page, then
            // that page is shown.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.securityCode")) {
                buff.setValue("msg", "导入完成！");
                return new RedirectPage(this, "TFrmTranBC.securityCode");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
    }

    /**
     * Binds each security code in the file to the given order and line, stopping at the first
     * failing row; rows before it stay bound.
     */
    private void excelAppend(DataSet data, String tbNo, String it) throws WorkingException {
        // Rewinds so fetch starts from the first row even if the dataset was read before.
        data.first();
        while (data.fetch()) {
            ServiceSign svr = TradeServices.TAppTranBC.updateSecurityBC.callLocal(this, DataRow.of(
                    "SecurityCode_", data.getString("SecurityCode_"),
                    "BCNo_", tbNo,
                    "BCIt_", it
            ));
            if (svr.isFail())
                throw new WorkingException(svr.message());
        }
    }

    // 防伪码扫描
    public IPage securityGoods() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // The buffer keys the scan form's fields per user; results are written back to it for the
        // redirected page to display.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.securityCode")) {
            String securityCode = jspPage.getValue(buff, "SecurityCode_");
            String outBoxCode = jspPage.getValue(buff, "OutBoxCode_");
            String bcNo = jspPage.getValue(buff, "tbNo");
            String bcIt = jspPage.getValue(buff, "it");
            // Throws NumberFormatException when "num" is absent or not an integer; a positive
            // value adds the scan, zero or negative deletes it.
            int num = Integer.parseInt(jspPage.getValue(buff, "num"));
            ServiceSign svr;
            // Scanned codes may arrive as a URL; the actual code is taken from its "c" query
            // parameter.
            if (securityCode.startsWith("http")) {
                securityCode = (String) TotalSecurityEntity.getQueryParams(securityCode).get("c");
            }
            DataRow headIn = new DataRow();
            headIn.setValue("SecurityCode_", securityCode);
            headIn.setValue("OutBoxCode_", outBoxCode);
            if (num > 0) {
                headIn.setValue("BCNo_", bcNo);
                headIn.setValue("BCIt_", bcIt);
                // Without an outer box code a single security code is bound; with one, the ALL
                // variant is called instead.
                if (Utils.isEmpty(outBoxCode))
                    svr = TradeServices.TAppTranBC.updateSecurityBC.callLocal(this, headIn);
                else
                    svr = TradeServices.TAppTranBC.updateSecurityBCALL.callLocal(this, headIn);
            } else
                svr = TradeServices.TAppTranBC.deleteSecurityBC.callLocal(this, headIn);

            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
                return new RedirectPage(this, "TFrmTranBC.securityCode");
            }

            // On add, the service returns the line number it used, which is carried into the
            // redirect so the scan page stays on that line; deletes keep the incoming value.
            if (num > 0)
                bcIt = svr.dataOut().head().getString("BCIt_");

            buff.setValue("msg", "扫描成功！");
            buff.setValue("success", true);

            return new RedirectPage(this, "TFrmTranBC.securityCode").put("tbNo", bcNo).put("it", bcIt);
        }
    }

    // 删除防伪码
    public IPage deleteSecurityBC() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.securityCode")) {
            String securityCode = getRequest().getParameter("securityCode");
            // Deletes by security code alone, without order number or line.
            LocalService svr = new LocalService(this, TradeServices.TAppTranBC.deleteSecurityBC.id());
            if (!svr.exec("SecurityCode_", securityCode)) {
                buff.setValue("msg", svr.message());
                buff.setValue("warn", true);
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "TFrmTranBC.securityCode");
        }
    }

    /**
     * Builds the totals panel for a sales order: quantities, amounts, receivables, credit limit
     * and, for some corps, debt ratio and profit.
     */
    private void initDataTotal(UICustomPage jspPage, UISheetLine section, DataSet dataOut, TUserUPControl upControl) throws WorkingException {
        DataRow head = dataOut.head();
        double totalNum = 0;
        double spareAmount = 0;
        double totalNumWeight = 0;
        double totalVolume = 0;
        // Totals are summed over detail rows; gift amount is spare quantity times original unit
        // price, volume is unit volume times quantity.
        dataOut.first();
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
            spareAmount += dataOut.getDouble("SpareNum_") * dataOut.getDouble("OriUP_");
            totalNumWeight += dataOut.getDouble("NumWeight");
            totalVolume += dataOut.getDouble("Volume_") * dataOut.getDouble("Num_");
        }
        double tOriAmount = head.getDouble("TOriAmount_");
        String cusCode = head.getString("CusCode_");
        String tbNo = head.getString("TBNo_");
        // Settlement link appears only for status 0 and is withheld for one corp.
        if (head.getInt("Status_") == 0 && !"201002".equals(getCorpNo()))
            section.getOperaUrl().setName("结账").setUrl("TFrmTranBC.accounts").setId("accounts");
        // 合计
        UIComponent line1 = new UIComponent(section);
        new StrongItem(line1).setName("总数量").setValue(totalNum).setId("totalNum");
        // Amount is hidden when the user's price control is upHide.
        if (upControl != TUserUPControl.upHide)
            new StrongItem(line1).setName("，总金额").setValue(tOriAmount).setId("totalAmount");
        if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
            UIComponent line7 = new UIComponent(section);
            new StrongItem(line7).setName("总重量").setValue(totalNumWeight);
        }
        UIComponent line2 = new UIComponent(section);
        new StrongItem(line2).setName("赠品金额").setValue(spareAmount).setId("spareAmount");
        new StrongItem(line2).setName("，现金收款").setValue(head.getDouble("CashAmount_"));
        UIComponent line3 = new UIComponent(section);
        // 刷卡
        new StrongItem(line3).setName("刷卡").setValue(head.getDouble("BankAmount_"));
        // 刷卡户名（银行名称）
        new UIText(line3).setText("，账户：" + head.getString("BankName_"));
        UIComponent line4 = new UIComponent(section);
        // 代收
        new StrongItem(line4).setName("代收").setValue(head.getDouble("FastAmount_"));
        // 代收户名（企业名称）
        new UIText(line4).setText("，企业：" + head.getString("FastName_"));
        // Volume and weight line appears only when either total is non-zero.
        if (totalVolume != 0 || totalNumWeight != 0) {
            UIComponent line7 = new UIComponent(section);
            new StrongItem(line7).setName("总体积").setValue(totalVolume).setId("totalVolume");
            new StrongItem(line7).setName("，总重量").setValue(totalNumWeight).setId("totalWeight");
        }
        // 应收帐款
        ServiceSign svr2 = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of(
                "CusCode_", cusCode
        ));
        // A failed receivable lookup aborts the whole panel.
        if (svr2.isFail()) {
            throw new WorkingException(svr2.message());
        }
        // The service returns the balance with the opposite sign, so it is negated here; a cached
        // value under corp-customer-order in Redis replaces it when present and is used as stored,
        // without negation.
        double arAmount = -svr2.dataOut().head().getDouble("ARAmount_");
        String redisAmount = Redis.getValue(String.join("-", getCorpNo(), cusCode, tbNo));
        if (!Utils.isEmpty(redisAmount))
            arAmount = Double.parseDouble(redisAmount);
        // Receivable including this order, e.g. prior balance 300 plus order total 120 gives 420;
        // one corp also adds its draft total below.
        double cashAmount = arAmount + tOriAmount;
        UIComponent line5 = new UIComponent(section);
        // Receivable lines are shown only to users allowed to execute acc.ar.manage.
        PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
        if (ps.isExecute()) {
            // Status 0 or 2 shows the balance excluding this order plus the combined total; other
            // statuses show the balance alone.
            if (head.getInt("Status_") == 0 || head.getInt("Status_") == 2) {
                new StrongItem(line5).setName("不含本单应收").setValue(arAmount == 0 ? 0 : arAmount).setId("arAmount");
                if ("212025".equals(getCorpNo())) {
                    UIComponent line9 = new UIComponent(section);
                    new StrongItem(line9).setName("草稿单合计").setValue(head.getDouble("DraftAmount") + tOriAmount);
                    cashAmount += head.getDouble("DraftAmount");
                }
                UIComponent line8 = new UIComponent(section);
                new StrongItem(line8).setName("合计应收").setValue(cashAmount).setId("cashAmount");
            } else {
                new StrongItem(line5).setName("应收帐款").setValue(arAmount == 0 ? 0 : arAmount);
            }
        }
        if (CusCreditLiit.isOn(this)) {
            // 判断授信金额
            ServiceSign svr3 = CrmServices.TAppCusInfo.getCusCreditLimit.callLocal(this, DataRow.of(
                    "CusCode_", cusCode
            ));
            // A failed credit lookup only sets a page message and the panel continues.
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.message());
            } else {
                double cusCredits = svr3.dataOut().head().getDouble("CusCredits");
                UIComponent line6 = new UIComponent(section);
                new StrongItem(line6).setName("可用额度").setValue(cusCredits);
                // Remaining credit after this order is shown only for status 0.
                if (head.getInt("Status_") == 0) {
                    UIComponent line7 = new UIComponent(section);
                    new StrongItem(line7).setName("可用额度(含本单)").setValue(cusCredits - tOriAmount);
                }
            }
        }
        if (CustomerList.langWangCsmCorpNos().contains(getCorpNo())) {
            //欠款占比 （销售应收/销售额）当年销售
            double saleAmount = getYearSaleAmount(cusCode);
            double overScale = 0D;
            // Guards the division when this year's sales plus this order sum to zero; the ratio
            // then stays 0.
            if (saleAmount + tOriAmount != 0) {
                // Ratio is rounded to four decimals before being shown as a percentage, e.g.
                // (420)/(1000+120) gives 0.375 and displays 37.5%.
                overScale = Utils.strToDoubleDef(Utils.formatFloat("0.####", (arAmount + tOriAmount) / (saleAmount + tOriAmount)), 0D);
            }
            UIComponent line7 = new UIComponent(section);
            new StrongItem(line7).setName("欠款占比(含本单)").setValue(overScale * 100).setUnit("%");

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            ServiceSign svr = CustomServices.TApp131001.getBCProfitData.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            } else {
                DataSet dataSet = svr.dataOut();
                if (!dataSet.eof()) {
                    // Only the last row of the profit result is displayed.
                    dataSet.last();
                    UIComponent line8 = new UIComponent(section);
                    StrongItem profitStrong = new StrongItem(line8);
                    profitStrong.setName("销售毛利").setValue(dataSet.getDouble("Profit_"));
                    UIComponent line9 = new UIComponent(section);
                    StrongItem profitRateStrong = new StrongItem(line9);
                    profitRateStrong.setName("销售毛利率").setValue(dataSet.getDouble("ProfitRate_")).setUnit("%");
                }
            }
        }
    }

    // 当年销售额
    private double getYearSaleAmount(String cusCode) throws WorkingException {
        ServiceSign svr = TradeServices.TAppTranBC.getYearSaleAmount.callLocal(this, DataRow.of(
                "CusCode_", cusCode
        ));
        // Any failure is raised as a WorkingException, which aborts initDataTotal.
        if (svr.isFail())
            throw new WorkingException(svr.message());
        return svr.dataOut().head().getDouble("Amount");
    }
}
