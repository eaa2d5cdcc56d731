package site.obvoro.trade.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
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
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.page.ResultMessage;

import java.io.IOException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeTools;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.stock.lotNo.LotNo_AB;

@Webform(module = "TPur", name = "进货单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-10")
public class TFrmTranAB extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Deletes the selected body lines (request parameter "it", possibly repeated) and answers with
     * a JSON result message written straight to the response, which is why every path returns null
     * instead of a page.
     */
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();

            // 获取当前单据信息
            ServiceSign svr1 = StockServices.TAppTranAB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 指定条件删除当前单据其中的单身
            DataSet dsAB = svr1.dataOut();
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    // 开始删除
                    if (dsAB.locate("It_", it)) {
                        String purNo = dsAB.getString("PurNo_");
                        String purIt = dsAB.getString("PurIt_");
                        // 判断是否为扫描条码来的，如果是来的，则进行阻断；
                        if (TradeTools.verifyScanAB(this, purNo, purIt, tbNo)) {
                            rm.setMessage("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式删除！");
                            rm.setResult(false);
                            this.getResponse().getWriter().print(rm);
                            return null;
                        }
                        // Checked inside the loop, so an empty document number is reported only
                        // when at least one requested line exists in the downloaded data.
                        if (Utils.isEmpty(tbNo)) {
                            rm.setMessage("报工单号不能为空！");
                            rm.setResult(false);
                            this.getResponse().getWriter().print(rm);
                            return null;
                        }
                        if (dsAB.isNull("PartCode_")) {
                            rm.setMessage("商品编号不能为空！");
                            rm.setResult(false);
                            this.getResponse().getWriter().print(rm);
                            return null;
                        }
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            PdmServices.SvrPartSecurity.changeSecurityIt
                                    .callLocal(this,
                                            DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AB.name()))
                                    .isOkElseThrow();
                        }
                        DataRow headIn = DataRow.of("TBNo_", tbNo, "PartCode_", dsAB.getString("PartCode_"));
                        headIn.setValue("OrdNo_", dsAB.getString("PurNo_"));
                        // Runs before the purchase-order rollback below; if this call fails, the
                        // purchase order line is left untouched and nothing is saved.
                        ServiceSign delSvr = StockServices.TAppTranAB.deleteProdayDetail.callLocal(this, headIn);
                        if (delSvr.isFail()) {
                            rm.setMessage(delSvr.message());
                            rm.setResult(false);
                            this.getResponse().getWriter().print(rm);
                            return null;
                        }
                        // 如果采购单号和采购序不为空，表示生单
                        if (Utils.isNotEmpty(purNo) && Utils.isNotEmpty(purIt)) {
                            ServiceSign svr = StockServices.SvrTranRN.updateBodyByABDelete.callLocal(this,
                                    DataRow.of("TBNo_", tbNo, "PurNo_", purNo, "PurIt_", purIt));
                            if (svr.isFail()) { // isFail，服务执行出现异常
                                rm.setMessage(svr.message());
                                rm.setResult(false);
                                this.getResponse().getWriter().print(rm);
                                return null;
                            }
                        }
                        // The row is dropped locally only after every per-line service call
                        // succeeded; an earlier failure returns before the save, so rows deleted
                        // earlier in this request are never persisted either.
                        dsAB.delete();
                    }
                }
            }

            // 保存删除后的单据信息
            ServiceSign svr2 = StockServices.TAppTranAB.modify.callLocal(this, dsAB);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());

            } else {
                rm.setMessage("删除成功！");

            }
            // The result flag is true even when saving failed; only the message tells the client
            // whether the deletion was persisted.
            rm.setResult(true);
            this.getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Builds the body-line edit form; price fields depend on the user's unit price permission:
     * hidden, read-only or editable.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB", "进货单");
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("修改进货单单身");

        ReportOptions report = new ReportOptions(this);
        TUserUPControl showInUP = report.getShowInUP();
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        // 启用外币
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        // 启用包装量报价
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        // 单价小数位数
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.AB);

        // 批号规则
        LotNo_AB bean = Application.getBean(this, LotNo_AB.class);

        return new BuildModifyRecord() {

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow ds = search.current();
                jspPage.addScriptFile("js/pur/TFrmTranAB_modifyBody-3.js");
                jspPage.addScriptCode(html -> {
                    html.println("Application.Rate1_=%s;", ds.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", ds.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", ds.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical search, DataRow record) throws WorkingException {
                if (isOrderMenu) {
                    // 定义外币小数位
                    new DoubleField(search, "原币小数位", "Point1_").setHidden(true);
                    // A currency with no header record gets 0 decimal places.
                    int point1 = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class, record.getString("Currency_")).map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                }

                new StringField(search, "料品编号", "PartCode_").setReadonly(true);
                new StringField(search, "包装量", "Rate1_").setReadonly(true);
                AbstractField fdNum = new DoubleField(search, "数量", "Num_").setAutofocus(true)
                        .setOninput("Num_oninput()").setOnclick("this.select()");

                // 特定帐套：按单价权限控制数量与验退数量是否只读
                if ("131001".equals(getCorpNo())) {
                    fdNum.setReadonly(showInUP != TUserUPControl.upReadWrite);

                    new DoubleField(search, "验退数量", "QCRetNum_").setReadonly(showInUP != TUserUPControl.upReadWrite);
                }

                new DoubleField(search, "件数", "Num1_").setOninput("Num1_oninput()")
                        .setOnclick("this.select()").setReadonly(!showNum1);

                if (showInUP != TUserUPControl.upHide) {
                    new DoubleField(search, "标准价", "GoodUP_").setReadonly(true);
                }

                if (showInUP != TUserUPControl.upHide) {
                    AbstractField discount = new DoubleField(search, "折数", "Discount_").setFormat("0.##")
                            .setOninput("Discount_oninput()");
                    discount.setOnclick("this.select()").setReadonly(showInUP != TUserUPControl.upReadWrite);
                }

                if (showInUP != TUserUPControl.upHide) {
                    new DoubleField(search, "单价", "OriUP_").setOninput("OriUP_oninput()")
                            .setOnclick("this.select()").setReadonly(showInUP != TUserUPControl.upReadWrite);
                }

                if (showInUP != TUserUPControl.upHide) {
                    new DoubleField(search, "金额", "OriAmount_").setReadonly(true);
                }

                // 启用包装量报价
                if (multiQuote) {
                    StringField fdUnit1 = new StringField(search, "包装单位", "Unit1_");
                    fdUnit1.setReadonly(true);
                    AbstractField fdBoxOriUP = new DoubleField(search, "包装单价", "BoxOriUP_")
                            .setOninput("BoxOriUP_oninput()")
                            .setOnclick("this.select()")
                            .setReadonly(showInUP != TUserUPControl.upReadWrite);
                    AbstractField fdBoxOriAmount = new DoubleField(search, "包装金额", "BoxOriAmount_")
                            .setReadonly(true);
                    // When prices are hidden the package price fields are still created but
                    // hidden, unlike the other price fields, which are not added at all.
                    if (showInUP == TUserUPControl.upHide) {
                        fdBoxOriUP.setHidden(true);
                        fdBoxOriAmount.setHidden(true);
                    }
                }

                new StringField(search, "仓别", "CWCode_").setReadonly(true).setDialog(DialogConfig.showPartStockDialog());
                new StringField(search, "备注", "Remark_");

                new BooleanField(search, "赠品", "IsFree_").setOnclick("IsFree_onclick()");
                new DoubleField(search, "赠品数量", "SpareNum_").setReadonly(true);

                new StringField(search, "采购单号", "PurNo_").setReadonly(true);
                new StringField(search, "采序", "PurIt_").setReadonly(true);

                new StringField(search, "供应商销售单号", "SupBCNo_").setReadonly(true).setId("");
                new StringField(search, "供应商销售单序", "SupBCIt_").setReadonly(true).setId("");
                // The production date field appears only for parts with lot numbers enabled; an
                // unknown part code aborts building the form.
                try {
                    // 判断当前商品是否启用了生产批号，如果启用了，才显示生产日期这个字段
                    if (bean.isUseLotNo(jspPage.getForm(), record.getString("PartCode_"))) {
                        new StringField(search, "生产日期", "ProductionDate_");
                    }
                } catch (PartNotFindException e) {
                    throw new WorkingException(e.getMessage());
                }
            }

            @Override
            public void beforePost(DataSet dataIn) {
                // The head amount is the plain sum of each line's original-currency amount; for
                // example lines of 100.5 and 20 give 120.5. first() resets the cursor so fetch()
                // visits every row.
                double TOriAmount = 0.0d;
                dataIn.first();
                while (dataIn.fetch()) {
                    TOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", TOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                PageHelp.get(toolbar, "TFrmTranAB.modifyBody");
            }

        }.build(jspPage, this, "TFrmTranAB", "TAppTranAB.download", "TAppTranAB.modify");
    }

    // 删除单身中的某一项
    public IPage contentDeleteBody() throws ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            // 获取当前单据信息
            ServiceSign svr1 = StockServices.TAppTranAB.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranAB.modify");
            }

            // 指定条件删除当前单据其中的单身
            DataSet dataOut = svr1.dataOut();
            String it = getRequest().getParameter("it");
            // A line number that is not found still leads to a save of the unchanged document.
            if (dataOut.locate("It_", it)) {
                if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                    PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.AB.name())).isOkElseThrow();
                }
                dataOut.delete();
            }

            // 保存到数据库
            ServiceSign svr2 = StockServices.TAppTranAB.modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranAB.modify");
    }

    /**
     * Stores the user's default inbound warehouse, then sends the user to supplier selection,
     * which returns to appendHead.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.appendHead")) {
            String localWHCode = Application.getBean(LocalDefaultWHIn.class).getValue(this);
            buff.setValue("localWH", localWHCode);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "TFrmTranAB.appendHead");
            buff.setValue("proirPage", "TFrmTranAB");
            buff.setValue("selectTitle", "选择供应商");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    /**
     * Creates an empty purchase-in head for the chosen supplier and redirects to its edit page.
     */
    public IPage appendHead() throws SupNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAB")) {
            String supCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            String corpCode = jspPage.getValue(buff, "corpCode");
            // A blank user warehouse falls back to the company default warehouse code.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;

            DataRow headIn = new DataRow();
            headIn.setValue("WHCode_", whCode);
            headIn.setValue("RecCode_", supCode);
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("PayType_", 1);

            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));

            // With foreign currency enabled the supplier's currency is used; otherwise the system
            // default currency.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                headIn.setValue("Currency_", supInfo.getCurrency_());
            } else {
                headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            }
            headIn.setValue("TaxRate_", supInfo.getTaxRate_());
            // A currency without a header record gets an exchange rate of 1.
            headIn.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class,
                            headIn.getString("Currency_"))
                    .map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1D));
            headIn.setValue("CostCorpNo_", corpCode);
            headIn.setValue("Tax_", 0);
            headIn.setValue("TOriAmount_", 0);
            headIn.setValue("Status_", 0);
            headIn.setValue("TBDate_", new FastDate());
            headIn.setValue("IsReturn_", false);
            headIn.setValue("Final_", false);

            ServiceSign svr = StockServices.TAppTranAB.append.callLocal(this, headIn);
            if (svr.isFail()) {
                // On failure the message goes to the list page's buffer so the list page shows it.
                buffSearch.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAB");
            }
            // 单新增单成功后，跳转修改页面
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranAB.modify?tbNo=%s", tbNo));
        }
    }

    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAB.selectProduct");
        // 不显示金额
        ReportOptions report = new ReportOptions(this);
        // Hides prices in product selection when the user may not see unit prices.
        if (report.getShowInUP() == TUserUPControl.upHide) {
            gather.setShowPrice(false);
        }
        // Supplier and warehouse filters are read from the selection page's own user buffer.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, this.getUserCode(), gather.getOwnerPage()));
        return gather.exec("SupCode_", buff.getString("supCode"), "CWCode_", buff.getString("cwCode"));
    }
}
