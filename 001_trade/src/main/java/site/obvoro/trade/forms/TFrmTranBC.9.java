package site.obvoro.trade.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.mvc.IMenuBar;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.user.AllowBCCouponInput;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission(value = "sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 按销售订单加入销售单明细，结果以JSON输出
     *
     * @return null
     * @throws IOException               异常
     * @throws WorkingException          异常
     * @throws DataValidateException
     */
    public IPage appendBodyByOD() throws IOException, WorkingException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.appendODToBC")) {
            try (MemoryBuffer buffBC = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
                String ordNo = jspPage.getValue(buff, "ordNo");
                String cusCode = jspPage.getValue(buff, "cusCode");
                String[] products = getRequest().getParameterValues("products");
                if (products == null || products.length == 0) {
                    map.put("msg", "请选择销售订单记录，再执行加入操作");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                StringBuilder msg = new StringBuilder();
                DataRow headIn = new DataRow();
                if (!"".equals(ordNo)) {
                    headIn.setValue("TBNo_", ordNo);
                }
                if (!"".equals(cusCode)) {
                    headIn.setValue("CusCode_", cusCode);
                }
                // 查询销售订单明细
                var svr = TradeServices.TAppTranOD.SearchODToBC.callLocal(this, headIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                DataSet dsOD = svr.dataOut();
                DataSet dsBC = obj.dataSet;
                String currency = dsOD.getString("Currency_");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                double tAmount = 0.0;
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);//是否启用整件报价
                for (String item : products) {// products格式: 单号`序号`数量
                    // Each product entry is split on backticks as order number, line number and
                    // quantity; the order and line numbers are read here, so an entry with fewer
                    // than two parts throws before any check is made.
                    String tbNo = item.split("`")[0]; // 订单号
                    String it = item.split("`")[1]; // 序号
                    if (item.split("`").length >= 1) {
                        // The third part is parsed with a default of 0, so a missing or
                        // non-numeric quantity becomes 0, and the quantity rule below then takes
                        // the order's whole waiting quantity.
                        double num = Utils.strToDoubleDef(item.split("`")[2], 0.0); // 数量
                        // The order line must be present in the search result for the given order
                        // and customer; a missing line only adds a message and the loop continues
                        // with the next entry.
                        if (!dsOD.locate("TBNo_;It_", tbNo, it)) {
                            msg.append(String.format("销售订单%s单序%s不存在。<br/>", tbNo, it));
                        } else {
                            // 判断该商品是否已加入
                            if (dsBC.locate("PartCode_;IsFree_;OrdNo_;SPNo_", dsOD.getString("PartCode_"),
                                    dsOD.getDouble("SpareNum_") > 0, dsOD.getString("TBNo_"),
                                    dsOD.getString("SPNo_")) ) {
                                String descSpec = dsOD.getString("Desc_");
                                if (!"".equals(dsOD.getString("Spec_")))
                                    descSpec += "," + dsOD.getString("Spec_");
                                msg.append(String.format("品名规格【%s】已经存在，请选择其他商品<br/>", descSpec));
                            } else {
                                // 加入明细
                                dsBC.append();
                                // The order row is copied first, and the fields set after it
                                // (quantity, amount, remark and the rest) overwrite the copied
                                // values, so this call must stay ahead of them.
                                dsBC.copyRecord(dsOD.current(),
                                        new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                                                "UPControl_", "Num_", "SpareNum_", "CWCode_", "PartCode_", "SPNo_",
                                                "OriAmount_"});

                                // 销售单备注默认带上订单的备注（个别帐套除外）
                                if (!"164003".equals(getCorpNo())
                                        && !"214015".equals(getCorpNo()))
                                    dsBC.setValue("Remark_", dsOD.getString("BRemark"));
                                dsBC.setValue("SalesScale_", dsOD.getDouble("SalesScale_")); // 提成比例
                                // 按单价计算折扣率
                                if (dsBC.getDouble("OriUP_") != 0 && dsBC.getDouble("GoodUP_") != 0)
                                    dsBC.setValue("Discount_",
                                            Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_")));
                                else
                                    dsBC.setValue("Discount_", 1);
                                // A requested quantity of 0, or one at or above the order's
                                // waiting quantity, is capped to WaitNum; for example, with
                                // WaitNum 8, a request of 10 or of 0 gives 8 and a request of 5
                                // gives 5.
                                if (num != 0 && num >= dsOD.getDouble("WaitNum"))
                                    dsBC.setValue("Num_", dsOD.getDouble("WaitNum"));
                                else
                                    dsBC.setValue("Num_", num);
                                dsBC.setValue("ManageNo_", dsOD.getString("ManageNo_"));
                                dsBC.setValue("OrdNo_", dsOD.getString("TBNo_"));
                                dsBC.setValue("OrdIt_", dsOD.getInt("It_"));
                                dsBC.setValue("MakeNum_", 0);   // 默认备货数量为0
                                dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                                // The line number is the record's position in the detail set, and
                                // the detail belongs to the sale slip number held in the user's
                                // form buffer rather than to the order number.
                                dsBC.setValue("It_", dsBC.recNo());
                                dsBC.setValue("TBNo_", buff.getString("tbNo"));
                                dsBC.setValue("Final_", false);
                                // A free line carries its whole quantity as spare quantity, so
                                // SpareNum_ always equals Num_ on free lines.
                                if (dsOD.getBoolean("IsFree_")) {
                                    dsBC.setValue("IsFree_", true);
                                    dsBC.setValue("SpareNum_", dsBC.getDouble("Num_"));
                                } else {
                                    dsBC.setValue("IsFree_", false);
                                }
                                dsBC.setValue("CurStock_", dsOD.getDouble("Stock")); // 当前库存
                                dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3)); // 默认3天到货
                                // A zero unit rate is replaced by 1 before the division below; for
                                // example, Num_ 24 with Rate1_ 12 gives Num1_ 2, and with Rate1_ 0
                                // it gives 24.
                                if (dsBC.getDouble("Rate1_") == 0)
                                    dsBC.setValue("Rate1_", 1);
                                dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                                dsBC.setValue("BoxOriUP_", dsOD.getString("BoxOriUP_"));
                                // Lines with a spare quantity on the order get zero amounts, so
                                // they add nothing to tAmount.
                                if (dsOD.getDouble("SpareNum_") > 0) {
                                    dsBC.setValue("OriAmount_", 0); // 赠品本币金额为零
                                    //整件金额处理
                                    dsBC.setValue("BoxOriAmount_", 0);
                                }else {
                                    // 特殊处理：个别帐套数量未改变时，金额不重新计算
                                    boolean isCorpNo = !"224023".equals(getCorpNo()) || dsOD.getDouble("OrdNum_") != num;//订单数量
                                    // With the currency-rate menu, amounts are rounded by the
                                    // currency's rule; without it, OriAmount_ is rounded to two
                                    // decimals and BoxOriAmount_ is not rounded.
                                    if (isOrderMenu) {
                                        if (isCorpNo) // 重新计算本币金额
                                            dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                                        if (salesSlip) {//启用整件报价
                                            //整件金额处理
                                            dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(this ,currency,dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_")));
                                        }
                                    } else {
                                        if (isCorpNo) // 重新计算本币金额
                                            dsBC.setValue("OriAmount_", Utils.roundTo(dsBC.getDouble("Num_") * dsBC.getDouble("OriUP_"), -2));
                                        if (salesSlip) {//启用整件报价
                                            //整件金额处理
                                            dsBC.setValue("BoxOriAmount_", dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_"));
                                        }
                                    }
                                }
                                // tAmount sums only the lines added in this call, and the corp
                                // 212017 remark below reports it as the amount of this shipment.
                                tAmount += dsBC.getDouble("OriAmount_");
                            }
                        }
                    }
                }
                // 加主表数据
                String tbNo_OD = dsOD.getString("TBNo_");
                // An empty order number means no order row was reached, and the head fields are
                // then left as they are.
                if (!"".equals(tbNo_OD)) {
                    // 读取销售订单的主表内容
                    var svr2 = TradeServices.TAppTranOD.ODCopyToBC_1.callLocal(this, DataRow.of("TBNo_", tbNo_OD));
                    if (svr2.isFail()) {
                        map.put("msg", svr2.message());
                        getResponse().getWriter().print(new Gson().toJson(map));
                        return null;
                    }
                    DataSet ds = svr2.dataOut();
                    // 复制销售订单的主表内容
                    dsBC.head().copyValues(ds.head(), new String[]{"SalesCode_", "PayType_", "RecCode_", "FreightWay_",
                            "WHCode_", "Logistics_", "FastMail_", "RecName_", "FastName_", "Remark_", "ManageNo_",
                            "SalesName_", "Area1_", "Area2_", "Area3_", "Area4_", "Area5_", "Address_", "Tel_",
                            "Contact_", "TaxRate_", "RDCode_"});

                    if (!"181013".equals(getCorpNo()) && !"201002".equals(getCorpNo())) {
                        dsBC.head().copyValues(ds.head(),
                                new String[]{"CashAmount_", "BankName_", "BankAmount_", "FastCorpNo_", "FastAmount_"});
                    }
                    // 个别帐套将订单的支付信息写入备注
                    if (("181013".equals(getCorpNo()) || "201002".equals(getCorpNo())) && ds.head().getInt("Process_") == 0) {
                        String remark = dsBC.head().getString("Remark_");
                        if (ds.head().getDouble("CashAmount_") != 0)
                            remark += String.format("，现金付款 %s 元", ds.head().getDouble("CashAmount_"));
                        if (ds.head().getDouble("BankAmount_") != 0)
                            remark += String.format("，%s 支付 %s 元", ds.head().getString("BankName_"), ds.head().getDouble("BankAmount_"));
                        if (ds.head().getDouble("FastAmount_") != 0) {
                            var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
                            // The collecting customer is shown by short name when it is found,
                            // otherwise by its raw code.
                            remark += String.format("，%s 代收 %s 元", cl.getOrDefault(CusInfoEntity::getShortName_, ds.head().getString("FastCorpNo_")), ds.head().getDouble("FastAmount_"));
                        }
                        dsBC.head().setValue("Remark_", remark);
                    }
                    // 个别帐套在备注中显示余款与优惠券信息
                    if ("212017".equals(getCorpNo())) {
                        String remark = dsBC.head().getString("Remark_");
                        StringBuilder str = new StringBuilder();
                        double endAmount = ds.head().getDouble("EndAmount_");
                        double couponAmount = ds.head().getDouble("CouponAmount_");
                        double useAmount = ds.head().getDouble("UseCoupon_");
                        str.append("前期余款：").append(endAmount).append("，");
                        // The earlier coupon balance is shown as the remaining coupon amount plus
                        // the coupon already used.
                        str.append("前期优惠券：").append(couponAmount + useAmount).append("，");
                        str.append("减此次发货：").append(tAmount).append("，");
                        // The remaining balance is the earlier balance minus this shipment's
                        // total; for example, 1000 minus 300 gives 700.
                        str.append("剩余货款：").append(endAmount - tAmount).append("，");
                        str.append("剩余优惠券：").append(couponAmount);
                        dsBC.head().setValue("Remark_", remark + "；" + str.toString());
                    }
                    // 其它内容
                    dsBC.head().setValue("ID_", Utils.newGuid());
                    dsBC.head().setValue("CusCode_", cusCode);
                    dsBC.head().setValue("TB_", TBType.BC.name());
                    dsBC.head().setValue("TBDate_", new FastDate());
                    dsBC.head().setValue("Status_", 0);
                    dsBC.head().setValue("DeptCode_", "10050008");
                    dsBC.head().setValue("DeptName_", "10050008");
                    dsBC.head().setValue("TOriAmount_", 0);
                    // 币别从订单取
                    if (isOrderMenu) {
                        dsBC.head().setValue("Currency_", ds.head().getString("Currency_"));
                    } else {
                        dsBC.head().setValue("Currency_", currencyRate.getDefaultCurrency(this));
                    }
                    // The exchange rate is the newest rate of the chosen currency, or 1.0 when the
                    // currency is not found.
                    dsBC.head().setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, dsBC.head().getString("Currency_"))
                            .map(CurrencyHeadEntity::getNewRate_)
                            .orElse(1.0d));
                    dsBC.head().setValue("Tax_", 0);
                    dsBC.head().setValue("CorpNo_", getCorpNo());
                    dsBC.head().setValue("Final_", false);
                    // 个别帐套将原订单号填入管理单号
                    if ("174012".equals(getCorpNo()))
                        dsBC.head().setValue("ManageNo_", tbNo_OD);
                }
                // A failed save returns its message together with the current detail count, so the
                // page can still refresh its line count.
                if (!obj.append()) {
                    map.put("msg", obj.getMessage());
                    map.put("num", dsBC.size());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                // The slip number is stored for the modify page before the messages are checked,
                // so a partly added slip can still be opened.
                String tbNo_BC = dsBC.head().getString("TBNo_");
                buffBC.setValue("tbNo", tbNo_BC);
                // 有提示信息时直接返回
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return null;
                }
                map.put("msg", "添加成功!");
                buffBC.setValue("msg", "销售订单成功转成销售单");
                // The shopping record is written with the current slip number and its line count.
                Application.getBean(this, ShoppingImpl.class).write(TBType.BC, tbNo_BC, dsBC.size());

                // 更新菜单
                map.put("msg", "添加成功 <script>callForm('TFrmTranBC.modify');</script>");
                map.put("num", dsBC.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(new Gson().toJson(map));
            }
        }
        return null;
    }

    // 添加临时优惠
    public IPage tempPreferential() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.addLeftMenu("TFrmTranBC.modify", "修改销售单");
        header.setPageTitle("临时优惠");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("此项用于整体优惠，常用于去除零头。");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // Without the coupon-input option, the user is sent back to the modify page with a
            // message, and no slip is read.
            if(!AllowBCCouponInput.isOn(this)){
                buff.setValue("msg", "对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！");
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranBC.tempPreferential");
            search.setId("append");

            String tbNo = jspPage.getValue(buff, "tbNo");
            // Stops with an error when the modify buffer holds no slip number.
            DataValidateException.stopRun("单据编号未找到，请确认是否存在！", "".equals(tbNo));

            // 读取销售单
            var svr = TradeServices.TAppTranBC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dsBC = svr.dataOut();
            DataRow record = svr.dataOut().head();
            search.setRecord(record);

            // 查询优惠卷的货号是否存在
            var svr2 = PdmServices.TAppCoupon.InputCoupon.callLocal(this, DataRow.of("ProductCode", "{03}"));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            new DoubleField(search, "当前金额", "TOriAmount_").setReadonly(true);
            StringField fdPreferential = new StringField(search, "优惠减扣", "preferentialAmount");
            StringField fdSubject = new StringField(search, "优惠原因", "subject");
            fdSubject.setDialog("showTempPrefererntialDialog");

            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", search.getId()));

            String subject = fdSubject.getString();

            double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0D);
            // The first display, which has no opera parameter, only shows the form; validation and
            // saving happen only on submit.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit))
                return jspPage;
            // Any non-zero amount is accepted; a negative entry turns the line below into an
            // addition rather than a reduction.
            if (amount == 0) {
                jspPage.setMessage("请输入正确的金额！");
                return jspPage;
            }
            if ("".equals(subject)) {
                jspPage.setMessage("请填写优惠原因！");
                return jspPage;
            }

            // 登记优惠原因
            var svr3 = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject));
            if (svr3.isFail()) {
                return jspPage.setMessage(svr3.message());
            }
            String cwCode = getRequest().getParameter("localWHStock");
            if (cwCode == null || "".equals(cwCode)) {
                // The default warehouse is only a fallback; when it is empty too, the line takes
                // the slip head's warehouse.
                cwCode = DefaultCWCode.getString(this);
            }

            // 开始填充明细内容
            dsBC.append();
            dsBC.setValue("Desc_", "减：优惠金额");
            dsBC.setValue("Spec_", "");
            // The discount is stored as a single line with quantity 1 and a negated price, so the
            // line amount equals minus the entered amount.
            dsBC.setValue("GoodUP_", -amount);
            dsBC.setValue("OriUP_", -amount);
            dsBC.setValue("Discount_", 1);
            dsBC.setValue("Unit_", "元");
            dsBC.setValue("SpareNum_", 0);
            dsBC.setValue("Num_", 1);
            // UPControl_ -3 marks this line as a temporary price reduction.
            dsBC.setValue("UPControl_", -3); // 负三表示临时减免金额
            dsBC.setValue("Remark_", subject);
            dsBC.setValue("MakeNum_", 0);
            dsBC.setValue("InNum_", 0);
            dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
            dsBC.setValue("It_", dsBC.recNo());
            dsBC.setValue("TBNo_", buff.getString("tbNo"));
            dsBC.setValue("PartCode_", "{03}");
            dsBC.setValue("CWCode_",
                    cwCode != null && !"".equals(cwCode) ? cwCode : dsBC.head().getString("WHCode_"));
            dsBC.setValue("Final_", false);
            dsBC.setValue("IsFree_", false);
            dsBC.setValue("CurStock_", 0);
            dsBC.setValue("OriAmount_", -amount);
            dsBC.setValue("Rate1_", 1);
            dsBC.setValue("Num1_", 1);

            // The head amount is summed again over all lines, including the new negative one; for
            // example, lines of 500 and 20 with a 20 discount give 500.
            SumRecord sum = new SumRecord(dsBC);
            sum.addField("OriAmount_").run();
            dsBC.head().setValue("OriAmount_", sum.getDouble("OriAmount_"));
            var svr4 = TradeServices.TAppTranBC.modify.callLocal(this, dsBC);
            if (svr4.isFail()) {
                jspPage.setMessage(svr4.message());
                return jspPage;
            }
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }
}
