package site.obvoro.trade.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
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
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnablePackageNumInput;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.ProductPrice;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        // 表单标题
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("修改销售单单身");

        ReportOptions report = new ReportOptions(this);
        TUserUPControl showInUP = report.getShowInUP();
        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
        // 包装量/件数录入
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        // 是否订购汇率菜单
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        // 是否控制仓别库存数量？
        boolean cwctrl = EnableTranDetailCW.isOn(this);

        // 小数位设定
        int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.BC);
        return new BuildModifyRecord() {
            // Set in initFields and read by initRight. The toolbar link therefore carries the part
            // code only if the fields are built first.
            String partCode = "";

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/ord/bc/TFrmTranBC_modifyBody-3.js");
                jspPage.addScriptCode((html) -> {
                    // These values go into the script unquoted, so they must be plain numbers.
                    html.println("Application.Rate1_=%s;", headIn.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", headIn.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", headIn.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical form, DataRow dataRow) throws CusNotFindException {
                // This uses the same buffer key as contentDeleteBody, so both see the same cusCode
                // and tbNo.
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, TFrmTranBC.this.getUserCode(), "TFrmTranBC.modify")) {
                    // 权限设定
                    ReportOptions report = new ReportOptions(jspPage.getForm());
                    // 取客户的单价权限
                    BatchCache<CusInfoEntity> cusBatch = EntityQuery.findBatch(jspPage.getForm(), CusInfoEntity.class);
                    // The page cannot be built without the customer, because the price permission
                    // comes from the customer's level.
                    CusInfoEntity cusInfo = cusBatch.get(buff.getString("cusCode")).orElseThrow(()->new CusNotFindException(buff.getString("cusCode")));
                    CusInfoEntity.OutUPLevelEnum outUPLevel = cusInfo.getOutUPLevel_();
                    TUserUPControl upControl = report.getUpControl(outUPLevel);
                    partCode = dataRow.getString("PartCode_");
                    // 原币小数位
                    if (isOrderMenu) {
                        new DoubleField(form, "原币小数位", "Point1_").setHidden(true);
                        // A currency that is not found gives 0 decimal places.
                        int point1 = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class, dataRow.getString("Currency_")).map(e -> e.getPoint_()).orElse(0);
                        form.current().setValue("Point1_", point1);
                    }
                    // 品名规格
                    new StringField(form, "品名规格", "descSpec").createText((rs, html) -> {
                        String descSpec = rs.getString("Desc_");
                        String spec = rs.getString("Spec_");
                        // The spec is joined with a full-width comma only when it is not empty.
                        if (!"".equals(spec))
                            descSpec += "，" + spec;
                        html.println(descSpec);
                    }).setReadonly(true);
                    // 包装量
                    new StringField(form, "包装量", "Rate1_").setReadonly(true);
                    // 件数
                    new DoubleField(form, "件数", "Num1_")
                            .setOninput("Num1_oninput()").setOnclick("this.select()")
                            .setReadonly(!showNum1);
                    // 数量
                    new DoubleField(form, "数量", "Num_").setAutofocus(true)
                            .setOninput("Num_oninput()").setOnclick("this.select()");
                    // upHide removes the price columns. Any other level shows them, but only
                    // upReadWrite can edit them.
                    if (upControl != TUserUPControl.upHide) {
                        // 标准价
                        new DoubleField(form, "标准价", "GoodUP_").setReadonly(true);
                    }
                    if (upControl != TUserUPControl.upHide) {
                        // 折数
                        new DoubleField(form, "折数", "Discount_").setFormat("0.##")
                                .setOninput("Discount_oninput()").setReadonly(upControl != TUserUPControl.upReadWrite);
                        // 销售价
                        new DoubleField(form, "销售价", "OriUP_")
                                .setOninput("OriUP_oninput()").setOnclick("this.select()")
                                .setReadonly(upControl != TUserUPControl.upReadWrite);
                        // 金额
                        new DoubleField(form, "金额", "OriAmount_").setReadonly(true);
                    }
                    if (salesSlip) {
                        // 包装单位
                        StringField fdUnit1 = new StringField(form, "包装单位", "Unit1_");
                        fdUnit1.setReadonly(true);
                        // 包装单价
                        AbstractField fdBoxOriUP = new DoubleField(form, "包装单价", "BoxOriUP_")
                                .setOninput("BoxOriUP_oninput()").setOnclick("this.select()")
                                .setReadonly(showInUP != TUserUPControl.upReadWrite);
                        // 包装金额
                        AbstractField fdBoxOriAmount = new DoubleField(form, "包装金额", "BoxOriAmount_")
                                .setReadonly(true);

                        // The package price fields follow the user's own price level, not the
                        // customer's.
                        if (showInUP == TUserUPControl.upHide) {
                            fdBoxOriUP.setHidden(true);
                            fdBoxOriAmount.setHidden(true);
                        }
                    }
                    // 仓别
                    new StringField(form, "仓别", "CWCode_").setReadonly(true)
                            .setDialog("showPartCodePartStockDialog", partCode)
                            .setHidden(!cwctrl);
                    // 仓存量
                    new DoubleField(form, "仓存量", "CurStock_")
                            .setReadonly(true).setHidden(!cwctrl);
                    // 备注
                    StringField remarkField = new StringField(form, "备注", "Remark_");
                    // The remark picker is offered only to the corporations in this list.
                    if (CustomerList.langWangCsmCorpNos().contains(TFrmTranBC.this.getCorpNo())) {
                        remarkField.setDialog("showRemarkDialog");
                    }
                    // 赠品
                    new BooleanField(form, "赠品", "IsFree_")
                            .setOnclick("IsFree_onclick()");
                    // 赠品数量
                    new DoubleField(form, "赠品数量", "SpareNum_").setReadonly(true);
                    // 已出数量
                    new DoubleField(form, "已出数量", "OutNum_").setReadonly(true);
                    // 已出赠品
                    new DoubleField(form, "已出赠品", "SpareOut_").setReadonly(true);
                    // 订单单号
                    new StringField(form, "订单单号", "OrdNo_").setReadonly(true);
                    // 订序
                    new StringField(form, "订序", "OrdIt_").setReadonly(true);
                    // 促销包
                    new StringField(form, "促销包", "SPNo_").setReadonly(true);
                    // 指定帐套显示提成比例
                    if ("214001".equals(TFrmTranBC.this.getCorpNo())) {
                        // 提成比例
                        new StringField(form, "提成比例", "SalesScale_")
                                .setReadonly(upControl != TUserUPControl.upReadWrite);
                    }
                }
            }

            @Override
            public void beforePost(DataSet dataIn) {
                // The header Amount_ is rebuilt from all rows before posting. For example, rows of
                // 100 and 50.5 give 150.5. With no rows it is 0.
                double tOriAmount = 0;
                dataIn.first();
                while (dataIn.fetch()) {
                    tOriAmount += dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", tOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                // 帮助
                PageHelp.get(toolbar, "TFrmTranBC.modifyBody");
                // 商品替用
                UISheetUrl section = new UISheetUrl(toolbar);
                UrlRecord url = section.addUrl();
                url.setName("商品替用");
                url.setSite("TFrmTranBC.productReplace");
                url.putParam("partCode", partCode);
            }
        }.build(jspPage, this, "TFrmTranBC", "TAppTranBC.download", "TAppTranBC.modify");
    }

    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");
             TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsOD = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");
            // With no "it" parameter nothing is deleted, but modify still runs. Line numbers that
            // are not found are ignored.
            if (its != null) {
                for (String it : its) {
                    if (dsOD.locate("It_", it)) {
                        dsOD.delete();
                    }
                }
            }

            // The message is left in the shared buffer for the modify page to show after the
            // redirect.
            if (obj.modify())
                buff.setValue("msg", "删除成功！");
            else
                buff.setValue("msg", obj.getMessage());
        }
        return new RedirectPage(this, "TFrmTranBC.modify");
    }

    /**
     * Step one stores the warehouse and the cart flag for appendHead. It then sends the user to
     * customer selection, which returns to appendHead.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.appendHead")) {
            String localWHCode = Application.getBean(LocalDefaultWHOut.class).getValue(this);
            buff.setValue("localWH", localWHCode);
            // 按仓别显示本地库存
            buff.setValue("localWHStock", localWHCode);
            // A missing "shopping" parameter gives false.
            buff.setValue("shopping", Boolean.valueOf(this.getRequest().getParameter("shopping")));
        }

        // 选择客户目标页
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            buff.setValue("isEntrust", false);
            // After a customer is picked, the selection page goes on to appendHead with the chosen
            // code.
            buff.setValue("selectTarget", "TFrmTranBC.appendHead");
            buff.setValue("proirPage", "TFrmTranBC");
            buff.setValue("selectTitle", "选择客户");
        }

        return new RedirectPage(this, "SelectCusInfo");
    }

    public IPage appendHead() throws CusNotFindException, PartNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC");
             TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            // 未设置本地仓别时取默认仓别
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            // 读取客户资料
            CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
            // 按客户运输方式
            String freightWay = entity.getFreightWay_();
            DataRow head = obj.dataSet.head();
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.BC.name());
            head.setValue("WHCode_", whCode);
            head.setValue("CusCode_", cusCode);
            head.setValue("RecCode_", cusCode);
            head.setValue("DeptCode_", "10050008");
            head.setValue("DeptName_", "10050008");
            // The salesperson is either the one on the customer record or the current user.
            // CostCorpNo_ below is derived from whichever one is chosen.
            boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);
            if (salesValueByCusInfo)
                head.setValue("SalesCode_", entity.getSalesCode_());  // 继承客户的销售员
            else
                head.setValue("SalesCode_", getUserCode());
            // This must come after SalesCode_ is set, because it reads that value.
            head.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(this, head.getString("SalesCode_")));
            head.setValue("SellsName_", this.getSession().getUserName());
            head.setValue("PayType_", 1);
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate"))
                head.setValue("Currency_", entity.getCurrency_());
            else
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this));
            // The exchange rate is 1 when the currency has no header record.
            head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("Currency_")).map(e -> e.getNewRate_()).orElse(1D));
            head.setValue("Tax_", 0);            // 税别
            head.setValue("Status_", 0);        // 保存
            head.setValue("TBDate_", new FastDate());        // 销售日期
            head.setValue("CashAmount_", 0);
            head.setValue("CorpNo_", getCorpNo());
            head.setValue("Final_", false);
            head.setValue("FreightWay_", freightWay);
            head.setValue("TaxRate_", entity.getTaxRate_());

            // Without the cart flag, only the header is saved and the user goes straight to
            // editing it.
            if (buff.getBoolean("shopping")) {
                try (MemoryBuffer shopBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartCatalog.detail")) {
                    DataSet dsBC = obj.dataSet;
                    // 读取购物车中的数据
                    ServiceSign svr1 = PdmServices.TAppPartCatalog.getShoppingDetail.callLocal(this);
                    // A failed cart read goes back to the catalog with the record's message.
                    if (svr1.isFail()) {
                        shopBuff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                    StringBuilder msg = new StringBuilder();

                    StringBuilder msg2 = new StringBuilder();
                    DataSet shop = svr1.dataOut();
                    // 是否订购汇率菜单
                    boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                    String currency = entity.getCurrency_();
                    // 本位币
                    String defCurrency = currencyRate.getDefaultCurrency(this);

                    // Without a common customer, the customer itself serves as the common one for
                    // pricing.
                    String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get().getCommonCusCode_();
                    if (Utils.isEmpty(commonCusCode))
                        commonCusCode = cusCode;
                    GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                    // Every cart part code is registered with the price helper before the loop.
                    // The price.of calls inside the loop then read from prepared data instead of
                    // looking up one part at a time.
                    shop.forEach(shopRow -> {
                        price.prepare(shopRow.getString("PartCode_"));
                    });
                    // 逐笔加入购物车中的商品
                    while (shop.fetch()) {
                        String descSpec = shop.getString("Desc_");
                        if (!"".equals(shop.getString("Spec_")))
                            descSpec += "," + shop.getString("Spec_");
                        // 已有相同商品（含赠品标记）则提示并跳过
                        if (dsBC.locate("PartCode_;IsFree_", shop.getString("PartCode_"), shop.getDouble("SpareNum_") > 0)) {
                            msg.append(String.format("品名规格【%s】已经存在，请选择其他商品<br/>", descSpec));
                        } else {
                            // 新增
                            ProductPrice productPrice = price.of(shop.getString("PartCode_"));
                            dsBC.append();
                            dsBC.copyRecord(shop.current(), new String[]{"GoodUP_", "Desc_", "Spec_",
                                    "OriUP_", "Unit_", "Unit1_", "Rate1_", "UPControl_", "Num_", "SpareNum_",
                                    "CWCode_", "PartCode_"});
                            dsBC.setValue("Remark_", shop.getString("Remark_"));
                            // The price is tried in this order: customer quote for this quantity,
                            // common-customer quote, last price, base price. If all of them give
                            // nothing, the price copied from the cart row is kept.
                            dsBC.setValue("OriUP_", productPrice
                                    .orGetCCPrice(dsBC.getDouble("Num_"))
                                    .orGetCommonCCPrice(dsBC.getDouble("Num_"))
                                    .orGetLastPrice()
                                    .orGetBasePrice()
                                    .orElse(dsBC.getDouble("OriUP_")));
                            dsBC.setValue("GoodUP_", productPrice.getGoodPrice());
                            // The discount is sales price over standard price. For example, 8 / 10
                            // gives 0.8. When either price is zero the discount is set to 1, which
                            // also avoids dividing by zero.
                            if (dsBC.getDouble("OriUP_") == 0 || dsBC.getDouble("GoodUP_") == 0) {
                                dsBC.setValue("Discount_", 1);
                            } else {
                                dsBC.setValue("Discount_", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_"));
                            }
                            // For a customer currency other than the home currency, only a quote
                            // in that currency is accepted. That quote replaces both prices and
                            // resets the discount to 1.
                            if (isOrderMenu && !currency.equals(defCurrency)) {
                                double oriUP = productPrice
                                        .orGetCCPrice(currency, shop.getDouble("Num_"))
                                        .orGetCommonCCPrice(currency, shop.getDouble("Num_"))
                                        .get();
                                // The row has already been appended to dsBC when this happens. A
                                // non-empty msg2 redirects before obj.append, so no row of this
                                // batch is saved.
                                if (oriUP == 0) {
                                    msg2.append(String.format("商品 %s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！\r\n", descSpec, shop.getString("PartCode_"), cusCode, currency));
                                    continue;
                                } else {
                                    dsBC.setValue("GoodUP_", oriUP);
                                    dsBC.setValue("OriUP_", oriUP);
                                    dsBC.setValue("Discount_", 1);
                                }
                            }
                            dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                            // The line number is the row's position in the data set, counted just
                            // after the append.
                            dsBC.setValue("It_", dsBC.recNo());
                            dsBC.setValue("TBNo_", buff.getString("tbNo"));
                            dsBC.setValue("Final_", false);
                            if (shop.getBoolean("IsFree_")) {
                                dsBC.setValue("IsFree_", true);
                                dsBC.setValue("SpareNum_", dsBC.getDouble("Num_"));
                            } else {
                                dsBC.setValue("IsFree_", false);
                            }
                            dsBC.setValue("CurStock_", shop.getDouble("Stock"));
                            // The delivery date is set to three days from now.
                            dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                            // A missing pack rate counts as 1 so the next division never divides
                            // by zero. For example, Num_ 24 with Rate1_ 12 gives Num1_ 2.
                            if (dsBC.getDouble("Rate1_") == 0) {
                                dsBC.setValue("Rate1_", 1);
                            }
                            dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                            // A row that carries free quantity contributes no amount.
                            if (shop.getDouble("SpareNum_") > 0) {
                                dsBC.setValue("OriAmount_", 0);
                            } else {
                                if (isOrderMenu) {
                                    // With the currency menu, the amount is formatted by the
                                    // currency's rules; otherwise the raw product is stored.
                                    dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                            dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                                } else {
                                    // 计算OriAmount_
                                    dsBC.setValue("OriAmount_", dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"));
                                }
                            }
                        }
                    }
                    // Duplicate messages are checked before currency messages. Either one sends
                    // the user back to the cart and nothing is saved.
                    if (!"".equals(msg.toString())) {
                        shopBuff.setValue("msg", msg.toString());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                    if (!"".equals(msg2.toString())) {
                        shopBuff.setValue("msg", msg2.toString());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                    // The cart is cleared only after the document is saved. A failed save leaves
                    // the cart as it was.
                    if (obj.append()) {
                        // The flag is reset so that a later visit to appendHead does not read the
                        // cart again.
                        buff.setValue("shopping", false);
                        // 清空购物车中的数据
                        LocalService svr2 = new LocalService(this, PdmServices.TAppPartCatalog.modify.id());
                        if (!svr2.exec()) {
                            shopBuff.setValue("msg", obj.getMessage());
                            return new RedirectPage(this, "TFrmPartCatalog.detail");
                        }
                    } else {
                        shopBuff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    }
                }
            } else {
                if (!obj.append()) {
                    buffSearch.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmTranBC");
                }
            }
            // TBNo_ is read only after a successful append, which is what fills in the document
            // number.
            String tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranBC.modify?tbNo=%s", tbNo));
        }
    }
}
