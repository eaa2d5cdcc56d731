package site.obvoro.trade.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.mvc.IMenuBar;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.page.JspPageDialog;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "张明", name = "陈华", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    // 将所选销售订单明细加入当前销售单中
    public void ODAppendBody() throws IOException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        Map<String, Object> map = new HashMap<>();
        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this)) {

            // 读取销售订单记录
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    getUserCode(), "TFrmTranBC.selectODToBC"); // 读取销售单记录
                    MemoryBuffer buffBC = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                            "TFrmTranBC.modify")) {

                String ordNo = jspPage.getValue(buff, "tbNo_OD");
                String cusCode = jspPage.getValue(buff, "cusCode");
                String dateFrom = jspPage.getValue(buff, "TBDate_From");
                String dateTo = jspPage.getValue(buff, "TBDate_To");
                String partCode = jspPage.getValue(buff, "partCode");
                String searchText = jspPage.getValue(buff, "SearchText_");

                String[] products = getRequest().getParameterValues("products");
                StringBuilder msg = new StringBuilder();
                StringBuilder msg2 = new StringBuilder();
                StringBuilder cusAddressMsg = new StringBuilder();

                if (products == null || products.length == 0) {
                    map.put("msg", "请选择销售订单记录，再执行加入操作");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                DataRow headIn = new DataRow();
                if (!"".equals(dateFrom)) {
                    headIn.setValue("TBDate_From", dateFrom.toString());
                    headIn.setValue("TBDate_To", dateTo.toString());
                }
                if (!"".equals(ordNo)) {
                    headIn.setValue("TBNo_", ordNo);
                }
                if (!"".equals(cusCode)) {
                    headIn.setValue("CusCode_", cusCode);
                }
                if (!"".equals(partCode)) {
                    headIn.setValue("PartCode_", partCode);
                }
                if (!"".equals(searchText)) {
                    headIn.setValue("SearchText_", searchText);
                }
                ServiceSign svr = TradeServices.TAppTranOD.SearchODToBC.callLocal(this, headIn);
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                DataSet dsOD = svr.dataOut();
                // 读取当前销售单资料
                DataSet dsBC = obj.open(jspPage.getValue(buffBC, "tbNo"));
                String bcCusCode = dsBC.head().getString("CusCode_");
                String currency = dsBC.head().getString("Currency_");
                String bcAddress = dsBC.head().getString("Address_");
                boolean isOrdermenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

                if (!cusCode.equals(bcCusCode)) {
                    map.put("msg", "销售订单客户与当前要添加销售单的客户不一致，请重新进入该页面再执行此操作！");
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                // 读取客户收货地址
                DataSet cusAddress = new DataSet();
                MongoQuery mongo = new MongoQuery(this);
                mongo.add("select * from %s", MongoTable.getCusInfo());
                mongo.add("where corpNo_='%s'", this.getCorpNo());
                mongo.add("and cusCode_='%s'", Utils.safeString(cusCode));
                mongo.open();
                if (!mongo.eof() && mongo.current().hasValue("receiving_")) {
                    cusAddress.appendDataSet(mongo.getChildDataSet("receiving_"));
                }
                boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

                for (String item : products) {
                    // Each product token is backtick-separated as tbNo`it`num, optionally followed
                    // by a fourth or fifth field. At least three fields are required, or indexing
                    // throws. The RD code is read only when exactly four fields are present, and
                    // the address code only when exactly five are, so a five-field token yields an
                    // empty RD code.
                    String[] items = item.split("`");
                    String tbNo = items[0];
                    String it = items[1];
                    double num = Utils.strToDoubleDef(items[2], 0);
                    String rdCode = items.length == 4 ? items[3] : "";
                    String addressCode = items.length == 5 ? items[4] : "";

                    if (!dsOD.locate("TBNo_;It_", tbNo, it)) {
                        msg.append(String.format("销售订单%s单序%s不存在。<br/>", tbNo, it));
                        continue;
                    }

                    // A line counts as a duplicate when part code, free flag (derived from
                    // SpareNum_ > 0), order number and SP number all match an existing sales slip
                    // line. Duplicates are reported and skipped rather than appended.
                    if (dsBC.locate("PartCode_;IsFree_;OrdNo_;SPNo_", dsOD.getString("PartCode_"),
                            dsOD.getDouble("SpareNum_") > 0, dsOD.getString("TBNo_"), dsOD.getString("SPNo_"))) {
                        String descSpec = dsOD.getString("Desc_");
                        if (!"".equals(dsOD.getString("Spec_"))) {
                            descSpec += "," + dsOD.getString("Spec_");
                        }
                        msg.append(String.format("品名规格【%s】已经存在，请选择其他商品<br/>", descSpec));
                        continue;
                    }

                    // When the currency-rate menu is enabled, only order lines in the slip's own
                    // currency are imported. Without that menu, currency is not compared at all.
                    if (!(isOrdermenu && !currency.equals(dsOD.getString("Currency_")))) {
                        if (dsOD.locate("TBNo_;It_", tbNo, it)) {
                            String manageNo = dsOD.getString("ManageNo_");
                            if (manageNo.startsWith("OW")
                                    && ObvoroCommon.checkCwCodeRepair(this, dsOD.getString("WHCode_"))) {
                                msg2.append(String.format("【%s-%s】由云仓销售订单抛转，不允许导入销售单！", dsOD.getString("TBNo_"),
                                        dsOD.getString("It_")));
                                continue;
                            }
                        }
                        // A mismatch is only recorded here, and the line is still appended.
                        // Because cusAddressMsg then becomes non-empty, the later header copy is
                        // skipped and the response returns before modify(), so nothing is saved.
                        if (!Utils.isEmpty(bcAddress) && !Utils.isEmpty(addressCode)
                                && cusAddress.locate("code_", addressCode)) {
                            if (!cusAddress.getString("address_").equals(bcAddress)) {
                                cusAddressMsg.append(String.format(
                                        "【%s-%s】销售单地址：【%s】；销售订单地址：【%s】，不允许导入销售单！", dsOD.getString("TBNo_"),
                                        dsOD.getString("It_"), bcAddress, cusAddress.getString("address_")));
                            }
                        }

                        dsBC.append();
                        dsBC.copyRecord(dsOD.current(), new String[] { "GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_",
                                "Unit1_", "Rate1_", "UPControl_", "Num_", "SpareNum_", "CWCode_", "PartCode_", "SPNo_",
                                "OriAmount_" });
                        if (!"164003".equals(this.getCorpNo()) && !"214015".equals(this.getCorpNo())) {
                            dsBC.setValue("Remark_", dsOD.getString("BRemark"));
                        }
                        if ("184021".equals(this.getCorpNo())) {
                            dsBC.setValue("Remark_", dsOD.getString("HRemark"));
                        }
                        dsBC.setValue("SalesScale_", dsOD.getDouble("SalesScale_"));
                        // The discount is the original price over the standard price, formatted to
                        // at most two decimals; for example, 8 / 10 gives 0.8. If either price is
                        // zero, it falls back to 1 so the division never runs on zero.
                        if (dsBC.getDouble("OriUP_") != 0 && dsBC.getDouble("GoodUP_") != 0) {
                            dsBC.setValue("Discount_",
                                    Utils.formatFloat("0.##", dsBC.getDouble("OriUP_") / dsBC.getDouble("GoodUP_")));
                        } else {
                            dsBC.setValue("Discount_", 1);
                        }
                        // The requested quantity is capped at the order's outstanding WaitNum. A
                        // num of 0 (including an unparsable value) means take the full WaitNum;
                        // for example, a request of 50 against a WaitNum of 30 gives 30.
                        if (num != 0 && num >= dsOD.getDouble("WaitNum")) {
                            dsBC.setValue("Num_", dsOD.getDouble("WaitNum"));
                        } else {
                            dsBC.setValue("Num_", num);
                        }

                        dsBC.setValue("ManageNo_", dsOD.getString("ManageNo_"));
                        dsBC.setValue("OrdNo_", dsOD.getString("TBNo_"));
                        dsBC.setValue("OrdIt_", dsOD.getInt("It_"));
                        dsBC.setValue("RDCode_", rdCode);
                        dsBC.setValue("MakeNum_", 0);
                        dsBC.setValue("CorpNo_", dsBC.head().getString("CorpNo_"));
                        // After append() the record number is the new line's position, and it is
                        // used as the line sequence.
                        dsBC.setValue("It_", dsBC.recNo());
                        // This reads tbNo from the order-selection buffer, not from buffBC.
                        dsBC.setValue("TBNo_", buff.getString("tbNo"));
                        dsBC.setValue("Final_", false);
                        if (dsOD.getBoolean("IsFree_")) {
                            dsBC.setValue("IsFree_", true);
                            dsBC.setValue("SpareNum_", dsBC.getDouble("Num_"));
                        } else {
                            dsBC.setValue("IsFree_", false);
                        }

                        dsBC.setValue("CurStock_", dsOD.getDouble("Stock"));
                        dsBC.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));

                        // Rate1_ is forced to be non-zero so that the Num1_ division below cannot
                        // divide by zero; for example, Num_ 24 with Rate1_ 12 gives Num1_ 2.
                        if (dsBC.getDouble("Rate1_") == 0) {
                            dsBC.setValue("Rate1_", 1);
                        }
                        dsBC.setValue("Num1_", dsBC.getDouble("Num_") / dsBC.getDouble("Rate1_"));
                        dsBC.setValue("BoxOriUP_", dsOD.getString("BoxOriUP_"));
                        // Free (spare) lines carry no amount.
                        if (dsOD.getDouble("SpareNum_") > 0) {
                            dsBC.setValue("OriAmount_", 0);
                            dsBC.setValue("BoxOriAmount_", 0);
                        } else {
                            // For this corporation, OriAmount_ is left as copied from the order
                            // when the requested quantity equals the full ordered quantity, and is
                            // recomputed otherwise. For every other corporation it is always
                            // recomputed.
                            boolean isCorpNo = !("224023".equals(this.getCorpNo()) && dsOD.getDouble("OrdNum_") == num);
                            if (isOrdermenu) {
                                if (isCorpNo) {
                                    // With the currency-rate menu on, amounts are rounded by the
                                    // slip currency's rules. Otherwise OriAmount_ is rounded to
                                    // two decimals and BoxOriAmount_ is left unrounded.
                                    dsBC.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                            dsBC.getDouble("OriUP_") * dsBC.getDouble("Num_")));
                                }
                                if (salesSlip) {
                                    dsBC.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency,
                                            dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_")));
                                }
                            } else {
                                if (isCorpNo) {
                                    dsBC.setValue("OriAmount_", Utils.roundTo(
                                            dsBC.getDouble("Num_") * dsBC.getDouble("OriUP_"), -2));
                                }
                                if (salesSlip) {
                                    dsBC.setValue("BoxOriAmount_",
                                            dsBC.getDouble("Num1_") * dsBC.getDouble("BoxOriUP_"));
                                }
                            }
                        }

                        // When no order number was given as a filter, the first successfully
                        // appended line supplies the order whose header fields are copied below.
                        if ("".equals(ordNo)) {
                            ordNo = dsOD.getString("TBNo_");
                        }
                    } else {
                        msg2.append(String.format("销售订单 %s 单序 %s 对应币别与当前销售单币别不一致，不允许导入！<br/>", tbNo, it));
                    }
                }

                // Header fields are copied only when every address check passed. The copy happens
                // before the msg and msg2 checks, but those still stop the save.
                if (!"".equals(ordNo) && Utils.isEmpty(cusAddressMsg.toString())) {
                    ServiceSign svr2 = TradeServices.TAppTranOD.ODCopyToBC_1.callLocal(this, DataRow.of("TBNo_", ordNo));
                    if (svr2.isFail()) {
                        map.put("msg", svr2.message());
                        getResponse().getWriter().print(new Gson().toJson(map));
                        return;
                    }
                    DataSet ds = svr2.dataOut();
                    if (!"164003".equals(this.getCorpNo()) && !"214015".equals(this.getCorpNo())) {
                        dsBC.head().copyValues(ds.head(), new String[] { "Logistics_", "FastMail_", });
                        // The area, address, phone and contact fields are taken from the order
                        // only when the order header has no Address_ value.
                        if (!ds.head().hasValue("Address_"))
                            dsBC.head()
                                    .copyValues(ds.head(),
                                            new String[] { "Area1_", "Area2_", "Area3_", "Area4_", "Area5_", "Address_",
                                                    "Tel_", "Contact_", });
                    }
                    if ("204017".equals(this.getCorpNo())) {
                        dsBC.head().setValue("ManageNo_", ds.head().getString("ManageNo_"));
                    }
                    if ("174012".equals(this.getCorpNo())) {
                        dsBC.head().setValue("ManageNo_", ordNo);
                    }
                }

                // Errors are reported in a fixed priority: currency and cloud-warehouse blocks
                // first, then missing or duplicate lines, then address mismatches. Any of them
                // aborts the whole batch before modify(), so a partial selection is never saved.
                if (!"".equals(msg2.toString())) {
                    map.put("msg", msg2.toString());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                if (!"".equals(cusAddressMsg.toString())) {
                    map.put("msg", cusAddressMsg.toString());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // The line count is returned on failure as well, so the client can show the
                // current size.
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    map.put("num", dsBC.size());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }

                String tbNo_BC = dsBC.head().getString("TBNo_");
                // The saved slip number is stored back into the modify buffer so that the edit
                // page stays on this slip.
                buffBC.setValue("tbNo", tbNo_BC);
                Application.getBean(this, ShoppingImpl.class).write(TBType.BC, tbNo_BC, dsBC.size());

                map.put("msg", "添加成功!");
                map.put("num", dsBC.size());
                map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
                getResponse().getWriter().print(new Gson().toJson(map));
            }
        }
    }

}
