package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EanbleSalesPromotion;
import site.obvoro.common.admin.options.corp.EnableStockLessControl;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.user.SetTBSortAgain;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.bo.TVirtualProduct;
import site.obvoro.common.pdm.services.GetVipProductPrice;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.mqtt.MqttTopic;

@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {
    private static final Logger log = LoggerFactory.getLogger(FrmTranCheckoutBE.class);

    public IPage ajaxBarcode() {
        JspPageDialog jspPage = new JspPageDialog(this);
        String barcode = getRequest().getParameter("barcode");
        String append = getRequest().getParameter("append");
        boolean isFree = Boolean.parseBoolean(getRequest().getParameter("isFree"));
        // 判断是否开启了序列号
        boolean isPartSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity") && "201002".equals(getCorpNo());
        Map<String, Object> map = new HashMap<>();
        // Without the append flag nothing is looked up and an empty map is returned, so the page
        // gets no message and no status.
        if (append == null || "".equals(append)) {
            return new JsonPage(this).setData(map);
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmTranCheckoutBE")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                map.put("message", "缓存出错，找不到零售单号，请重新查询！");
                return new JsonPage(this).setData(map);
            }
            if (barcode == null || "".equals(barcode.trim())) {
                map.put("message", "商品条码不允许为空！");
                return new JsonPage(this).setData(map);
            }
            ServiceSign svr1 = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                map.put("message", svr1.message());
                return new JsonPage(this).setData(map);
            }
            // 以客户编号进行查找
            DataSet dsBE = svr1.dataOut();
            String cusCode = dsBE.head().getString("CusCode_");
            DataRow headIn = DataRow.of("CusCode_", cusCode);
            // For this one corporation the scanned text goes in as a free search text instead of
            // an exact barcode, so several products may come back.
            if ("152025".equals(getCorpNo())) {
                headIn.setValue("SearchText_", barcode);
            } else {
                headIn.setValue("Barcode_", barcode);
            }
            // 调用商品扫码服务
            // 未开启序列号查询商品库存，开启了序列号则校验序列号
            ServiceSign svr2;
            // With serial numbers off the barcode is looked up in part stock; with them on it is
            // checked as a serial code, and that code and part are written to the head further
            // down.
            if (!isPartSecurity) {
                svr2 = StockServices.TAppPartStock.download.callLocal(this, headIn);
            } else {
                svr2 = TradeServices.TAppTranBE.checkCode.callLocal(this, headIn);
            }
            if (svr2.isFail()) {
                map.put("message", svr2.message());
                return new JsonPage(this).setData(map);
            }
            DataSet dataOut = svr2.dataOut();
            if (dataOut.eof()) {
                map.put("message", String.format("找不到符合条码 %s 的商品！", barcode));
                return new JsonPage(this).setData(map);
            }
            String partCode = dataOut.getString("Code_");
            // **** 扫码识别商品判断是否为促销商品 start ****
            // 启动了促销包则优先录入促销包
            if (EanbleSalesPromotion.isOn(this)) {
                LocalService svr3 = new LocalService(this, PdmServices.TAppTranSP.GetSPPartScanBarcode.id());
                if (svr3.exec("PartCode_", partCode, "CusCode_", cusCode)) {
                    // Exactly one promotion pack makes it go in on its own; several packs send the
                    // user to choose by hand, and none falls through to the plain single-product
                    // path.
                    if (svr3.dataOut().size() == 1) {
                        // 未开启序列号添加促销包
                        if (!isPartSecurity) {
                            // Without serial numbers only a single-item discount pack (SPType_ 0)
                            // is added automatically; any other type needs manual selection.
                            if (svr3.dataOut().getInt("SPType_") != 0) {
                                map.put("message", String.format("商品条码【%s】的促销包不是单项打折，请手工选择！", barcode));
                                map.put("url", String.format("TFrmTranSP.productDetail?cusCode=%s&partCode=%s", cusCode, partCode));
                                return new JsonPage(this).setData(map);
                            }
                            // Whether the line already existed is recorded before the pack is
                            // copied in, so the page can tell a new row from a quantity change.
                            map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                            boolean cwctrl = EnableTranDetailCW.isOn(this);
                            copySPtoBE(svr3.dataOut().current(), dsBE, partCode, cwctrl, false);
                        } else {
                            map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                            boolean cwctrl = EnableTranDetailCW.isOn(this);
                            // 开启了序列号添加促销包中每一商品到表身
                            String spNo = svr3.dataOut().getString("TBNo_");
                            DataSet dsSP = PdmServices.TAppTranSP.Download
                                    .callLocal(this, DataRow.of("TBNo_", spNo))
                                    .getDataOutElseThrow();
                            // 把促销包中的其他商品添加进表身
                            dsSP.first();
                            // The other products of the pack go in first and the scanned product
                            // last, so the scanned one is not added twice.
                            while (dsSP.fetch()) {
                                if (!partCode.equals(dsSP.getString("PartCode_"))) {
                                    copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, true);
                                }
                            }
                            copySPtoBE(svr3.dataOut().current(), dsBE, partCode, cwctrl, true);
                        }
                    } else if (svr3.dataOut().size() > 1) {
                        map.put("message", String.format("商品条码【%s】有多个促销包，请手工选择！",
                                barcode));
                        map.put("url", String.format("TFrmTranSP.productDetail?cusCode=%s&partCode=%s", cusCode, partCode));
                        return new JsonPage(this).setData(map);
                    } else if (dataOut.size() != 1) {
                        map.put("message", String
                                .format("商品条码【%s】有多个商品，请您选择正确的商品出售！", barcode));
                        map.put("url", String.format("TWebScanBarcode?barcode=%s&submit=true", barcode));
                        return new JsonPage(this).setData(map);
                    } else {
                        map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                        List<ShopRecord> items = new ArrayList<>();
                        ShopRecord item = new ShopRecord(partCode, 1.0, isFree);
                        items.add(item);
                        addPart(dsBE, items);
                    }
                }
            } else {
                // **** 扫码识别商品判断是否为促销商品 end ****
                if (dataOut.size() != 1) {
                    map.put("message", String.format("商品条码【%s】有多个商品，请您选择正确的商品出售！", barcode));
                    map.put("url", String.format("TWebScanBarcode?barcode=%s&submit=true", barcode));
                    return new JsonPage(this).setData(map);
                }
                map.put("exist", dsBE.locate("PartCode_;IsFree_", partCode, isFree));
                List<ShopRecord> items = new ArrayList<>();
                ShopRecord item = new ShopRecord(partCode, 1.0, isFree);
                items.add(item);
                addPart(dsBE, items);
            }
            // 下单后更新订单金额
            double totalAmount = 0;
            double totalNum = 0;
            dsBE.first();
            while (dsBE.fetch()) {
                totalAmount += dsBE.getDouble("OriAmount_");
                totalNum += dsBE.getDouble("Num_");
            }
            if (isPartSecurity) {
                dsBE.head().setValue("SecurityCode_", barcode);
                dsBE.head().setValue("SecurityPart_", partCode);
            }
            dsBE.head().setValue("TOriAmount_", totalAmount);
            ServiceSign svr3 = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
            if (svr3.isFail()) {
                map.put("message", svr3.message());
                return new JsonPage(this).setData(map);
            }
            String desc = dataOut.getString("Desc_");
            String spec = dataOut.getString("Spec_");
            if (!"".equals(spec)) {
                desc = desc + "," + spec;
            }
            // The cursor is moved back to the scanned product's row so the fields returned below
            // describe that line; if it is not found, no row data is sent but success is still
            // reported.
            if (dsBE.locate("PartCode_;IsFree_", dataOut.getString("Code_"), isFree)) {
                // A line is marked as on promotion when it has a sales value above zero or a
                // promotion pack number.
                if (dsBE.getInt("sales_") > 0 || !"".equals(dsBE.getString("SPNo_"))) {
                    desc = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em;margin-right: 0.25em;'>"
                            + "促"
                            + "</span>" + desc;
                }

                map.put("It_", dsBE.recNo());
                map.put("descSpec", String.format("<a href=\"PartInfo?code=%s\">%s</a>", dsBE.getString("PartCode_"), desc));
                map.put("CWCode_", dsBE.getString("CWCode_"));
                map.put("Num_", dsBE.getInt("Num_"));
                map.put("GoodUP_", Utils.formatFloat("#.####", dsBE.getDouble("GoodUP_")));
                map.put("Discount_", Utils.formatFloat("#.##", dsBE.getDouble("Discount_")));
                map.put("OriUP_", Utils.formatFloat("#.####", dsBE.getDouble("OriUP_")));
                map.put("OriAmount_", Utils.formatFloat("#.##", dsBE.getDouble("OriAmount_")));
                map.put("Integral_", dsBE.getString("Integral_"));
                map.put("IsFree_", dsBE.getBoolean("IsFree_"));
                map.put("opera", String.format("<a href=\"FrmTranCheckoutBE.modifyBody?tbNo=%s\">内容</a>", tbNo));
                map.put("fdDelete", String.format("<a href=\"javascript:deleteBodyAlter('FrmTranCheckoutBE.deleteBody',%s)\">删除</a>", dsBE.recNo()));
            }
            map.put("totalAmount", totalAmount);
            map.put("totalNum", totalNum);
            map.put("setTBSortAgain", SetTBSortAgain.isOn(this));
            map.put("message", String.format("商品 【%s】添加成功！", desc));
            map.put("status", true);
        } catch (Exception e) {
            map.put("message", e.getMessage());
            log.info(e.getMessage(), e);
        }
        return new JsonPage(this).setData(map);
    }

    // 执行销售商品动作
    private void addPart(DataSet dsBE, List<ShopRecord> items)
            throws DataValidateException, PartNotFindException, CusNotFindException,
            WorkingException {
        DataRow headBE = dsBE.head();
        String tbNo = headBE.getString("TBNo_");
        String cusCode = headBE.getString("CusCode_");
        String cardNo = headBE.getString("CardNo_");
        // Source and target lists match by position; the product's Stock_ is stored on the line as
        // CurStock_.
        String[] sourceFields = {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                "UPControl_", "InNum_", "AllowDiscount_", "Stock_"};
        String[] targetFields = {"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Unit1_", "Rate1_",
                "UPControl_", "InNum_", "AllowDiscount_", "CurStock_"};
        // 获取会员优惠价格
        GetVipProductPrice price = new GetVipProductPrice(this);
        TVirtualProduct virtual = new TVirtualProduct();
        // 总库存为负时，仓库不能扣成负数
        boolean enableStockLessControl = EnableStockLessControl.isOn(this);
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        // 取得收银机编号，用于发布商品单价
        Optional<String> machineCode = getMachineCode();
        for (ShopRecord item : items) {
            String partCode = item.getPartCode();
            double num = item.getNum();
            boolean isSpare = item.isSpare();
            ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                    DataRow.of("Code_", partCode, "CusCode_", cusCode, "CWCode_", headBE.getString("WHCode_"), "TB_", "BE"));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            // 找此零售单中是否已有此商品
            if (dsBE.locate("PartCode_;IsFree_", partCode, isSpare)) {
                // With modifyNum the given quantity replaces the line quantity; otherwise it is
                // added to it, so scanning twice gives 2.
                if (Boolean.parseBoolean(getRequest().getParameter("modifyNum"))) {
                    dsBE.setValue("Num_", num);
                } else {
                    dsBE.setValue("Num_", dsBE.getDouble("Num_") + num);
                }
                // 如果是赠品，赠送数量也加上
                dsBE.setValue("SpareNum_", isSpare ? dsBE.getDouble("Num_") : 0);
            } else {
                dsBE.append();
                dsBE.copyRecord(dataOut.current(), sourceFields, targetFields);
                // The member price for the card replaces the list price and is rounded to four
                // decimals; an explicit positive price on the record overrides both.
                dsBE.setValue("OriUP_", Utils.formatFloat("0.####", price.get(cardNo, partCode, dsBE.getDouble("OriUP_"))));
                if (item.getOriup() > 0) {
                    dsBE.setValue("OriUP_", item.getOriup());
                }
                if ((dsBE.getDouble("OriUP_") != 0) && (dsBE.getDouble("GoodUP_") != 0)) {
                    // Discount is the selling price over the list price, e.g. 8 / 10 gives 0.8; if
                    // either price is zero it is set to 1 so there is no division by zero.
                    dsBE.setValue("Discount_", Utils.formatFloat("0.##", dsBE.getDouble("OriUP_") / dsBE.getDouble("GoodUP_")));
                } else {
                    dsBE.setValue("Discount_", 1);
                }
                dsBE.setValue("Num_", num);
                // 如果是赠品，赠送数量也赋值
                dsBE.setValue("SpareNum_", isSpare ? dsBE.getDouble("Num_") : 0);
                dsBE.setValue("CostUP_", 0);
                dsBE.setValue("CorpNo_", headBE.getString("CorpNo_"));
                // The line number is the row position right after append, so it follows the row
                // order of the detail set.
                dsBE.setValue("It_", dsBE.recNo());
                dsBE.setValue("TBNo_", tbNo);
                dsBE.setValue("PartCode_", partCode);
                dsBE.setValue("CusPart_", partCode);
                if (cwctrl) {
                    dsBE.setValue("CWCode_", dataOut.getString("CWCode_"));
                } else {
                    dsBE.setValue("CWCode_", headBE.getString("WHCode_"));
                }
                dsBE.setValue("Final_", false);
                // 如果赠送数量大于0，则设置为赠品
                dsBE.setValue("IsFree_", dsBE.getDouble("SpareNum_") > 0);
            }
            // 货品备注
            if (!Utils.isEmpty(item.getRemark())) {
                dsBE.setValue("Remark_", item.getRemark());
            }
            // 前面这里向DsBE表身点入新增记录，如果是赠品的情况下，原币金额应该为0
            if (dsBE.getBoolean("IsFree_")) {
                dsBE.setValue("OriAmount_", 0);
            } else {
                dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
            }
            // 初始数据辅助计量单位为 0 ，改为 1
            if (dsBE.getDouble("Rate1_") == 0) {
                dsBE.setValue("Rate1_", 1);
            }
            dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));
            // 发布商品单价到收银机显示
            machineCode.ifPresent(mCode -> {
                var topic = MqttTopic.display(getCorpNo(), getUserCode(), mCode);
                var payload = MqttTopic.Display.单价.payload(dsBE.getDouble("OriUP_"));
                MqttTopic.publish(topic, payload);
            });
            // 开启库存不足控制时，数量大于总库存则拒绝此商品
            if (enableStockLessControl && dsBE.getDouble("Num_") > dataOut.getDouble("Stock_")) {
                // 判断是否为虚拟商品
                if (!virtual.IsVirtual(partCode)) {
                    String msg = String.format("商品【%s，%s】数量 %s 大于总库存数量%s，不允许执行！",
                            dataOut.getString("Desc_"), dataOut.getString("Spec_"),
                            dsBE.getDouble("Num_"), dataOut.getDouble("Stock_"));
                    DataValidateException.stopRun(msg, true);
                }
            }
        }
    }

}
