package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.user.LocalDefaultWHOut;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.ProductPrice;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {
    // 币别取得、格式化等
    @Autowired
    public CurrencyRate currencyRate;

    // 按品名规格重排
    public IPage setItByDesc() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty order number in the buffer means there is nothing to reorder, so the
            // message page is shown instead of redirecting.
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的%s单号！", tbNo));
                return jspPage;
            }

            // 先读出当前的单据信息
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOD.modify");
            }

            DataSet dataOut = svr1.dataOut();

            // 单价控制小于0的行先移出，排在最后
            DataSet ds = new DataSet();
            while (dataOut.fetch()) {
                // Rows with a negative UPControl_ are pulled out before sorting so they always end
                // up after every sorted row, in their original relative order.
                if (dataOut.getInt("UPControl_") < 0) {
                    ds.append();
                    ds.copyRecord(dataOut.current());
                    dataOut.delete();
                }
            }

            // 再重排序一次
            DataSet dataSort = new DataSet();
            // Sorting happens only after the negative-control rows are removed, so those rows
            // never mix into the Desc_/Spec_ order.
            dataOut.setSort("Desc_", "Spec_");
            dataOut.first();
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                // It_ is renumbered from the new record position, so item numbers always run 1, 2,
                // 3 in the saved order. For example, three sorted rows plus two moved rows get It_
                // 1 to 5.
                dataSort.setValue("It_", dataSort.recNo());
            }


            ds.first();
            while (ds.fetch()) {
                dataSort.append();
                dataSort.copyRecord(ds.current());
                // The moved rows continue the same numbering after the sorted rows. With four
                // sorted rows, the first moved row becomes It_ 5.
                dataSort.setValue("It_", dataSort.recNo());
            }

            // The new DataSet starts with an empty head, so the order head is copied over before
            // saving. Otherwise the modify call would lack the head fields, including TBNo_.
            dataSort.head().copyValues(dataOut.head());
            // 保存重排序的结果
            ServiceSign svr2 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataSort);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "按品名规格重排序号成功！");
            }
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    // 按类别排序/按品名重排
    public IPage setSortByClassDesc() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的单号%s！", tbNo));
                return jspPage;
            }

            // 先读出当前的单据信息
            LocalService svr1 = new LocalService(this, TradeServices.TAppTranOD.getSortData.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranOD.modify");
            }

            DataSet dataOut = svr1.dataOut();

            // 单价控制小于0的行先移出，排在最后
            DataSet ds = new DataSet();
            while (dataOut.fetch()) {
                // Same split as in setItByDesc. Here the rows keep the order returned by
                // getSortData, with no local sort, and the negative-control rows are appended
                // last.
                if (dataOut.getInt("UPControl_") < 0) {
                    ds.append();
                    ds.copyRecord(dataOut.current());
                    dataOut.delete();
                }
            }

            // 再重排序一次
            DataSet dataSort = new DataSet();
            // dataOut is not re-sorted here; the class and description order comes from the
            // service. Rewinding is needed because the previous loop left the cursor at the end.
            dataOut.first();
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                dataSort.setValue("It_", dataSort.recNo());
            }


            ds.first();
            while (ds.fetch()) {
                dataSort.append();
                dataSort.copyRecord(ds.current());
                dataSort.setValue("It_", dataSort.recNo());
            }

            dataSort.head().copyValues(dataOut.head());
            // 保存重排序的结果
            ServiceSign svr2 = ManufactureServices.TAppTranOD_modify.execute.callLocal(this, dataSort);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "按类别及品名规格排序成功！");
            }
            return new RedirectPage(this, "TFrmTranOD.modify");
        }
    }

    // 更新品名规格
    public IPage updateDescSpec() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的单号%s！", tbNo));
                return jspPage;
            }
            // 按单号更新品名规格
            ServiceSign svr = TradeServices.TAppTranOD.updateDescSpec.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "品名规格更新成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranOD.modify");
    }

    // 订单列表自定义显示方案
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TFrmTranOD", "销售订单");
        page.setOwnerPage("TFrmTranOD");
        page.setAction("TFrmTranOD.setExecuteCustomGrid");
        page.call();
        return page;
    }

    // 自定义显示方案
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TOrd", "销售管理");
        page.addMenuPath("TFrmTranOD", "销售订单");
        page.addMenuPath("TFrmTranOD.modify", "修改销售订单");
        page.setOwnerPage("TFrmTranOD.modify");
        page.setAction("TFrmTranOD.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * 删除订单详情
     */
    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.modify")) {
            // 从缓存中取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 打开单据
            try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
                DataSet dsOD = obj.open(tbNo);
                String[] its = this.getRequest().getParameterValues("it");
                // With no it parameters, nothing is deleted, but the order is still sent back
                // through modify.
                if (its != null) {
                    for (String it : its) {
                        // Item numbers that are not found are skipped without error.
                        if (dsOD.locate("It_", it)) {
                            dsOD.delete();
                        }
                    }
                }
                // 提交到服务端
                if (obj.modify()) {
                    buff.setValue("msg", "删除成功！");
                } else {
                    buff.setValue("msg", obj.getMessage());
                }
            }
        }
        return new RedirectPage(this, "TFrmTranOD.modify");
    }

    /**
     * 步骤一：记录预设仓库后转到选择客户
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.appendHead")) {
            // 读出预设的仓库及库存仓库信息
            LocalDefaultWHOut localDefaultWHOut = Application.getBean(LocalDefaultWHOut.class);
            String localWHCode = localDefaultWHOut.getValue(this);
            // The same default warehouse is written to both keys, so the stock warehouse starts
            // equal to the order warehouse.
            buff.setValue("localWH", localWHCode);
            buff.setValue("localWHStock", localWHCode);
            // 记录是否来自购物车
            buff.setValue("shopping", Boolean.valueOf(this.getRequest().getParameter("shopping")));
        }
        // 选择有效的客户
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            // After the customer is chosen, the selection page goes to appendHead, which reads the
            // chosen customer as "code" from its buffer.
            buff.setValue("selectTarget", "TFrmTranOD.appendHead");
            buff.setValue("proirPage", "TFrmTranOD");
            buff.setValue("selectTitle", "选择客户");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * 新增销售订单
     */
    public IPage appendHead() throws CusNotFindException, PartNotFindException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranOD.appendHead");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                     "TFrmTranOD");
             TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
            String cusCode = jspPage.getValue(buff, "code");
            String localWH = jspPage.getValue(buff, "localWH");
            // A blank or whitespace-only preset warehouse falls back to the company default
            // warehouse code.
            String whCode = localWH.trim().isEmpty() ? DefaultCWCode.getString(this) : localWH;
            boolean salesValueByCusInfo = SalesValueByCusInfo.isOn(this);

            // 读取客户信息，自动填充到订单上
            CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
            String cusName = entity.getShortName_(); // 客户名称预设为该客户的简称
            String salesCode = entity.getSalesCode_(); // 业务员代码来源于此客户

            // 预设为该客户的物流方式
            String freightWay = entity.getFreightWay_();
            // The creating department comes from the department default for order type OD. If that
            // lookup fails, the user goes back to the order list and no order is created.
            ServiceSign svr3 = AdminServices.TAppTBOptions.DeptDefault.callLocal(this,
                    DataRow.of("TB_", TBType.OD.name(), "TBName_", "销售订单"));
            if (svr3.isFail()) {
                buffSearch.setValue("msg", svr3.message());
                return new RedirectPage(this, "TFrmTranOD");
            }
            String deptCode = svr3.dataOut().head().getString("DeptCode_");

            DataRow head = obj.dataSet.head();
            head.setValue("ID_", Utils.newGuid());
            head.setValue("TB_", TBType.OD.name()); // 单据种类
            head.setValue("WHCode_", whCode); // 仓库代码
            head.setValue("CusCode_", cusCode); // 客户代码
            head.setValue("CusName_", cusName); // 客户简称
            head.setValue("RecCode_", cusCode); // 客户代码
            head.setValue("RecName_", cusName); // 客户名称
            head.setValue("FreightWay_", freightWay); // 运输方式

            // 自动映射业务抽佣比例
            if ("214001".equals(this.getCorpNo())) {
                ServiceSign svr4 = TradeServices.SvrCusCommissionSet.findBusinessRatio.callLocal(this,
                        DataRow.of("CusCode_", cusCode));
                if (svr4.isFail()) {
                    buffSearch.setValue("msg", svr4.message());
                    return new RedirectPage(this, "TFrmTranOD");
                }
                DataSet dataOut = svr4.dataOut();
                head.setValue("SalesScale_", dataOut.head().getDouble("SalesScale_"));
            }

            // 如果开启了“业务员按客户对应关系进行自动填写”选项，则按照客户信息填写业务员
            if (salesValueByCusInfo) {
                head.setValue("SalesCode_", salesCode);
            } else {
                // 默认业务员为当前用户
                head.setValue("SalesCode_", this.getUserCode());
            }
            // 自动赋值业务员所在成本公司
            head.setValue("CostCorpNo_", ObvoroCommon.getBelongCorpCode(this, head.getString("SalesCode_")));
            head.setValue("PayType_", 1); // 付款方式
            head.setValue("Tax_", 0); // 默认税率
            head.setValue("Status_", 0); // 单据状态为录入
            // 添加单据时间
            head.setValue("TBDate_", new FastDate());
            head.setValue("DeptCode_", deptCode); // 建单部门
            // 如果开启了“预设订单币别为客户档案中设置的币别而不是本位币”则预设币别为客户档案中的设定
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                head.setValue("Currency_", entity.getCurrency_()); // 源单币别
            } else {
                head.setValue("Currency_", currencyRate.getDefaultCurrency(this)); // 源单币别
            }
            // If the currency is not found, the rate defaults to 1.
            head.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class,
                    head.getString("Currency_")).map(e -> e.getNewRate_()).orElse(1D)); // 汇率
            // 补充标识栏位
            head.setValue("Final_", false); // 是否结案
            head.setValue("MakeToMK_", false); // 按销定产？默认为否
            if ("181018".equals(this.getCorpNo())) {
                head.setValue("Logistics_", "韵达快递-菜鸟");
            }

            // 如果是点击“加入订单并生成销售订单”则将加入进购物车的内容写到新订单里
            if (buff.getBoolean("shopping")) {
                // 把选中的物料带回订单
                String msg; // 重复商品提示
                try (MemoryBuffer shopBuff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        "TFrmPartCatalog.detail")) {
                    DataSet shop;
                    DataSet dsOD = obj.dataSet;
                    ServiceSign svr1 = PdmServices.TAppPartCatalog.getShoppingDetail.callLocal(this);
                    if (svr1.isFail()) {
                        shopBuff.setValue("msg", svr1.message());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    } else {
                        msg = "";
                        StringBuilder msg2 = new StringBuilder();
                        shop = svr1.dataOut();
                        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                        String currency = entity.getCurrency_();
                        String defCurrency = currencyRate.getDefaultCurrency(this);

                        // If the customer has no common customer code, it falls back to itself, so
                        // the common-quote lookup searches the same customer's quotes.
                        String commonCusCode = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get()
                                .getCommonCusCode_();
                        if (Utils.isEmpty(commonCusCode)) {
                            commonCusCode = cusCode;
                        }
                        final GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
                        // Prices for all cart parts are prepared before the loop, which then reads
                        // them one part at a time with price.of.
                        shop.forEach(row -> price.prepare(shop.getString("PartCode_")));
                        shop.first();
                        while (shop.fetch()) {
                            // 品名和规格
                            String descSpec = shop.getString("Desc_");
                            if (!"".equals(shop.getString("Spec_"))) {
                                descSpec = descSpec + "," + shop.getString("Spec_");
                            }
                            // 避免重复加入相同商品
                            if (dsOD.locate("PartCode_;IsFree_", shop.getString("PartCode_"),
                                    shop.getDouble("SpareNum_") > 0)) {
                                msg = msg + String.format("品名规格【%s】已经存在，请选择其他商品<br/>", descSpec);
                                continue;
                            }
                            ProductPrice productPrice = price.of(shop.getString("PartCode_"));
                            dsOD.append();
                            dsOD.copyRecord(shop.current(), "GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_",
                                    "Rate1_", "UPControl_", "Num_", "SpareNum_", "CWCode_", "PartCode_");
                            dsOD.setValue("Remark_", shop.getString("Remark_"));
                            // Price fallback order: customer quote for this quantity, then the
                            // common customer's quote, then the last price, then the base price,
                            // and finally the price already in the cart row.
                            dsOD.setValue("OriUP_", productPrice.orGetCCPrice(dsOD.getDouble("Num_"))
                                    .orGetCommonCCPrice(dsOD.getDouble("Num_"))
                                    .orGetLastPrice()
                                    .orGetBasePrice()
                                    .orElse(dsOD.getDouble("OriUP_")));
                            dsOD.setValue("GoodUP_", productPrice.getGoodPrice());
                            // A zero original or standard price would make the ratio meaningless
                            // or divide by zero, so the discount is set to 1 in that case.
                            if (dsOD.getDouble("OriUP_") == 0 || dsOD.getDouble("GoodUP_") == 0)
                                dsOD.setValue("Discount_", 1);
                            else
                                dsOD.setValue("Discount_", dsOD.getDouble("OriUP_") / dsOD.getDouble("GoodUP_"));

                            // 启用多币别且币别不是本位币时，取该客户相同币别的单价
                            if (isOrderMenu && !currency.equals(defCurrency)) {
                                // In a foreign currency, only quotes in that currency count, with
                                // no fallback to the last or base price. A result of 0 means no
                                // quote was found.
                                double oriUP = productPrice.orGetCCPrice(currency, shop.getDouble("Num_"))
                                        .orGetCommonCCPrice(currency, shop.getDouble("Num_"))
                                        .get();
                                if (oriUP == 0) {
                                    // 如果没有找到正确单价，提示用户
                                    msg2.append(String.format("商品 %s(%s) 没有该客户 %s 对应币别 %s 的报价单，无法添加！\r\n",
                                            descSpec, shop.getString("PartCode_"), cusCode, currency));
                                    // The line has already been appended to dsOD at this point.
                                    // The error text collected in msg2 makes the method return
                                    // before the order is saved.
                                    continue;
                                }

                                // 覆盖以该币别为准
                                dsOD.setValue("GoodUP_", oriUP);
                                dsOD.setValue("OriUP_", oriUP);
                                dsOD.setValue("Discount_", 1);
                            }

                            dsOD.setValue("MakeNum_", 0);
                            dsOD.setValue("InNum_", 0);
                            dsOD.setValue("CorpNo_", dsOD.head().getString("CorpNo_")); // 所属公司别
                            // Item number equals the row position. Skipped duplicates leave no
                            // gaps, because append only runs for lines that are kept.
                            dsOD.setValue("It_", dsOD.recNo()); // 项次
                            dsOD.setValue("TBNo_", buff.getString("tbNo"));
                            dsOD.setValue("Final_", false); // 结案设为否
                            dsOD.setValue("OutDate_", dsOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                            if (shop.getBoolean("IsFree_")) {
                                dsOD.setValue("IsFree_", true);
                                // For a gift line, the whole quantity is counted as gift quantity.
                                dsOD.setValue("SpareNum_", dsOD.getDouble("Num_"));
                            } else {
                                dsOD.setValue("IsFree_", false);
                            }
                            dsOD.setValue("CurStock_", shop.getDouble("Stock_"));
                            // 一般预设交货日为3天内
                            dsOD.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
                            // A conversion rate of 0 is replaced by 1, so the Num1_ division below
                            // never divides by zero.
                            if (dsOD.getDouble("Rate1_") == 0) {
                                dsOD.setValue("Rate1_", 1);
                            }
                            // Secondary-unit quantity is the main quantity divided by the rate.
                            // For example, 24 pieces at rate 12 gives 2.
                            dsOD.setValue("Num1_", dsOD.getDouble("Num_") / dsOD.getDouble("Rate1_"));
                            // 赠品金额为零
                            if (shop.getDouble("SpareNum_") > 0) {
                                // Gift lines, meaning SpareNum_ above 0 in the cart, carry no
                                // amount.
                                dsOD.setValue("OriAmount_", 0);
                            } else {
                                if (isOrderMenu) {
                                    // 格式化金额
                                    dsOD.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
                                } else {
                                    dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_"));
                                }
                            }
                        }
                        // Any duplicate blocks the whole order, and the user goes back to the
                        // catalog with the list of duplicates. Nothing is saved.
                        if (!"".equals(msg)) {
                            shopBuff.setValue("msg", msg);
                            return new RedirectPage(this, "TFrmPartCatalog.detail");
                        }
                        if (!"".equals(msg2.toString())) {
                            shopBuff.setValue("msg", msg2.toString());
                            return new RedirectPage(this, "TFrmPartCatalog.detail");
                        }
                    }
                    // The order is saved only after every cart line has passed both checks above.
                    if (!obj.append()) {
                        shopBuff.setValue("msg", obj.getMessage());
                        return new RedirectPage(this, "TFrmPartCatalog.detail");
                    } else {
                        // The shopping flag is cleared once the order is saved, so a later
                        // appendHead from this buffer does not copy the cart again.
                        buff.setValue("shopping", false);

                        // 更新购物车中的内容
                        LocalService svr2 = new LocalService(this, PdmServices.TAppPartCatalog.modify.id());
                        if (!svr2.exec()) {
                            shopBuff.setValue("msg", svr2.message());
                            return new RedirectPage(this, "TFrmPartCatalog.detail");
                        }
                    }
                }
            } else {
                if (!obj.append()) {
                    // 直接生成空的销售订单信息
                    buffSearch.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmTranOD");
                }
            }
            String tbNo = obj.dataSet.head().getString("TBNo_");
            // append fills in the new order number in the head, which is used to open the order
            // for editing.
            return new RedirectPage(this, String.format("TFrmTranOD.modify?tbNo=%s", tbNo));
        }
    }

    public IPage selectProduct() throws TBNotSupportException {
        // 打开商品选择界面，按客户及仓库筛选
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranOD.selectProduct");
        // The buffer is read under the selection page's owner page key, where the customer and
        // warehouse codes used as filters are stored.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm,
                this.getUserCode(),
                gather.getOwnerPage()));
        return gather
                .exec("CusCode_", buff.getString("cusCode"), "CWCode_", buff.getString("cwCode"));
    }

}
