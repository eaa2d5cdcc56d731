package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.page.ExportFile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.corp.EnableReportSecurity;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.mqtt.MqttTopic;
import site.obvoro.trade.report.PrintBEReceiptReport;
import site.obvoro.trade.report.TranBEReport;

@Webform(module = "TRetail", name = "收银台", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class FrmTranCheckoutBE extends CustomForm implements ShoppingForm {

    private void copySPtoBE(DataRow record, DataSet dsBE, String product, boolean cwctrl, boolean isPartSecurity) throws WorkingException {
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("Code_", product, "CusCode_", dsBE.head().getString("CusCode_"), "CWCode_", dsBE.head().getString("WHCode_")));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        if (ds.eof()) {
            throw new WorkingException(String.format("未查询到商品%s，请检查其是否停用！", product));
        }
        boolean spareStatus = record.getBoolean("IsSpare_");
        String partCode = record.getString("PartCode_");
        double num = record.getDouble("Num_");
        // When report security is on, lines merge by product and gift flag only, so the same
        // product from different source orders collapses into one line; otherwise the source order
        // number SPNo_ is also part of the match key.
        boolean isLocate = isPartSecurity ? dsBE.locate("PartCode_;IsFree_", partCode, spareStatus) :
                dsBE.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, record.getString("TBNo_"));
        if (isLocate) {
            // Adding to a located line keeps its existing price, unit and location; SpareNum_ is
            // then reset to the new total when the incoming record is a gift.
            dsBE.setValue("Num_", dsBE.getDouble("Num_") + num);
            dsBE.setValue("SpareNum_", spareStatus ? dsBE.getDouble("Num_") : 0);
        } else {
            dsBE.append();
            dsBE.copyRecord(record, "Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_");
            // 处理行号
            dsBE.setValue("It_", dsBE.recNo());
            // 处理默认库位
            if (cwctrl) {
                dsBE.setValue("CWCode_", ds.getString("CWCode_"));
            } else {
                dsBE.setValue("CWCode_", dsBE.head().getString("WHCode_"));
            }
            dsBE.setValue("SPNo_", record.getString("TBNo_"));
            dsBE.setValue("PartCode_", record.getString("PartCode_"));
            dsBE.setValue("GoodUP_", record.getDouble("GoodUP_"));
            dsBE.setValue("Discount_", record.getDouble("Discount_"));
            dsBE.setValue("OriUP_", record.getDouble("OriUP_"));
            dsBE.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsBE.setValue("Num_", record.getDouble("Num_"));
            dsBE.setValue("SpareNum_", spareStatus ? dsBE.getDouble("Num_") : 0);
            dsBE.setValue("Remark_", record.getString("Remark_"));
            dsBE.setValue("CostUP_", 0);
            dsBE.setValue("Final_", false);
            dsBE.setValue("CurStock_", ds.getDouble("Stock_"));
            dsBE.setValue("UPControl_", ds.getString("UPControl_"));
        }
        // 处理单位及数量
        if (!"".equals(record.getString("Unit1_"))) {
            dsBE.setValue("Unit1_", record.getString("Unit1_"));
            dsBE.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsBE.setValue("Unit1_", record.getString("Unit_"));
            dsBE.setValue("Rate1_", 1);
        }
        dsBE.setValue("Num1_", dsBE.getDouble("Num_") / dsBE.getDouble("Rate1_"));
        // Gift lines carry no amount; otherwise the amount is OriUP_ times Num_, e.g. 3 x 12.5 =
        // 37.5, with no rounding here.
        if (dsBE.getBoolean("IsFree_")) {
            dsBE.setValue("OriAmount_", 0);
        } else {
            dsBE.setValue("OriAmount_", dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"));
        }
        dsBE.post();
    }

    /**
     * 打印零售收款小票
     */
    public void exportReceiptPdf() throws DocumentException, IOException {
        final String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.GetPrintReport1.id());
        if (svr.exec("CorpNo_", getCorpNo(), "TBNo_", tbNo)) {
            var export = new PrintBEReceiptReport(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /********************************************************
     * 导出Pdf *
     ********************************************************/
    public IPage exportPdf() throws DocumentException, IOException {
        final String tbNo = getRequest().getParameter("tbNo");

        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getDetailData1.id());
        if (svr.exec("TBNo_", tbNo)) {
            var export = new TranBEReport(getResponse());
            export.export(svr.dataOut());
        } else {
            var export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    public IPage forcePrint() {
        UICustomPage page = new UICustomPage(this);
        // This buffer is keyed by user and form name; it supplies the document number and carries
        // the message shown after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            String tbNo = page.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                page.setMessage("缓存出错，找不到要修改的零售单单号！");
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }
            // 改单据为已审核
            ServiceSign updateSvr = TradeServices.TAppTranBE.update_status_1.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (updateSvr.isFail()) {
                buff.setValue("msg", String.format("单据生效失败，%s", updateSvr.message()));
                return new RedirectPage(this, "FrmTranCheckoutBE");
            }
            // 灭灯
            getMachineCode().ifPresent(machineCode -> {
                String topic = MqttTopic.display(getCorpNo(), getUserCode(), machineCode);
                String payload = MqttTopic.Display.灭灯.payload(0.0);
                MqttTopic.publish(topic, payload);
            });
            // 下载要打印的单据
            ServiceSign downloadSvr = TradeServices.TAppTranBE.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            // isFail hands the service message to the page, so the error is shown in place instead
            // of through a redirect.
            if (downloadSvr.isFail(page::setMessage)) {
                return page;
            }
            // 设定打印数据
            ExportFile export = new ExportFile(downloadSvr.id(), downloadSvr.getExportKey());
            UrlRecord printer = new UrlRecord();
            printer.setSite("FrmTranCheckoutBE.sendPrint");
            printer.putParam("service", export.getService());
            printer.putParam("key", export.getKey());
            printer.putParam("tbNo", tbNo);
            // Status "1" tells sendPrint the document is already confirmed, so the draft-print
            // checks there are skipped.
            printer.putParam("status", "1");
            printer.putParam("class", "TExportTranBE");
            printer.putParam("printClassName", "TRptTranBE");
            printer.putParam("type", "TranBE");
            printer.setId("print");

            buff.setValue("msg", "单据未结账直接生效，并且已发送打印数据");
            return new RedirectPage(this, printer.getUrl());
        }
    }

    public IPage sendPrint() {
        // The print job is stored in the FrmSendPrint buffer, which the redirect at the end reads
        // back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            // 参数获取
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranCheckoutBE?tbNo=%s", tbNo);

            String lastUrl = getRequest().getParameter("lastUrl");
            if (Utils.isEmpty(lastUrl)) {
                lastUrl = url;
            }
            // 打印草稿单据的验证逻辑
            if ("0".equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
                    // 启用报表安全时只能打印已审核单据，否则按单据类配置参数判断是否允许打印草稿单据
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                        return new RedirectPage(this, url);
                    } else {
                        // 检查该单据是否允许打印草稿单
                        LocalService svr = new LocalService(this, AdminServices.TAppTBOptions.GetAllowDraftPrint.id());
                        svr.dataIn().head().setValue("TB_", TBType.BE.name());
                        if (!svr.exec()) {
                            buff1.setValue("msg", svr.message());
                            return new RedirectPage(this, url);
                        }
                        if (!svr.dataOut().head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", "当前单据未确认生效，不允许打印");
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            // 发送打印数据
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.BE.name());
            buff.setValue("tableName", "TranB2H");
            buff.setValue("lastUrl", lastUrl);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The printClassName parameter value becomes a JSON key whose value is the type
            // parameter.
            params.put(getRequest().getParameter("printClassName"), getRequest().getParameter("type"));
            params.put("status", status);
            params.put("tbno", tbNo);
            params.put("type", getRequest().getParameter("type"));
            params.put("logistics", getRequest().getParameter("logistics"));
            params.put("cardNo", getRequest().getParameter("cardNo"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        // Opened after the first buffer is closed, so the success message is written to the
        // checkout form buffer only once the print data is stored.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCheckoutBE")) {
            buff.setValue("msg", "打印数据已发送至系统打印服务");
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage printInvoice() {
        JsonPage jsonPage = new JsonPage(this);
        final String tbNo = getRequest().getParameter("tbNo");
        if ("".equals(tbNo)) {
            return jsonPage.setResultMessage(false, "单据不允许为空！");
        }
        // 查询电子小票商品列表
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.getTranBE.id());
        if (!svr.exec("TBNo_", tbNo)) {
            return jsonPage.setResultMessage(false, svr.message());
        }
        List<Object> goods = new ArrayList<>();
        while (svr.dataOut().fetch()) {
            Map<String, Object> good = new HashMap<>();
            good.put("partCode", svr.dataOut().getString("PartCode_"));
            good.put("barCode", svr.dataOut().getString("Barcode_"));
            good.put("DS", String.format("%s,%s", svr.dataOut().getString("Desc_"), svr.dataOut().getString("Spec_")));
            // Quantities are read as integers, so fractional quantities are not kept on the
            // electronic receipt.
            good.put("num", svr.dataOut().getInt("Num_"));
            goods.add(good);
        }
        DataRow headOut = svr.dataOut().head();

        Map<String, Object> tranBE = new HashMap<>();
        tranBE.put("TBDate", headOut.getFastDate("TBDate_").toString());
        tranBE.put("fastMail", headOut.getString("FastMail_"));
        tranBE.put("contact", headOut.getString("Contact_"));
        tranBE.put("tel", headOut.getString("Tel_"));
        tranBE.put("addressC", headOut.getString("Address_"));
        tranBE.put("manageNo", headOut.getString("ManageNo_"));
        tranBE.put("goods", goods);
        tranBE.put("remark", headOut.getString("Remark_"));
        tranBE.put("company", headOut.getString("Company_"));
        tranBE.put("mobile", headOut.getString("Mobile_"));
        String address = String.format("%s%s%s%s", headOut.getString("ProvinceName"), headOut.getString("CityName"),
                headOut.getString("ExpAreaName"), headOut.getString("Address"));
        tranBE.put("addressB", address);
        tranBE.put("tbNo", headOut.getString("TBNo_"));

        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("data", tranBE);
        result.put("status", headOut.getInt("Status_"));
        jsonPage.setData(result);
        return jsonPage;
    }

    public IPage modifyBody() {
        JsonPage jsonPage = new JsonPage(this);
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCheckoutBE", "修改零售单");
        header.setPageTitle("修改零售单单身");
        String tbNo = getRequest().getParameter("tbNo_");
        String field = getRequest().getParameter("field_");
        double value = 0;
        try {
            value = Double.parseDouble(getRequest().getParameter("value_"));
        } catch (NumberFormatException e) {
            return jsonPage.setResultMessage(false, "请输入有效的数值");
        }
        String it = getRequest().getParameter("it_");
        // 修改字段范围判定
        List<String> fields = List.of("Num_", "Discount_", "OriUP_", "IsFree_");
        if (fields.stream().noneMatch(item -> item.equals(field))) {
            return jsonPage.setResultMessage(false, "非法修改的字段");
        }
        ServiceSign loadSvr = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (loadSvr.isFail()) {
            return jsonPage.setResultMessage(false, loadSvr.message());
        }
        DataSet dsBE = loadSvr.dataOut();
        while (dsBE.fetch()) {
            // locate searches the whole set and moves the cursor onto the row whose It_ matches,
            // so the first pass already lands on the target and every branch below breaks out; the
            // loop only repeats when no row matches, and then it ends without any row being
            // changed.
            if (!dsBE.locate("It_", it)) {
                continue;
            }
            double goodUP = dsBE.getDouble("GoodUP_");
            // The new value is written before the branches read it back, so isFree below already
            // reflects an IsFree_ edit and Num_ reads return the edited quantity.
            dsBE.setValue(field, value);
            // 处理是否赠品，oriAmount与SpareNum的更新
            if ("IsFree_".equals(field)) {
                // IsFree_ arrives as a number; any positive value marks the line as a gift, and
                // zero or a negative value clears it.
                if (value > 0) {
                    dsBE.setValue("SpareNum_", dsBE.getDouble("Num_"));
                    dsBE.setValue("OriAmount_", 0);
                } else {
                    dsBE.setValue("SpareNum_", 0);
                    // Rounded to two decimals, e.g. 3 x 12.345 = 37.035 becomes 37.04; the Num_,
                    // Discount_ and OriUP_ branches store the product unrounded.
                    dsBE.setValue("OriAmount_", Utils.roundTo(dsBE.getDouble("Num_") * dsBE.getDouble("OriUP_"), -2));
                }
                break;
            }
            // 立即获取当前是否为是否赠品的状态
            boolean isFree = dsBE.getBoolean("IsFree_");
            // 判断字段，不同的字段会影响到其它两个字段
            // 修改商品数量
            if ("Num_".equals(field)) {
                if (isFree) {
                    dsBE.setValue("SpareNum_", dsBE.getDouble("Num_"));
                    dsBE.setValue("OriAmount_", 0);
                } else {
                    double amount = value * dsBE.getDouble("OriUP_");
                    dsBE.setValue("OriAmount_", amount);
                }
                break;
            }
            // 修改折扣
            if ("Discount_".equals(field)) {
                // Discount_ is treated as a multiplier on GoodUP_, e.g. GoodUP_ 50 and discount
                // 0.8 give OriUP_ 40, and with Num_ 3 an amount of 120.
                double oriUP = goodUP * value;
                double num = dsBE.getDouble("Num_");
                double amount = num * oriUP;
                dsBE.setValue("OriUP_", oriUP);
                if (isFree) {
                    dsBE.setValue("SpareNum_", dsBE.getDouble("Num_"));
                    dsBE.setValue("OriAmount_", 0);
                } else {
                    dsBE.setValue("OriAmount_", amount);
                }
                break;
            }
            // 修改带外价格
            if ("OriUP_".equals(field)) {
                // The discount is derived back from the edited price and rounded to two decimals,
                // e.g. OriUP_ 45 over GoodUP_ 60 gives 0.75; a GoodUP_ of zero makes the division
                // yield Infinity or NaN.
                double discount = Utils.roundTo(value / goodUP, -2);
                double num = dsBE.getDouble("Num_");
                double amount = num * value;
                dsBE.setValue("Discount_", discount);
                if (isFree) {
                    dsBE.setValue("SpareNum_", dsBE.getDouble("Num_"));
                    dsBE.setValue("OriAmount_", 0);
                } else {
                    dsBE.setValue("OriAmount_", amount);
                }
                break;
            }
        }
        // 修改数据
        ServiceSign modifySvr = TradeServices.TAppTranBE.modify.callLocal(this, dsBE);
        if (modifySvr.isFail()) {
            return jsonPage.setResultMessage(false, modifySvr.message());
        }
        // 重新下载数据
        ServiceSign reloadSvr = TradeServices.TAppTranBE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (reloadSvr.isFail()) {
            return jsonPage.setResultMessage(false, reloadSvr.message());
        }
        DataSet dataSet = reloadSvr.dataOut();
        DataRow dataBody = new DataRow();
        // If no line matches it_, dataBody stays an empty row and the price pushed to the display
        // reads as zero.
        while (dataSet.fetch()) {
            if (dataSet.locate("It_", it)) {
                dataBody = dataSet.current();
                break;
            }
        }
        // 推灯 显示带外价格
        jsonPage.put("dataBody", dataBody.json());
        double oriUP = dataBody.getDouble("OriUP_");
        getMachineCode().ifPresent(machineCode -> {
            String topic = MqttTopic.display(getCorpNo(), getUserCode(), machineCode);
            MqttTopic.publish(topic, MqttTopic.Display.单价.payload(oriUP));
        });
        return jsonPage.setResultMessage(true, "修改成功");
    }

    public IPage updatePrint() {
        JsonPage jsonPage = new JsonPage(this);
        String eSuccess = getRequest().getParameter("eSuccess");
        String iSuccess = getRequest().getParameter("iSuccess");
        // Fails only when both lists are empty; a null parameter would fail at the split below.
        if ("".equals(eSuccess) && "".equals(iSuccess)) {
            return jsonPage.setResultMessage(false, "单据为空！");
        }
        LocalService svr = new LocalService(this, TradeServices.TAppTranBE.updatePrint.id());
        DataSet dataIn = svr.dataIn();
        for (String tbNo : eSuccess.split(",")) {
            if ("".equals(tbNo)) {
                continue;
            }
            // Duplicate numbers within or across the two lists map to one row, so a number in both
            // lists gets both IsElectronic_ and IsInvoice_.
            if (!dataIn.locate("TBNo_", tbNo)) {
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
                dataIn.setValue("IsElectronic_", 1);
            }
        }
        for (String tbNo : iSuccess.split(",")) {
            if ("".equals(tbNo)) {
                continue;
            }
            if (!dataIn.locate("TBNo_", tbNo)) {
                dataIn.append();
                dataIn.setValue("TBNo_", tbNo);
            }
            // Set outside the locate check so that a row first added from the electronic list also
            // gets the invoice flag.
            dataIn.setValue("IsInvoice_", 1);
        }
        if (!svr.exec()) {
            return jsonPage.setResultMessage(false, svr.message());
        }
        return jsonPage.setResultMessage(true, "操作成功！");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    private Optional<String> getMachineCode() {
        ServiceSign printSvr = AdminServices.SvrSendPrint.downloadPrint.callRemote(new CenterToken(this),
                DataRow.of("CorpNo_", getCorpNo(), "UserCode_", getUserCode()));
        DataSet dataOut = printSvr.dataOut();
        if (dataOut.eof()) {
            return Optional.empty();
        }
        // The first row is the fallback; first() rewinds so the fetch loop scans from the top for
        // the row flagged as last printed.
        String machineCode = dataOut.getString("MachineCode_");
        // 优先取最后打印的机身码，没有则取第一个机身码
        dataOut.first();
        while (dataOut.fetch()) {
            if (dataOut.getBoolean("IsLastPrint_")) {
                machineCode = dataOut.getString("MachineCode_");
                break;
            }
        }
        return Optional.of(machineCode);
    }

    /**************
     * 导出当前单据商品明细 *
     **************/
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmTranCheckoutBE", "FrmTranCheckoutBE.exportDetail");
    }
}
