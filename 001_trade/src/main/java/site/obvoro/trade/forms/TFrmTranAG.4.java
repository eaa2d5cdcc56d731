package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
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
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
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
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.CusQuotationGrade;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.trade.services.TranAGRecord;

@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-18")
public class TFrmTranAG extends CustomForm implements ShoppingForm {
    @Autowired
    public CurrencyRate currencyRate;

    public IPage selectProduct() throws TBNotSupportException, CusNotFindException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranAG.selectProduct");
        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        String cusCode = buff.getString("cusCode");
        // Without a customer on the buffered form, products cannot be priced, so the user is sent
        // back to the document with a message.
        if (Utils.isEmpty(cusCode)) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG")) {
                buff2.setValue("msg", "客户代码为空，请您重新进入单据进行商品添加");
                return new RedirectPage(this, "TFrmTranAG");
            }
        }

        // 根据客户价格等级决定是否显示单价
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
        // The unit price is hidden when the customer's outgoing price level maps to upHide for
        // this user.
        if (new ReportOptions(this).getUpControl(outUPLevel) == TUserUPControl.upHide) {
            gather.setShowPrice(false);
        }

        return gather.exec("CusCode_", cusCode, "CWCode_", buff.getString("cwCode"));
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify");
             TranAGRecord obj = new TranAGRecord(this)) {
            String tbNo = buff.getString("tbNo");
            DataSet dsAG = obj.open(tbNo);
            DataRow headAG = dsAG.head();
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = headAG.getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            StringBuilder msg = new StringBuilder();

            boolean cusGrade = CusQuotationGrade.isOn(this);
            int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.AG);
            String cusCode = headAG.getString("CusCode_");
            // A customer with no common customer code uses its own code, so the common-customer
            // price lookups still have a key.
            String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            // All part codes are prepared up front so the price lookups inside the loop can be
            // served in one batch.
            items.forEach(item1 -> price.prepare(item1.getPartCode()));
            // 是否含单开多单位报价选项
            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
            for (var item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();
                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                        DataRow.of("TB_", TBType.AG.name(), "CusCode_", cusCode, "Code_", partCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    // If any product lookup fails, the whole add is aborted and nothing is saved,
                    // even for items already merged.
                    return;
                }
                boolean spareStatus = item.isSpare();
                DataSet data = svr.dataOut();
                double rate1 = data.getDouble("Rate1_");
                if (data.getBoolean("BoxSales_")) {
                    // For box-sold parts the picked quantity is in boxes, so it is scaled to base
                    // units by Rate1_: 3 boxes at Rate1_ 12 give Num_ 36.
                    num = num * rate1;
                }

                // A line merges only into an existing row with the same part code and free flag
                // and an empty SPNo_; every other case appends a new row, so the same part can
                // appear twice if its existing row carries an SPNo_.
                if (dsAG.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "")) {
                    dsAG.setValue("Num_", dsAG.getDouble("Num_") + num);
                    // Num_ was just updated, so a spare row's SpareNum_ is set to the whole merged
                    // quantity, not only the added amount.
                    dsAG.setValue("SpareNum_", spareStatus ? dsAG.getDouble("Num_") : 0d);
                } else {
                    dsAG.append();
                    dsAG.copyRecord(data.current(),
                            new String[]{"Code_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Discount_",
                                    "OriUP_", "UPControl_", "Remark_", "SPNo_"},
                            new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Discount_",
                                    "OriUP_", "UPControl_", "Remark_", "SPNo_"});

                    // A foreign-currency document only takes prices quoted in that currency; with
                    // no such quote the part is reported and skipped, and local last or base
                    // prices are never used as a fallback.
                    if (isOrderMenu && !currency.equals(defCurrency)) {
                        double oriUP = price.of(partCode)
                                .orGetCCPrice(currency, num)
                                .orGetCommonCCPrice(currency, num)
                                .get();
                        if (oriUP == 0D) {
                            msg.append(String.format("商品 %s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！<br/>",
                                    data.getString("Desc_") + "," + data.getString("Spec_"), partCode, currency));
                            // This continue leaves the row just appended in dsAG with no price.
                            // Because msg is now non-empty, the code after the loop returns before
                            // modify, so nothing is saved.
                            continue;
                        }
                        dsAG.setValue("GoodUP_", oriUP);
                        dsAG.setValue("OriUP_", oriUP);
                        dsAG.setValue("Discount_", 1);
                        // The box price falls back to unit price times Rate1_: a unit price of 2.5
                        // with Rate1_ 12 gives a BoxOriUP_ of 30.
                        dsAG.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(currency, num, dsAG.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, num, dsAG.getString("Unit1_"))
                                .orElse(oriUP * dsAG.getDouble("Rate1_")));
                    } else {
                        dsAG.setValue("BoxOriUP_", price.of(partCode)
                                .orGetCCPrice(num, dsAG.getString("Unit1_"))
                                .orGetCommonCCPrice(num, dsAG.getString("Unit1_"))
                                .orElse(dsAG.getDouble("OriUP_") * dsAG.getDouble("Rate1_")));
                        dsAG.setValue("GoodUP_", price.of(partCode).getGoodPrice());
                        // The price falls back in order: customer quote, common customer quote,
                        // last price, base price, then the OriUP_ copied from the service result.
                        dsAG.setValue("OriUP_", price.of(partCode).orGetCCPrice(num)
                                .orGetCommonCCPrice(num)
                                .orGetLastPrice()
                                .orGetBasePrice()
                                .orElse(dsAG.getDouble("OriUP_")));
                        // An explicit price from the cart overrides the looked-up price, but only
                        // when customer quotation grades are off.
                        if (item.getOriup() > 0 && !cusGrade) {
                            dsAG.setValue("OriUP_", item.getOriup());
                        }
                        // oriUPPoint is the number of decimal places, so it is negated for
                        // roundTo: a point of 4 rounds 1.23456 to 1.2346.
                        dsAG.setValue("OriUP_", Utils.roundTo(dsAG.getDouble("OriUP_"), -oriUPPoint));
                    }

                    // A zero price on either side would make the ratio meaningless or divide by
                    // zero, so the discount defaults to 1.
                    if (dsAG.getDouble("OriUP_") == 0D || dsAG.getDouble("GoodUP_") == 0D) {
                        dsAG.setValue("Discount_", 1);
                    } else {
                        // The discount is the price ratio kept to two decimals: OriUP_ 8 with
                        // GoodUP_ 10 gives 0.8.
                        dsAG.setValue("Discount_",
                                Utils.formatFloat("0.##", dsAG.getDouble("OriUP_") / dsAG.getDouble("GoodUP_")));
                    }
                    // Setting It_ from recNo makes the new row's item number equal to its position
                    // in the detail set.
                    dsAG.setValue("It_", dsAG.recNo());
                    dsAG.setValue("Num_", num);
                    dsAG.setValue("SpareNum_", spareStatus ? dsAG.getDouble("Num_") : 0d);
                    // IsFree_ follows the spare quantity, so only rows with a positive SpareNum_
                    // are marked free.
                    dsAG.setValue("IsFree_", dsAG.getDouble("SpareNum_") > 0);
                    if (cwctrl) {
                        dsAG.setValue("CWCode_", data.getString("CWCode_"));
                    } else {
                        dsAG.setValue("CWCode_", headAG.getString("WHCode_"));
                    }
                    // The Remark_ copied from the product data is cleared here, and only a remark
                    // from the cart fills it again below.
                    dsAG.setValue("Remark_", "");
                    dsAG.setValue("Final_", false);
                }

                if (!Utils.isEmpty(item.getRemark())) {
                    dsAG.setValue("Remark_", item.getRemark());
                }

                // A zero Rate1_ is replaced with 1 before the division below, so Num1_ never
                // divides by zero. Merged rows are covered as well.
                if (dsAG.getDouble("Rate1_") == 0) {
                    dsAG.setValue("Rate1_", 1);
                }
                // Num1_ is the quantity in boxes: 36 units at Rate1_ 12 give 3.
                dsAG.setValue("Num1_", dsAG.getDouble("Num_") / dsAG.getDouble("Rate1_"));

                if (isOrderMenu) {
                    dsAG.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAG.getDouble("OriUP_") * dsAG.getDouble("Num_")));
                    if (salesSlip) {
                        dsAG.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAG.getDouble("BoxOriUP_") * dsAG.getDouble("Num1_")));
                    }
                } else {
                    // Without the currency menu the amount is stored without currency formatting,
                    // but the box amount below is still formatted.
                    dsAG.setValue("OriAmount_", dsAG.getDouble("Num_") * dsAG.getDouble("OriUP_"));

                    if (salesSlip) {
                        dsAG.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAG.getDouble("BoxOriUP_") * dsAG.getDouble("Num1_")));
                    }
                }
            }

            // Any price error cancels the whole batch: no row is saved unless every item was
            // priced.
            if (!"".equals(msg.toString())) {
                sh.addMessage(msg.toString());
                return;
            }

            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            sh.setNum(dsAG.size());
            // The cart count is written only after a successful save, using the total number of
            // detail rows.
            Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNo, dsAG.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    public IPage searchCusBG() throws DataValidateException, CusNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmTranAG.class.getSimpleName(), "销售退货单");
        header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
        header.setPageTitle("从客户退货单添加明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询客户退货单数据，点击明细进行添加");

        try (MemoryBuffer buffBG = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.searchCusBG");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAG.modify")) {
            try (TranAGRecord obj = new TranAGRecord(this)) {
                // 获取修改销售退货单信息
                String tbNoAG = buffModify.getString("tbNo");
                // An empty document number stops the page, because it means no return document is
                // being edited.
                DataValidateException.stopRun("找不到您的销售退货单号，请确认是否存在！", "".equals(tbNoAG));
                DataSet dsAG = obj.open(tbNoAG);
                DataRow headAG = dsAG.head();
                String cusCode = headAG.getString("CusCode_");
                ReportOptions report = new ReportOptions(this);
                BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_();
                TUserUPControl upControl = report.getUpControl(outUPLevel);

                // 搜索条件，模板标识与其他页面区分
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranAG.searchCusBG").buffer(buffBG).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_searchCusBG_search");
                // 退货单号
                SsrFormStyleDefault defaultStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(defaultStyle.getString("退货单号", "TBNo_")));
                // This default number pattern is set before the request is read, so a submitted
                // value replaces it.
                search.dataRow().setValue("TBNo_", "BG*");
                // 退货日期
                search.addBlock(defaultStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}")
                        .placeholder("yyyy-MM-dd").required(true));
                // The date range defaults to the first day of the current month through today.
                search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof()).setValue("TBDate_To", new FastDate());

                // 获取页面请求的参数
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // 获取数据
                DataRow headIn = DataRow.of("CusCode_", cusCode);
                headIn.copyValues(search.dataRow());
                ServiceSign svr = TradeServices.TAppTranA2H.Search_CusBG.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dsBG = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dsBG);
                ItField it = new ItField(grid);
                DateField col1 = new DateField(grid, "退货日期", "TBDate_");
                col1.setWidth(3);
                TBLinkField col2 = new TBLinkField(grid, "退货单号", "TBNo_");
                col2.setAlign("center");
                DoubleField col3 = new DoubleField(grid, "总金额", "TOriAmount_", 3);
                // A zero width hides the total amount column when prices are hidden for this
                // customer's level.
                if (upControl == TUserUPControl.upHide)
                    col3.setWidth(0);
                UserField col4 = new UserField(grid, "制单人员", "AppUser_", "AppName");
                StringField col5 = new StringField(grid, "制单时间", "AppDate_", 4);
                col5.setAlign("center");
                StringField col6 = new StringField(grid, "备注", "Remark_", 6);
                OperaField opera = new OperaField(grid);
                opera.setValue("明细");
                opera.setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite(TFrmTranAG.class.getSimpleName() + ".searchCusBGDetail");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                // The grid layout is set here only for phones.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col2, opera);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                    grid.addLine().addItem(col5).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
            }
            return jspPage;
        }
    }
}
