package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CustomerComplaintHEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.trade.SPParts;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmTranOD.class);

    @Autowired
    public CurrencyRate currencyRate;

    public IPage importKS() {
        String cusCode = this.getRequest().getParameter("cusCode");
        // Settings go into the buffer that SelectTranKS reads; the try-with-resources closes the
        // buffer before the redirect so the values are ready when that page loads.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                String.format("SelectTranKS"))) {
            buff.setValue("cusCode", cusCode);
            // Only complaints whose plan is restocking are offered for import into the sales
            // order.
            buff.setValue("plan_", CustomerComplaintHEntity.CustomerComplaintPlanEnum.补货);
            buff.setValue("tb", TBType.OD.name());
            buff.setValue("selectTitle", "导入客诉单");
            // Tells the complaint picker to return to the order edit page.
            buff.setValue("proirPage", "TFrmTranOD.modify");
        }
        // 转向查询客诉单
        return new RedirectPage(this, "SelectTranKS");
    }

    public IPage selectSP() throws ServiceExecuteException, WorkingException, DataValidateException {
        // 主页面设置
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.setPageTitle("选择促销包");

        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询促销明细添加到销售订单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("添加", "javascript:submitForm('form2','appendOD')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.selectSP");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.modify")) {
            try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
                jspPage.addScriptCode(html -> html.print("trCheck();"));

                // 查询条件
                String cusCode = jspPage.getValue(buff, "cusCode");
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranOD.selectSP").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectSP_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
                search.addBlock(formStyle.getString("商品搜索", "PartCode_").autofocus(true));
                search.addBlock(formStyle.getString("促销类别", "SPType_").toMap("0", "0.单项打折").toMap("1", "1.买M送N")
                        .toMap("2", "2.组合优惠"));
                // Defaults the promotion type to single-item discount before the request values
                // are read, so a request without SPType_ keeps "0".
                search.dataRow().setValue("SPType_", "0");
                search.loadConfig(this);
                search.readAll(this.getRequest(), "submit");

                //获取促销包清单
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                headIn.setValue("CusCode_", cusCode);
                ServiceSign svr = PdmServices.TAppTranSP.searchSP.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 创建表格控件
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");

                DataGrid grid = jspPage.createGrid(form2, dataOut);
                ItField it = new ItField(grid);
                AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                // The value joins package number, line number and part code with backticks;
                // SPParts splits it in this same order.
                select.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" " + "value=\"%s`%s`%s\"/>",
                        record.getString("TBNo_"), record.getString("It_"), record.getString("PartCode_")));
                TBLinkField col1 = new TBLinkField(grid, "促销编号", "TBNo_", "It_");
                DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                col2.setShortName("");
                DoubleField col3 = new DoubleField(grid, "库存量", "Stock_");
                DoubleField col4 = new DoubleField(grid, "数量", "Num_", 4);
                DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 4);
                BooleanField col6 = new BooleanField(grid, "赠品", "IsSpare_", 2);
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "_blank");
                new StringField(line1, "促销说明", "Subject_");
                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "_blank");
                new StringField(line2, "备注", "Remark_");
                // The detail lines span every column except the leading blank cell.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, select, col2);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                } else {
                    // On desktop the remark line is hidden for rows with an empty remark, so no
                    // blank rows appear.
                    grid.setBeforeOutput((ds) -> {
                        line2.setVisible(!"".equals(line2.dataSet().getString("Remark_")));
                    });
                }

                // 获取提交按钮的值
                String submit = this.getRequest().getParameter("opera");
                // The "opera" parameter is only present when the add form is submitted; a plain
                // search just renders the list.
                if (submit != null) {
                    // The order being edited is read from the modify page's buffer, so this page
                    // needs TFrmTranOD.modify to have been opened first.
                    String tbNo_OD = jspPage.getValue(buffModify, "tbNo");
                    DataSet dsOD = obj.open(tbNo_OD);

                    // 判断客户是否使用币别框
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    // 是否启用了出货明细成本管控
                    boolean cwCtrl = EnableTranDetailCW.isOn(this);
                    // 获取原单币别
                    String currency = dsOD.head().getString("Currency_");
                    // 获取本币
                    String defCurrency = currencyRate.getDefaultCurrency(this);

                    // 获取选中行
                    String[] arr = this.getRequest().getParameterValues("checkBoxName");
                    // With nothing ticked, a message is stored and the page redirects back instead
                    // of saving an empty change.
                    if (arr == null || arr.length == 0) {
                        buff.setValue("msg", "请选择需要添加的促销商品！");
                        return new RedirectPage(this, "TFrmTranOD.selectSP");
                    }
                    SPParts items = new SPParts(arr);
                    StringBuilder msg = new StringBuilder();
                    // 非单项打折时整包添加，单项打折或指定帐套只添加选中的明细
                    if (!"0".equals(search.dataRow().getString("SPType_")) && !"131001".equals(this.getCorpNo())) {
                        items.forEach(item -> {
                            DataSet dsSP = null;
                            try {
                                dsSP = PdmServices.TAppTranSP.Download.callLocal(this,
                                                DataRow.of("TBNo_", item.getTbNo()))
                                        .getDataOutElseThrow();
                            } catch (ServiceExecuteException e1) {
                                log.error(e1.getMessage(), e1);
                                msg.append(e1.getMessage());
                            }
                            if (dsSP == null)
                                return;
                            GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                            // All part codes are sent to the price lookup first, so the price.of
                            // calls in the copy loop below can be answered from one batch instead
                            // of one request per line.
                            dsSP.forEach((row) -> {
                                price.prepare(row.getString("PartCode_"));
                            });
                            // Rewinds the cursor after forEach so the fetch loop starts at the
                            // first row.
                            dsSP.first();
                            while (dsSP.fetch()) {
                                try {
                                    this.copySPtoOD(dsSP.current(), dsOD, dsSP.getString("PartCode_"), currency,
                                            cusCode, defCurrency, isOrderMenu, cwCtrl,
                                            price.of(dsSP.getString("PartCode_")));
                                } catch (WorkingException | PartNotFindException | CusNotFindException
                                         | DataValidateException e) {
                                    log.error(e.getMessage(), e);
                                }
                            }
                        });
                    } else {
                        items.forEach(item -> {
                            DataSet dsSP = null;
                            try {
                                dsSP = PdmServices.TAppTranSP.Download.callLocal(this,
                                                DataRow.of("TBNo_", item.getTbNo()))
                                        .getDataOutElseThrow();
                            } catch (ServiceExecuteException e1) {
                                log.error(e1.getMessage(), e1);
                            }
                            if (dsSP == null)
                                return;
                            GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                            dsSP.forEach((row) -> {
                                price.prepare(row.getString("PartCode_"));
                            });
                            dsSP.first();
                            // The checkbox value is "TBNo`It`PartCode"; the line number picks the
                            // single ticked line out of the downloaded package.
                            if (dsSP.locate("It_", item.getTbIt())) {
                                try {
                                    this.copySPtoOD(dsSP.current(), dsOD, item.getPartCode(), currency, cusCode,
                                            defCurrency, isOrderMenu, cwCtrl,
                                            price.of(dsSP.getString("PartCode_")));
                                } catch (WorkingException | PartNotFindException | CusNotFindException
                                         | DataValidateException e) {
                                    log.error(e.getMessage(), e);
                                    msg.append(e.getMessage());
                                }
                            }
                        });
                    }

                    // Any download or copy error stops the save: nothing is written, and the error
                    // text is shown after the redirect.
                    if (!"".equals(msg.toString())) {
                        buff.setValue("msg", msg);
                        return new RedirectPage(this, "TFrmTranOD.selectSP");
                    }

                    if (!obj.modify()) {
                        buff.setValue("msg", obj.getMessage());
                    } else {
                        buff.setValue("msg", "添加成功！");
                    }
                    // Refreshes the shopping-cart count with the new number of order lines,
                    // whether or not the save worked.
                    Application.getBean(this, ShoppingImpl.class).write(TBType.OD, tbNo_OD, dsOD.size());
                    return new RedirectPage(this, "TFrmTranOD.selectSP");
                }

                // The message is cleared once shown, so it appears only once after the redirect.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }

    }

    private void initDataTotal(UISheetLine section, DataSet dataOut, TUserUPControl upControl)
            throws WorkingException {
        // 获取主档资料
        DataRow head = dataOut.head();

        // Volume and weight are per unit, so each one is multiplied by quantity; e.g. 3 units at
        // 0.2 give 0.6.
        double totalNum = 0, totalVolume = 0, totalWeight = 0;
        dataOut.first();
        while (dataOut.fetch()) {
            totalNum += dataOut.getDouble("Num_");
            totalVolume += dataOut.getDouble("Volume_") * dataOut.getDouble("Num_");
            totalWeight += dataOut.getDouble("Weight_") * dataOut.getDouble("Num_");
        }

        // The checkout action is offered only while the order is still in status 0.
        if (head.getInt("Status_") == 0) {
            section.getOperaUrl().setName("结账").setUrl("TFrmTranOD.accounts").setId("accounts");
        }

        UIComponent line1 = new UIComponent(section);
        new StrongItem(line1).setName("总数量").setValue(totalNum).setId("totalNum");
        // The amount is hidden only for users whose price control is upHide.
        if (upControl != TUserUPControl.upHide)
            new StrongItem(line1).setName("，总金额").setValue(head.getDouble("TOriAmount_"))
                    .setId("totalAmount");

        UIComponent line2 = new UIComponent(section);
        new StrongItem(line2).setName("现金").setValue(head.getDouble("CashAmount_"));

        UIComponent line3 = new UIComponent(section);
        new StrongItem(line3).setName("刷卡").setValue(head.getDouble("BankAmount_"));
        new UIText(line3).setText("，账户：" + head.getString("BankName_"));

        UIComponent line4 = new UIComponent(section);
        new StrongItem(line4).setName("代收").setValue(head.getDouble("FastAmount_"));
        new UIText(line4).setText("，企业：" + head.getString("FastName_"));

        // The volume and weight line is skipped when both totals are zero.
        if (totalVolume != 0 || totalWeight != 0) {
            UIComponent line7 = new UIComponent(section);
            new StrongItem(line7).setName("总体积").setValue(totalVolume).setId("totalVolume");
            new StrongItem(line7).setName("，总重量").setValue(totalWeight).setId("totalWeight");
        }

        String cusCode = head.getString("CusCode_");
        ServiceSign svr2 = CrmServices.TAppCusInfo.GetCusARAmount.callLocal(this, DataRow.of("CusCode_", cusCode));
        if (svr2.isFail())
            throw new WorkingException(svr2.message());

        double arAmount = -svr2.dataOut().head().getDouble("ARAmount_");
        double cashAmount = arAmount + dataOut.head().getDouble("TOriAmount_");
        UIComponent line5 = new UIComponent(section);
        PassportRecord ps = new PassportRecord(this, "acc.ar.manage");
        double oweAmount = 0d;
        double couponAmount = 0d;
        // oweAmount and couponAmount stay 0 for every other account set, so the later additions
        // and displays have no effect there.
        if ("212017".equals(this.getCorpNo()) || "212012".equals(this.getCorpNo()) || "201002".equals(this.getCorpNo())) {//获取客户欠单金额
            ServiceSign svr3 = TradeServices.TAppTranOD.getCusOweAmount.callLocal(this, DataRow.of("CusCode_", cusCode));
            if (svr3.isFail()) throw new WorkingException(svr3.message());
            oweAmount = svr3.dataOut().head().getDouble("OweAmount");
            couponAmount = svr3.dataOut().head().getDouble("CouponAmount_");
        }
        if (ps.isExecute()) {
            if (dataOut.head().getInt("Status_") == 0) {
                // Comparing with 0 turns a negative zero from the negation above into a plain 0 so
                // the page does not show "-0".
                new StrongItem(line5).setName("不含本单应收").setValue(arAmount == 0 ? 0 : arAmount)
                        .setId("arAmount");
                //指定帐套的合计应收为：原合计应收+欠单金额，其中 201002 另显示欠单金额
                if ("201002".equals(this.getCorpNo()) || "212017".equals(this.getCorpNo())) {
                    UIComponent line7 = new UIComponent(section);
                    if("201002".equals(this.getCorpNo())){
                        new StrongItem(line7).setName("欠单金额").setValue(oweAmount).setId("cashAmount");
                    }
                    // For 201002 and 212017 the combined receivable also includes the owed-order
                    // amount; only 201002 shows that amount on its own line, so 212017 sees it
                    // only inside the total.
                    cashAmount += oweAmount;
                }
                UIComponent line6 = new UIComponent(section);
                new StrongItem(line6).setName("合计应收").setValue(cashAmount).setId("cashAmount");
            } else {
                UIComponent line7 = new UIComponent(section);
                if("201002".equals(this.getCorpNo())){
                    //显示欠单金额，并计入应收帐款
                    new StrongItem(line7).setName("欠单金额").setValue(oweAmount).setId("cashAmount");
                    // After checkout the receivable line shows the plain balance, except for
                    // 201002 where the owed-order amount is added to it and also shown separately.
                    arAmount +=  oweAmount;
                }

                new StrongItem(line5).setName("应收帐款").setValue(arAmount == 0 ? 0 : arAmount);
            }

            // 指定帐套显示未收金额
            if ("131001".equals(this.getCorpNo())) {
                DataSet cdsTmp = FinanceServices.SvrTranCRBill.getUnCollectAmount.callLocal(this,
                                DataRow.of("CusCode_", cusCode))
                        .dataOut();
                UIComponent line7 = new UIComponent(section);
                new StrongItem(line7).setName("未收金额").setValue(cdsTmp.getDouble("TAmount"));
            }
        }

        // This block is outside the permission check, so these two account sets show the
        // owed-order amount even to users without acc.ar.manage.
        if ("212017".equals(this.getCorpNo()) || "212012".equals(this.getCorpNo())) {
            UIComponent line7 = new UIComponent(section);
            //显示欠单金额
            new StrongItem(line7).setName("欠单金额").setValue(oweAmount);
            if (CusMenus.isOrderMenu(this, "FrmCoupon")) {
                new StrongItem(line7).setName("，剩余返点").setValue(couponAmount);
            }
        }
    }


}
