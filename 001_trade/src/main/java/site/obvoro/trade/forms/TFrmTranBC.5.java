package site.obvoro.trade.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.page.ResultMessage;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.CusQuotationGrade;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.AllowCouponInput;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.ProductPrice;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.page.JspPageDialog;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@LastModified(main = "陈明", name = "周华", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage selectProduct() throws TBNotSupportException, WorkingException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranBC.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        String cusCode = buff.getString("cusCode");
        // With no customer code in the owner page's buffer the user is sent back to the document
        // with a note, because prices and stock depend on the customer.
        if (Utils.isEmpty(cusCode)) {
            try (MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC")) {
                buffS.setValue("msg", "客户代码为空，请您重新进入单据进行商品添加");
                return new RedirectPage(this, "TFrmTranBC");
            }
        }

        BatchCache<CusInfoEntity> cuslit = EntityQuery.findBatch(this, CusInfoEntity.class);
        CusInfoEntity.OutUPLevelEnum outUPLevel = cuslit.get(cusCode).orElseThrow(() -> new WorkingException("客户代码不允许为空")).getOutUPLevel_();
        // When the user's price control for this customer's price level is set to hide, prices
        // stay hidden in the picker.
        if(new ReportOptions(this).getUpControl(outUPLevel) == TUserUPControl.upHide) {
            //查询当前登录人的权限是否控制单价查看
            gather.setShowPrice(false);
        }

        return gather.exec("CusCode_", cusCode, "CWCode_", buff.getString("cwCode"), "TB_", "BC");
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBC.modify"); TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            if (items.stream().anyMatch(item -> item.isSpare())) {
                //如果还赠品逻辑 的商品
                if ("15202510".equals(this.getUserCode())) {
                    // 收银员帐号勾选赠品时，需有临时优惠权限
                    boolean allowCouponInput = AllowCouponInput.isOn(this);
                    if (!allowCouponInput) {
                        sh.addMessage("您当前为收银员帐号，且没有临时优惠的权限，不允许勾选赠品项！");
                        return;
                    }
                }
            }

            boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsBC = obj.open(tbNo);
            String cusCode = dsBC.head().getString("CusCode_");
            ServiceSign svr2 = StockServices.TAppPartStock.GetDfPartCWList.callLocal(this);
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            // The document's warehouse must appear in the warehouse list, or nothing is added.
            if (!svr2.dataOut().locate("CWCode_", dsBC.head().getString("WHCode_"))) {
                sh.addMessage("仓别不存在");
                return;
            }
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            StringBuilder msg = new StringBuilder();

            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = dsBC.head().getString("Currency_");
            String defCurrency = currencyRate.getDefaultCurrency(this);
            // 读取单据价格的小数位
            int oriUPPoint = AdminTools.getTBOriUPPoint(this, TBType.BC);
            boolean cusGrade = CusQuotationGrade.isOn(this);
            CusInfoEntity cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get();
            Boolean enableQuoteControl = cusInfo.getEnableQuoteControl_();
            String commonCusCode = cusInfo.getCommonCusCode_();
            // With no common customer set, the customer itself serves as the source of common
            // quotes.
            if (Utils.isEmpty(commonCusCode)) {
                commonCusCode = cusCode;
            }
            GetCusProductPrice price = new GetCusProductPrice(this, cusCode, commonCusCode);
            price.setDecimal(oriUPPoint);
            // All part codes are prepared before the loop so price.of can answer each part from
            // one batch.
            items.forEach(item -> price.prepare(item.getPartCode()));
            final double salesScale = TradeServices.SvrCusCommissionSet.findBusinessRatio.callLocal(this,
                    DataRow.of("CusCode_", cusCode)).getHeadOutElseThrow().getDouble("SalesScale_");

            for (var item : items) {

//                1、判断当前商品是否在购物车若存则直接将数量添加进去；
//                2、如存则判断当前方式操作，modifyNum减1添加，不是传递操作数量
                String partCode = item.getPartCode();
                double num = item.getNum();
                //选择已报价单位
                ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                        DataRow.of("Code_", partCode, "CusCode_", cusCode, "CWCode_",
                                dsBC.head().getString("WHCode_"), "TB_", "BC"));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }

                DataSet data = svr.dataOut();
                double rate1 = data.getDouble("Rate1_");
                // For box sales the entered count is in boxes and becomes base units, e.g. 3 boxes
                // at Rate1_ 12 give Num_ 36.
                if (data.getBoolean("BoxSales_")) { // 如果是箱装销售，那么单位等于箱规单位
                    num = num * rate1;
                }

                boolean spareStatus = item.isSpare();
                //如果当前销售单已存在商品则为数量相加,否则添加该商品信息
                if (dsBC.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "")) {
                    // When the modifyNum request parameter is true the quantity replaces the
                    // line's quantity; otherwise it is added to it.
                    if (Boolean.parseBoolean(getRequest().getParameter("modifyNum"))) {
                        dsBC.setValue("Num_", num);
                    } else {
                        dsBC.setValue("Num_", dsBC.getDouble("Num_") + num);
                    }
                    // 针对成本而言，赠品的金额等于零，因此，单产品点GO添加的时候，需要另外计算
                    dsBC.setValue("SpareNum_", spareStatus ? dsBC.getDouble("Num_") : 0);
                } else {
                    dsBC.append();
                    dsBC.copyRecord(data.current(), "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                            "UPControl_", "InNum_");

                    ProductPrice productPrice = price.of(partCode);

                    if (enableQuoteControl) {
                        // 启用了报价管控
                        double oriUP = productPrice.orGetCCPrice(currency, num)
                                .orGetCommonCCPrice(currency, num).get();
                        // Under quote control a zero price blocks the part and the loop moves on
                        // to the next item; the collected messages stop the whole save after the
                        // loop, except for corp 171015, which accepts a zero price.
                        if (oriUP == 0 && !"171015".equals(this.getCorpNo())) {
                            msg.append(String.format("当前客户启用报价并受报价管控，商品 %s(%s) 没有当前客户对应币别 %s 的报价单，无法添加！<br/>",
                                    data.getString("Desc_") + "," + data.getString("Spec_"), partCode, currency));
                            continue;
                        }

                        dsBC.setValue("GoodUP_", oriUP);
                        dsBC.setValue("OriUP_", oriUP);
                        // The box price falls back to the unit price times Rate1_, e.g. 2.5 at
                        // Rate1_ 12 gives 30, when no quote exists for Unit1_.
                        dsBC.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(currency, num, dsBC.getString("Unit1_"))
                                .orGetCommonCCPrice(currency, num, dsBC.getString("Unit1_"))
                                .orElse(oriUP * dsBC.getDouble("Rate1_")));
                    } else {
                        // 未启用报价管控
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            // 如果单据中的币别和默认币别不一致，则按单据币别获取商品价格
                            double oriUP = productPrice.orGetCCPrice(currency, num)
                                    .orGetCommonCCPrice(currency, num).get();
                            dsBC.setValue("GoodUP_", oriUP);
                            dsBC.setValue("OriUP_", oriUP);
                            dsBC.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(currency, num, dsBC.getString("Unit1_"))
                                    .orGetCommonCCPrice(currency, num, dsBC.getString("Unit1_"))
                                    .orElse(oriUP * dsBC.getDouble("Rate1_")));
                        } else {

                            // BoxOriUP_ is set before OriUP_ is overwritten below, so its fallback
                            // uses the OriUP_ copied from the product record, not the customer
                            // price.
                            dsBC.setValue("BoxOriUP_", price.of(partCode).orGetCCPrice(num, dsBC.getString("Unit1_"))
                                    .orGetCommonCCPrice(num, dsBC.getString("Unit1_"))
                                    .orElse(dsBC.getDouble("OriUP_") * dsBC.getDouble("Rate1_")));

                            //带出商品价目,客户临时特价,建议售价、客户最近设定价格、底价
                            dsBC.setValue("GoodUP_", productPrice.getGoodPrice());
                            // The price falls through in order: customer quote, common customer
                            // quote, last price, base price, then the product record's own OriUP_.
                            dsBC.setValue("OriUP_", productPrice
                                    .orGetCCPrice(num).orGetCommonCCPrice(num).orGetLastPrice().orGetBasePrice().orElse(dsBC.getDouble("OriUP_")));

                            // A caller-supplied price wins only when customer grading is off and
                            // the price is positive.
                            if (item.getOriup() > 0 && !cusGrade) {
                                // 如果客户没有启用客户等级，则允许在添加商品时指定当前商品的POP单价
                                dsBC.setValue("OriUP_", item.getOriup());
                            }
                        }
                    }

                    // 若不修改 Discount_ 的精度话 改成1 就是1.0000 所以可能会影响一下精度，这里就强制转换
                    if (dsBC.getDouble("OriUP_") == 0 || dsBC.getDouble("GoodUP_") == 0) {
                        dsBC.setValue("Discount_", 1);
                    } else {
                        dsBC.setValue("Discount_", Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_")));
                    }
                    dsBC.setValue("Num_", num);
                    // 针对成本而言，赠品的金额等于零，因此，单产品点GO添加的时候，需要另外计算
                    dsBC.setValue("SpareNum_", spareStatus ? dsBC.getDouble("Num_") : 0);
                    dsBC.setValue("MakeNum_", 0);
                    dsBC.setValue("InNum_", 0);
                    dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                    // The line number It_ is the record position after append, and deleteBody
                    // finds lines by it.
                    dsBC.setValue("It_", dsBC.recNo());
                    dsBC.setValue("TBNo_", tbNo);
                    dsBC.setValue("PartCode_", partCode);
                    if (cwctrl) {
                        dsBC.setValue("CWCode_", data.getString("CWCode_"));
                    } else {
                        dsBC.setValue("CWCode_", dsBC.head().getString("WHCode_"));
                    }
                    dsBC.setValue("Final_", false);
                    // The free flag comes from SpareNum_, so a gift with a zero quantity is stored
                    // as a normal line.
                    dsBC.setValue("IsFree_", dsBC.getDouble("SpareNum_") > 0);
                    dsBC.setValue("CurStock_", data.getDouble("Stock_")); // 当前库存
                    // The expected ship date is set to three days after the moment the line is
                    // added, not after the document date.
                    dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3)); // 预计出货日期为预设当前日期加三天
                    dsBC.setValue("SalesScale_", salesScale); // 业务提成比例
                }
                //备注
                if (!Utils.isEmpty(item.getRemark())) {
                    dsBC.setValue("Remark_", item.getRemark());
                }
                // A zero Rate1_ becomes 1 before it is used as a divisor for Num1_.
                if (dsBC.getDouble("Rate1_") == 0) {
                    dsBC.setValue("Rate1_", 1);
                }
                // Num1_ is the quantity in the second unit, e.g. Num_ 36 at Rate1_ 12 gives 3.
                dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));

                if (dsBC.getBoolean("IsFree_")) {
                    // 赠品时，0成本，等于 0
                    dsBC.setValue("OriAmount_", 0);
                } else {
                    // With the currency-rate menu on, amounts are rounded per the document
                    // currency; without it they keep the raw product.
                    if (isOrderMenu) {
                        dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                        if (salesSlip) {
                            // 当前单据处于"单据启用多单位报价"， 计算出售价单位的金额
                            dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsBC.getDouble("BoxOriUP_") * dsBC.getDouble("Num1_")));
                        }
                    } else {
                        dsBC.setValue("OriAmount_", dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_"));
                        if (salesSlip) {
                            // 当前单据处于"单据启用多单位报价"， 计算出售价单位的金额
                            dsBC.setValue("BoxOriAmount_", dsBC.getDouble("BoxOriUP_") * dsBC.getDouble("Num1_"));
                        }
                    }
                }
            }

            // Any quote-control message blocks saving the whole batch, even items that were added
            // fine.
            if (!"".equals(msg.toString())) {
                sh.addMessage(msg.toString());
                return;
            }

            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
            } else {
                // 添加多单位操作后，需要在此将需要订货数量填入界面上
                if (items.size() == 1
                        && dsBC.locate("PartCode_;IsFree_", items.get(0).getPartCode(), items.get(0).isSpare())) {
                    jspPage.add("Num", dsBC.getInt("Num_"));
                }
                sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                sh.setResult(true);
                sh.setNum(dsBC.size());
                // 刷新出货单头表的添加次数，商品总数
                Application.getBean(this, ShoppingImpl.class).write(TBType.BC, tbNo, dsBC.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    @Override
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranBC.modify");
             TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsBC = obj.open(tbNo);
            String[] its = this.getRequest().getParameterValues("it");
            String deleteIts = null;
            // Without it parameters nothing is deleted, but the document is still saved and a
            // success reply is printed.
            if (its != null) {
                for (String it : its) {
                    if (dsBC.locate("It_", it)) {
                        dsBC.delete();
                        // deleteIts builds ",a,b"; the leading comma is cut off before it is
                        // stored in the header field.
                        deleteIts = (deleteIts == null ? "" : deleteIts) + "," + it;
                    }
                }
            }
            if (deleteIts != null) {
                dsBC.head().setValue("deleteIts", deleteIts.substring(1));
            }
            ResultMessage rm = new ResultMessage();
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage("删除成功！");
            }
            // The result is true even when the save fails; only the message tells the two apart.
            rm.setResult(true);

            getResponse().getWriter().print(rm);

            // The reply is written straight to the response, so no page is returned.
            return null;
        }
    }
}
