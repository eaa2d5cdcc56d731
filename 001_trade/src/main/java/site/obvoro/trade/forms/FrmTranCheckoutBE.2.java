package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Redis;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.trade.BarcodeScan;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.TradeTools;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.LinkBothField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.mqtt.MqttTopic;
import site.obvoro.stock.lotNo.LotNo_BE;

@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {

    /**
     * Builds the footer hotkeys. Once the sale status is not 0, the editing buttons are read-only
     * and the barcode box is not added.
     */
    private void initBottom(UICustomPage page, DataSet dataOut, ExportFile export) {
        int status = dataOut.head().getInt("Status_");
        String tbNo = dataOut.head().getString("TBNo_");
        UIFooter footer = page.getFooter();

        boolean readonly = status != 0;

        UrlRecord printer = new UrlRecord();
        printer.setSite("FrmTranCheckoutBE.sendPrint");
        printer.putParam("service", export.getService());
        printer.putParam("key", export.getKey());
        printer.putParam("tbNo", tbNo);
        printer.putParam("class", "TExportTranBE");
        printer.putParam("printClassName", "TRptTranBE");
        printer.putParam("type", "TranBE");
        printer.setId("print");
        String forcePrint = UrlRecord.builder("FrmTranCheckoutBE.forcePrint")
                .put("tbNo", tbNo).build().getUrl();

        // An open sale (status 0) prints through forcePrint, keyed only by the sale number. Any
        // other status prints through the regular export URL, which carries the export service,
        // key and report class.
        String printSite = status == 0 ? forcePrint : printer.getUrl();
        footer.addButton("F1 增加", "FrmTranCheckoutBE.appendStep1");
        footer.addButton("F2 结账", "FrmTranCheckoutBE.checkout").setReadonly(readonly);
        footer.addButton("F3 会员", "FrmTranCheckoutBE.searchVipInfo").setReadonly(readonly);
        footer.addButton("F4 收款", "FrmTranCheckoutBE.accounts").setReadonly(readonly);
        footer.addButton("F5 刷新", "javascript:location.reload()");
        footer.addButton("F6 打印", String.format("javascript:print('%s', %s);", printSite, status));
        UrlRecord cleaner = new UrlRecord();
        cleaner.setSite("FrmTranCheckoutBE.deleteAllBody").putParam("tbNo", tbNo);
        String delBodyUrl = String.format("javascript:showHrefConfirm('再次确认','您确定清空购物车吗？','%s')", cleaner.getUrl());

        footer.addButton("F8 清空", delBodyUrl).setReadonly(readonly);

        try (Redis redis = new Redis()) {
            int size = redis.hkeys(buildPendingOrderKey()).size();
            // F9 doubles as retrieve and suspend. It offers retrieval only when the cart is empty
            // and at least one sale is suspended for this user. Otherwise it suspends the current
            // sale, so a non-empty cart never shows the retrieve button.
            if (dataOut.size() == 0 && size > 0) {
                footer.addButton(String.format("F9 取单(<span style='color:red'>%s</span>)", size),
                        "javascript:$('.stretch').click()").setReadonly(readonly);
            } else {
                UrlRecord pendingOrderUrl = new UrlRecord();
                pendingOrderUrl.setSite("FrmTranCheckoutBE.setPendingOrder").putParam("tbNo", tbNo);
                footer.addButton("F9 挂单", pendingOrderUrl.getUrl()).setReadonly(readonly);
            }
        }
        footer.addButton("F11 全屏", "javascript:setFullScreenTips();");
        // The scan box gets focus and selects its text on click, so each scan replaces the
        // previous code.
        if (!readonly) {
            BarcodeScan bs = new BarcodeScan();
            bs.setWidth(6.5);
            bs.setOwner(footer);
            bs.setAction("FrmTranCheckoutBE.inputFromBarcode");
            page.addScriptCode(html -> {
                html.print("$('#%s').select();", bs.getId());
                html.print("$('#%s').click(function(){$(this).select();});", bs.getId());
            });
        }
    }

    /**
     * Lists active, effective customers. Choosing one opens card creation and comes back to the
     * member search.
     */
    public IPage selectCus() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/checkoutBE/FrmTranCheckoutBE_selectCus.js");
        page.addScriptCode((html) -> {
            html.print("initTrEvent();");
        });
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE.searchVipInfo", "选择会员卡号");
        header.setPageTitle("选择客户");

        DataRow headIn = new DataRow();
        headIn.setValue("disable", 0);
        headIn.setValue("fnl", 1);
        var svr = CrmServices.TAppCusInfo1.Download.callLocal(this, headIn);
        if (svr.isFail()) {
            page.setMessage(svr.dataOut().message());
            return page;
        }
        DataSet dataOut = svr.dataOut();

        UIForm form2 = new UIForm(page.getContent());
        form2.setId("form2");
        form2.addHidden("newStatus", "0");
        form2.addHidden("categoryTag", "cus1");

        DataGrid grid = page.createGrid(form2, dataOut);
        ItField it = new ItField(grid);
        var col1 = new LinkBothField(grid, "客户简称", "ShortName_", "VineCorp_").setShortName("");
        col1.createUrl((dataRow, urlRecord) -> {
            urlRecord.setSite("CusInfo");
            urlRecord.putParam("code", dataRow.getString("Code_"));
            urlRecord.putParam("url", getClass().getSimpleName());
        });
        RadioField col3 = new RadioField(grid, "取价设置", "OutUPLevel_", 6);
        col3.setAlign("center");
        col3.add("出厂价", "批发价", "零售价", "进货价", "会员价");
        new StringField(grid, "主责业务", "SalesName_", 6);
        new DoubleField(grid, "折扣率", "Discount_", 4);
        var col6 = new DoubleField(grid, "应收账款", "ARAmount", 4);
        StringField col7 = new StringField(grid, "状态", "Final_", 3);
        col7.createText((dataRow, output) -> {
            if (dataRow.getBoolean("Final_")) {
                output.print("已生效");
            } else {
                output.print("未生效");
            }
        });
        var col8 = new DoubleField(grid, "会员数量", "CardNum_");
        OperaField opera2 = new OperaField(grid, "选择", 4);
        opera2.setShortName("");
        opera2.setValue("选择");
        opera2.createUrl((dataRow, urlRecord) -> {
            urlRecord.setSite("TFrmVipCard.append");
            urlRecord.putParam("cusCode", dataRow.getString("Code_"));
            urlRecord.putParam("sourcePage", "FrmTranCheckoutBE.searchVipInfo");
        });
        // The compact line layout is set only for phone clients.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera2);
            grid.addLine().addItem(col3, col6).setTable(true);
            grid.addLine().addItem(col7, col8).setTable(true);
        }

        return page;
    }

    public IPage selectLotNo() {
        // A missing or non-numeric status parameter throws here.
        int status = Integer.parseInt(getRequest().getParameter("status"));
        String tbNo = getRequest().getParameter("tbNo");
        return Application.getBean(this, LotNo_BE.class).selectLotNo(this, tbNo, status);
    }

    /**
     * Suspends the current sale for this user. The sale must exist, which is checked by
     * downloading it, and every outcome is reported through the buffer message.
     */
    public IPage setPendingOrder() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "零售单号为空，挂单失败！");
                return new RedirectPage(this).setUrl("FrmTranCheckoutBE");
            }

            ServiceSign downloadSvr = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (downloadSvr.isFail()) {
                buff.setValue("msg", downloadSvr.message());
                return new RedirectPage(this).setUrl("FrmTranCheckoutBE");
            }

            try (Redis redis = new Redis()) {
                String key = buildPendingOrderKey();
                // At most 10 sales may be suspended per user. The count is the number of hash
                // fields, so suspending a sale number that is already stored is still refused once
                // 10 are held.
                if (redis.hkeys(key).size() >= 10) {
                    buff.setValue("msg", "挂起的单据不能超过10单");
                    return new RedirectPage(this).setUrl("FrmTranCheckoutBE");
                }
                // The hash field is the sale number and the value is the time it was suspended.
                // Suspending the same sale again overwrites its time instead of adding a second
                // entry.
                redis.hset(key, tbNo, new Datetime().toString());
                // The expiry is reset on every suspend, so the whole list lives 24 hours after the
                // most recent suspend, not after each entry's own time.
                redis.expire(key, TimeUnit.HOURS.toSeconds(24));
            }
            buff.setValue("msg", String.format("%s 零售单已挂起，若需要继续操作，请点击取单！", tbNo));
        }
        return new RedirectPage(this).setUrl("FrmTranCheckoutBE.appendStep1");
    }

    /**
     * One hash per user, for example "FrmTranCheckoutBE.U001.pendingOrder". Users never see each
     * other's suspended sales.
     */
    public String buildPendingOrderKey() {
        return String.join(".", FrmTranCheckoutBE.class.getSimpleName(), getUserCode(), "pendingOrder");
    }

    /**
     * Removes the sale from the suspended list and reopens it on the checkout page.
     */
    public IPage delPendingOrder() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "零售单号为空，取单失败！ ");
                return new RedirectPage(this).setUrl("FrmTranCheckoutBE");
            }

            try (Redis redis = new Redis()) {
                redis.hdel(buildPendingOrderKey(), tbNo);
            }
            return new RedirectPage(this).setUrl("FrmTranCheckoutBE").put("tbNo", tbNo);
        }
    }

    public DataSet getPendingOrder() {
        DataSet dataSet = new DataSet();
        try (Redis redis = new Redis()) {
            Map<String, String> map = redis.hgetAll(buildPendingOrderKey());
            for (var entry : map.entrySet()) {
                // The row is appended before the download. If a download fails, the returned set
                // ends with that empty row, keeps the rows already filled and carries the failure
                // message; later entries are not read.
                dataSet.append();
                ServiceSign downloadSvr = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", entry.getKey()));
                if (downloadSvr.isFail()) {
                    return dataSet.setMessage(downloadSvr.message());
                }
                DataSet dataOut = downloadSvr.dataOut();
                dataSet.current().copyValues(dataOut.head());
                dataSet.setValue("suspend_time", entry.getValue());
                dataSet.setValue("body_size", dataOut.size());
            }
        }
        // Sorting is on the stored time text, so entries come back ordered by suspend time.
        dataSet.setSort("suspend_time");
        return dataSet.setOk();
    }

    // 数据从明细直接回填
    @SuppressWarnings("resource")
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }

            // 快捷注册未结束时不能保存
            if (getRequest().getParameter("status") != null && "1".equals(getRequest().getParameter("status"))
                    && "easyEnrollBE".equals(buff.getString("source")) && !"".equals(buff.getString("msg"))) {
                rm.setMessage(buff.getString("msg"));
                getResponse().getWriter().print(rm);
                return null;
            }

            var svr1 = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            // Header fields sent by the page overwrite the downloaded header before any detail row
            // is checked.
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            // Only these six fields are taken from each posted row. Everything else on a detail
            // line keeps the stored value.
            for (String code : Arrays.asList("It_", "Num_", "Discount_", "OriUP_", "OriAmount_", "IsFree_")) {
                defs.add(code);
            }
            for (dataSet.first(); dataSet.fetch(); ) {
                for (String field : new String[]{"Num_", "Discount_", "OriUP_"}) {
                    // Every posted row is checked for numeric quantity, discount and price before
                    // anything is saved. One bad value rejects the whole save.
                    if (Utils.isNotNumeric(dataSet.getString(field))) {
                        rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString(field)));
                        getResponse().getWriter().print(rm);
                        return null;
                    }
                }

                // 不允许折扣的商品不能修改单价
                if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                    if (dataOut.getInt("AllowDiscount_") == 0
                            && dataOut.getDouble("OriUP_") != dataSet.getDouble("OriUP_")) {
                        rm.setMessage(String.format("商品【%s,%s】不允许修改单价！",
                                dataOut.getString("Desc_"),
                                dataOut.getString("Spec_")));
                        getResponse().getWriter().print(rm);
                        return null;
                    }

                    // 判断是否是扫描方式添加
                    if (dataOut.getDouble("Num_") != dataSet.getDouble("Num_")) {
                        if (TradeTools.verifyScanBE(this, tbNo, dataOut.getString("It_"))) {
                            rm.setMessage("该项是通过扫描条码添加，不允许手动修改数量，请通过扫描方式操作！");
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                    }
                }
                dataOut.copyRecord(dataSet.current(), defs);

                // A conversion rate of 0 is replaced by 1, so the division below never divides by
                // zero.
                if (dataOut.getDouble("Rate1_") == 0) {
                    if (dataOut.getDouble("Rate1_") > 0) {
                        dataOut.setValue("Rate1_", dataOut.getDouble("Rate1_"));
                    } else {
                        dataOut.setValue("Rate1_", 1);
                    }
                }
                // The quantity in the secondary unit is the quantity divided by the rate, for
                // example 12 / 6 = 2.
                dataOut.setValue("Num1_", dataOut.getDouble("Num_") / dataOut.getDouble("Rate1_"));
                // Free goods count their whole quantity as spare and carry no amount.
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);
                    // The amount is quantity times price, rounded to two decimals, for example 3 ×
                    // 1.335 = 4.005, rounded to 2 places.
                    dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                }
            }

            var svr = TradeServices.TAppTranBE.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            // The warehouse code of the saved sale is remembered in the user buffer even when the
            // modify call failed.
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return null;
        }
    }

    /**
     * Deletes the posted items from the sale. A scanned item stops the request before anything is
     * saved, so earlier deletions in the same request are dropped too.
     */
    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsBE = obj.open(tbNo);
            String[] its = getRequest().getParameterValues("it");
            // With no item parameters nothing is deleted, but the sale is still saved.
            if (its != null) {
                for (var it : its) {
                    if (dsBE.locate("It_", it)) {
                        // 清空库存再删除商品
                        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                            DataRow headIn = DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BC.name());
                            PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, headIn).isOkElseThrow();
                        }

                        // 判断是否是扫描方式添加
                        if (TradeTools.verifyScanBE(this, tbNo, it)) {
                            rm.setMessage("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式操作！");
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                        dsBE.delete();
                    }
                }
            }

            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage("删除成功！");
            }
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        // After the buffer and record are closed, the customer display for this machine is turned
        // off. This happens only when a machine code is known.
        getMachineCode().ifPresent(machineCode -> {
            String topic = MqttTopic.display(getCorpNo(), getUserCode(), machineCode);
            MqttTopic.publish(topic, MqttTopic.Display.灭灯.payload(0));
        });
        return null;
    }

    /**
     * Empties the whole cart. The first scanned item ends the loop and redirects without saving,
     * so none of the deletions take effect.
     */
    public IPage deleteAllBody() throws ServiceExecuteException {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            String tbNo = page.getValue(buff, "tbNo");
            DataSet dsBE = obj.open(tbNo);
            for (dsBE.first(); dsBE.fetch(); ) {
                String it = dsBE.getString("It_");
                // 清空库存再删除商品
                if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
                    DataRow headIn = DataRow.of("TBNo_", tbNo, "It_", it, "TB_", TBType.BC.name());
                    PdmServices.SvrPartSecurity.changeSecurityIt.callLocal(this, headIn).isOkElseThrow();
                }

                // 判断是否是扫描方式添加
                if (TradeTools.verifyScanBE(this, tbNo, it)) {
                    buff.setValue("msg", "该项是通过扫描条码添加，不允许手动删除，请通过扫描方式操作！");
                    return new RedirectPage(this, "FrmTranCheckoutBE");
                }
                dsBE.delete();
            }
            if (!obj.modify()) {
                buff.setValue("msg", obj.getMessage());
            } else {
                buff.setValue("msg", "清空成功");
            }
        }
        getMachineCode().ifPresent(machineCode -> {
            String topic = MqttTopic.display(getCorpNo(), getUserCode(), machineCode);
            MqttTopic.publish(topic, MqttTopic.Display.灭灯.payload(0));
        });
        return new RedirectPage(this, "FrmTranCheckoutBE");
    }
}
