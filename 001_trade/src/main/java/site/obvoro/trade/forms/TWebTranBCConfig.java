/*
 * Runs shipment re-inspection of sales orders from a mobile page. execute looks up a typed order
 * number and shows its header. For an effective order (Status_ 1) it registers every detail line
 * with the inspection service and then offers a scan button. check matches each scanned barcode
 * against the order's inspection lines, using company-specific rules first and then box, item, old
 * and anti-counterfeit codes, and posts the counted quantity. It then redraws the lines still
 * waiting and the lines fully scanned. A per-user memory buffer keyed "TWebTranBCConfig" carries
 * the order number and a one-shot message between execute, check and updateStatus1, while
 * saveInspection and saveInspectionAll start inspections from other forms' buffers and redirect
 * into check.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.phone.Block104;
import cn.cerc.ui.phone.Block604;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Partbarcode;
import site.obvoro.common.core.entity.Tranbarcode;
import site.obvoro.common.manufacture.ManufactureServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Spring's prototype scope gives a new instance on each lookup, so request-bound state read
 * through getRequest and getUserCode is never held by a shared singleton.
 */
@Webform(module = "TOrd", name = "出货复检", group = MenuGroupEnum.其它工具)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
@LastModified(name = "李华", date = "2023-11-24")
public class TWebTranBCConfig extends CustomForm {

    /**
     * Draws the order-number search form and, on submit, loads the order and prepares its
     * inspection rows; always returns the same page, with a message on failure.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIFooter footer = jspPage.getFooter();

        // The buffer key matches the one check and updateStatus1 open, which is how check later
        // finds the order number read here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebTranBCConfig")) {
            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
            UIForm acform = new UIForm(box1);
            acform.setAction("TWebTranBCConfig");
            acform.setId("form1");
            String tbNo = jspPage.getValue(buff, "TBNo_");

            Block104 line1 = new Block104(acform);
            line1.getInput().setId("TBNo_");
            line1.getInput().setName("TBNo_");
            line1.getInput().setValue(tbNo);
            line1.getInput().setAutofocus(true);
            line1.getInput().setPlaceholder("请输入销售单号");
            line1.getSubmit().setName("submit");
            line1.getSubmit().setValue("search");

            Block901 card2 = new Block901(box1);
            card2.addLine("请您先输入销售单号进行查询，再点击扫描进行出货复检");
            card2.addLine("注意：");
            card2.addLine("1、出货复检仅允许检查生效的销售单，不支持草稿单复检");
            card2.addLine("2、撤销已经生效的销售单，系统将清空该销售单的复检记录");

            // The lookup runs only when the search button named "submit" was pressed; a plain page
            // load just draws the form and the notes.
            String submit = getRequest().getParameter("submit");
            if (submit != null) {
                // An empty order number stops before any service call.
                if ("".equals(tbNo)) {
                    jspPage.setMessage("销售单号不允许为空");
                    return jspPage;
                }

                // 查询出货单明细信息
                ServiceSign svr = TradeServices.TAppTranBC.downloads.callLocal(this,
                        DataRow.of("TBNo_", tbNo));
                // A failed download shows the service message and returns the page without an
                // order card or scan button.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                } else {
                    DataSet dataOut = svr.dataOut();
                    // The head row carries the order header fields shown in the card: TBNo_,
                    // Status_, CusName_ and SalesName_.
                    DataRow record = dataOut.head();

                    UIGroupBox box21 = new UIGroupBox(jspPage.getContent());
                    Block604 card1 = new Block604(box21);
                    card1.getTitle().setText(record.getString("TBNo_"));
                    // Only Status_ 1 is shown as effective; every other value, including a draft,
                    // is shown as not effective.
                    int status = record.getInt("Status_");
                    card1.addItem("单据状态", status == 1 ? "已生效" : "未生效");
                    card1.addItem("客户简称", record.getString("CusName_"));
                    card1.addItem("业务人员", record.getString("SalesName_"));

                    // Inspection rows and the scan button exist only for effective orders,
                    // matching the first note in the instructions card.
                    if (status == 1) {
                        //更新出货复检主表
                        DataSet dataIn = new DataSet();
                        dataIn.head().setValue("TBNo_", tbNo);
                        // first() rewinds the cursor so the fetch loop visits every detail line
                        // from the start. Each line becomes one body row carrying order number,
                        // line number, part code and ordered quantity.
                        dataOut.first();
                        while (dataOut.fetch()) {
                            dataIn.append();
                            dataIn.setValue("TBNo_", dataOut.getString("TBNo_"));
                            dataIn.setValue("It_", dataOut.getString("It_"));
                            dataIn.setValue("PartCode_", dataOut.getString("PartCode_"));
                            dataIn.setValue("Num_", dataOut.getString("Num_"));
                        }
                        // The scan button that opens check is added only after the append service
                        // accepts the rows; a failure shows its message instead.
                        ServiceSign svr1 = TradeServices.TAppInspection.append.callLocal(this, dataIn);
                        if (svr1.isFail()) {
                            jspPage.setMessage(svr1.message());
                            return jspPage;
                        } else {
                            footer.addButton("扫描", String.format("TWebTranBCConfig.check"));
                        }
                    }


                }
            }

            // A message left in the buffer by an earlier request is shown once and then cleared,
            // so it does not reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Handles one scan per submit, then re-reads the inspection lines and renders summaries and
     * the waiting and scanned grids. Errors during matching are collected in warn so a single
     * warning sound plays at the end.
     */
    public IPage check() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("扫描出货明细");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp sheetHelp = toolBar.getSheetHelp();
        sheetHelp.addLine("支持：外箱条码/内部条码/商品条码/商品旧条码/商品防伪码");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebTranBCConfig")) {
            // 透过出货单号进来
            String key = jspPage.getValue(buff, "TBNo_");
            // The order number must already be in the request or the buffer; without it nothing is
            // queried.
            if ("".equals(key)) {
                jspPage.setMessage("销售单号不允许为空");
                return jspPage;
            }

            jspPage.addScriptFile("js/ord/TWebTranBCConfig.js");
            jspPage.addScriptCode(html -> {
                html.println("asyncSacn('form');");
            });

            // 查询框
            UIFormHorizontal search = jspPage.createSearch(buff);
            jspPage.setSearchWaitingId("");
            search.setAction("TWebTranBCConfig.check");
            new StringField(search, "商品条码", "barcode").setPlaceholder("请使用采集器扫描商品条码").setAutofocus(true);

            new ButtonField(search.getButtons(), "确定", "submit", "search");
            search.readAll();

            //查询复检明细信息
            ServiceSign svr = TradeServices.TAppInspection.search.callLocal(this,
                    DataRow.of("TBNo_", key));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataSet = svr.dataOut();
            boolean warn = false;
            String submit = getRequest().getParameter("submit");
            if (submit != null) {
                String barcode = getRequest().getParameter("barcode");
                if (Utils.isEmpty(barcode)) {
                    return jspPage.setMessage("条码不能为空！");
                } else {
                    // Records that some branch has handled the barcode; when it is still false
                    // after the company branches, generic code matching runs.
                    boolean flag = false;

                    if ("214021".equals(this.getCorpNo())) {
                        if (barcode.contains("http")) {
                            try {
                                // The flag is set before validation, so an invalid QR code reports
                                // its error instead of falling through to generic matching.
                                flag = true;
                                if (barcode.indexOf("wpInfo") == -1) {
                                    throw new DataValidateException("您扫描的二维码不是派工单二维码，请重新扫描");
                                }
                                String wpNo = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
                                if (Utils.isEmpty(wpNo)) {
                                    throw new DataValidateException("派工单号为空，请检查二维码是否正确，或重新扫描");
                                }

                                // getDataOutElseThrow raises on service failure; that exception,
                                // like the others in this block, becomes the page message below.
                                DataSet dataWP = ManufactureServices.TAppMakePlan.download.callLocal(this, DataRow.of("TBNo_", wpNo)).getDataOutElseThrow();
                                if (dataWP.eof()) {
                                    throw new WorkingException("派工单号不存在！");
                                }

                                String ordNo = dataWP.getString("OrdNo_");
                                String ordIt = dataWP.getString("OrdIt_");

                                // Locates the inspection line built from the sales order and line
                                // that the work order belongs to; the reads below take their
                                // values from that line.
                                if (!dataSet.locate("OrdNo_;OrdIt_", ordNo, ordIt)) {
                                    throw new WorkingException(String.format("当前销售单不存在订单%s-%s, 请重新扫描！", ordNo, ordIt));
                                }

                                // 查询出货批号明细表
                                DataSet lotNo = TradeServices.TAppInspection.download.callLocal(this,
                                        DataRow.of("TBNo_", dataSet.getString("TBNo_"), "It_", dataSet.getString("It_"))).dataOut();

                                DataSet data = new DataSet();
                                //设置主表
                                data.head().setValue("TBNo_", dataSet.getString("TBNo_"));
                                data.head().setValue("It_", dataSet.getString("It_"));

                                //设置明细
                                data.append();
                                // Each work-order scan counts exactly one unit.
                                data.setValue("CheckNum_", 1);
                                data.setValue("PartCode_", dataSet.getString("PartCode_"));
                                if (!lotNo.eof()) {
                                    data.head().setValue("LotNo_", lotNo.getString("LotNo_"));
                                    data.head().setValue("CWCode_", lotNo.getString("CWCode_"));
                                    data.setValue("SrcNo_", lotNo.getString("TBNo_"));
                                    data.setValue("OutNum_", lotNo.getDouble("OutNum_"));
                                }
                                ServiceSign svr1 = TradeServices.TAppInspection.update.callLocal(this, data);
                                svr1.getDataOutElseThrow();
                            } catch (Exception e) {
                                jspPage.setMessage(e.getMessage());
                                warn = true;
                            }
                        }
                    }

                    // For these two company codes every barcode is read as a lot number. A URL
                    // must contain "lotNoInfo" and is cut after its first '='; a plain barcode is
                    // used as is.
                    if ("224023".equals(this.getCorpNo()) || "184022".equals(this.getCorpNo())) {
                        try {
                            // The flag is set unconditionally, so for these companies the generic
                            // box and item matching below never runs.
                            flag = true;
                            if (barcode.contains("http")) {
                                if (barcode.indexOf("lotNoInfo") == -1) {
                                    throw new DataValidateException("您扫描的二维码不是批号二维码，请重新扫描");
                                }
                                barcode = barcode.substring(barcode.indexOf('=') + 1, barcode.length());
                            }

                            if (Utils.isEmpty(barcode)) {
                                throw new DataValidateException("批号为空，请检查二维码是否正确，或重新扫描");
                            }

                            // Fetches the lot rows for this lot number within the current order.
                            DataSet dataLN = TradeServices.TAppInspection.download.callLocal(this,
                                    DataRow.of("LotNo_", barcode, "TBNo_", dataSet.getString("TBNo_"))).getDataOutElseThrow();

                            DataSet data = new DataSet();
                            // Each lot row whose part is on the order and whose warehouse equals
                            // that order line's CWCode_ becomes one body row, checked by its
                            // OutNum_. The head is overwritten by each match, so it ends with the
                            // last matched line. Example: a lot row for part A, warehouse W1,
                            // OutNum_ 6, with A on a W1 line, adds A with CheckNum_ 6.
                            while (dataLN.fetch()) {
                                String partCode = dataLN.getString("PartCode_");
                                if (dataSet.locate("PartCode_", partCode)) {
                                    //设置主表
                                    data.head().setValue("LotNo_", barcode);
                                    data.head().setValue("CWCode_", dataSet.getString("CWCode_"));
                                    data.head().setValue("TBNo_", dataSet.getString("TBNo_"));
                                    data.head().setValue("It_", dataSet.getInt("It_"));

                                    double checkNum = dataLN.getDouble("OutNum_");

                                    if (dataLN.getString("CWCode_").equals(dataSet.getString("CWCode_"))) {
                                        //设置明细
                                        data.append();
                                        data.setValue("PartCode_", partCode);
                                        data.setValue("SrcNo_", dataLN.getString("TBNo_"));
                                        data.setValue("CheckNum_", checkNum);
                                    }
                                }
                            }

                            // If no body row was appended the set is empty and eof is true, so a
                            // lot with nothing usable is reported instead of posted.
                            if (data.eof()) {
                                throw new WorkingException("该商品批号不存在可以添加的明细！");
                            }
                            ServiceSign svr1 = TradeServices.TAppInspection.update.callLocal(this, data);
                            svr1.getDataOutElseThrow();
                        } catch (Exception e) {
                            jspPage.setMessage(e.getMessage());
                            warn = true;
                        }
                    }

                    DataSet dataIn = new DataSet();
                    // Generic matching counts one unit unless a box code supplies a larger count.
                    double checkNum = 1;
                    if (!flag) {
                        // A box code counts the whole box at once. For example, a line with
                        // BoxNum_ 12 gains 12 in one scan.
                        if (dataSet.locate("BoxCode_", barcode)) {
                            checkNum = dataSet.getDouble("BoxNum_");
                            flag = true;
                        } else if (dataSet.locate("IDCode_", barcode) || dataSet.locate("Barcode_", barcode)
                                || dataSet.locate("OldBarcode_", barcode)) {
                            flag = true;
                        } else {
                            // 先验证这个条码是否为防伪码
                            Optional<Partbarcode> partbarcodeOp = EntityQuery.findOne(this, Partbarcode.class, barcode);
                            if (partbarcodeOp.isPresent()) {
                                Partbarcode partbarcode = partbarcodeOp.get();
                                // 如果防伪码不在当前销售单
                                if (!dataSet.locate("PartCode_", partbarcode.getPartCode_())) {
                                    // These early returns skip the refreshed lists and play the
                                    // warning sound immediately.
                                    jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                                    return jspPage.setMessage("防伪码对应商品不在此销售单内");
                                }

                                // 防伪码是否扫描过了
                                Optional<String> bcNoOp = EntityQuery.findOne(this, Tranbarcode.class, partbarcode.getBarcode_()).map(Tranbarcode::getBCNo_).filter(Utils::isNotEmpty);
                                if (bcNoOp.isPresent()) {
                                    jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
                                    return jspPage.setMessage("防伪码扫描过了");
                                }

                                flag = true;
                                // The anti-counterfeit code travels in the head as Barcode_
                                // alongside the matched line.
                                dataIn.head().setValue("Barcode_", barcode);
                            }
                        }


                        // Only a matched barcode posts an update, and the order, line and part
                        // sent are those of the row the last successful locate selected.
                        if (flag) {
                            String tbNo = dataSet.getString("TBNo_");
                            String it = dataSet.getString("It_");
                            String partCode = dataSet.getString("PartCode_");
                            dataIn.head().setValue("TBNo_", tbNo).setValue("It_", it);
                            dataIn.append().setValue("PartCode_", partCode).setValue("CheckNum_", checkNum);

                            ServiceSign svr1 = TradeServices.TAppInspection.update.callLocal(this, dataIn);
                            // A failed update warns but still lets the page redraw with the
                            // current lists.
                            if (svr1.isFail()) {
                                jspPage.setMessage(svr1.message());
                                warn = true;
                            }
                        }
                    }

                    // A barcode no branch handled, and that left no message, is reported with the
                    // part description when stock knows it, otherwise the raw barcode. getPartInfo
                    // throws when the stock service fails, which ends check with that exception.
                    if (!flag && Utils.isEmpty(jspPage.getMessage())) {
                        jspPage.setMessage(String.format("当前销售单不存在商品 %s", getPartInfo(barcode)));
                        warn = true;
                    }
                }
            }

            //查询复检明细信息
            ServiceSign svr2 = TradeServices.TAppInspection.search.callLocal(this,
                    DataRow.of("TBNo_", key));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            dataSet.clear();
            dataSet = svr2.dataOut();

            //查询出货批号明显详情
            DataSet dataOut = new DataSet();
            // Lot details per order are loaded only for this company code and are rendered further
            // down; other companies keep an empty set.
            if ("224023".equals(this.getCorpNo())) {
                ServiceSign svr3 = StockServices.SvrLotNo.searchTBNoLotNoDetail.callLocal(this,
                        DataRow.of("TBNo_", key));
                // isFail with a callback passes the failure message to the page before returning.
                if (svr3.isFail(jspPage::setMessage)) {
                    return jspPage;
                }
                dataOut = svr3.dataOut();
            }

            DataSet dataSetSum = new DataSet();
            DataSet dataSet1 = new DataSet();
            DataSet dataSet2 = new DataSet();
            dataSet.first();
            // Splits lines by progress. For example, Num_ 10 with CheckNum_ 4 goes to the waiting
            // grid, while 10 of 10, or more, goes to the scanned grid.
            while (dataSet.fetch()) {
                if (dataSet.getDouble("CheckNum_") < dataSet.getDouble("Num_")) {
                    dataSet1.append().copyRecord(dataSet.current());
                } else {
                    dataSet2.append().copyRecord(dataSet.current());
                }

                // For this company code, totals are kept per Class3_, with WaitNum recomputed
                // after each addition. For example, two lines of one class with Num_ 5 and 3 and
                // CheckNum_ 5 and 1 give SumNum 8, CheckNum 6 and WaitNum 2.
                if ("214021".equals(this.getCorpNo())) {
                    if (dataSetSum.locate("Class3_", dataSet.getString("Class3_"))) {
                        dataSetSum.setValue("SumNum", dataSetSum.getDouble("SumNum") + dataSet.getDouble("Num_"));
                        dataSetSum.setValue("CheckNum", dataSetSum.getDouble("CheckNum") + dataSet.getDouble("CheckNum_"));
                        dataSetSum.setValue("WaitNum", dataSetSum.getDouble("SumNum") - dataSetSum.getDouble("CheckNum"));
                    } else {
                        dataSetSum.append();
                        dataSetSum.setValue("Class3_", dataSet.getString("Class3_"));
                        dataSetSum.setValue("SumNum", dataSet.getDouble("Num_"));
                        dataSetSum.setValue("CheckNum", dataSet.getDouble("CheckNum_"));
                        dataSetSum.setValue("WaitNum", dataSetSum.getDouble("SumNum") - dataSetSum.getDouble("CheckNum"));
                    }
                }
            }

            if ("214021".equals(this.getCorpNo())) {
                // Each class becomes one label: green when nothing is left to scan, red otherwise.
                // An empty class is shown as "无".
                while (dataSetSum.fetch()) {
                    if (Utils.isEmpty(dataSetSum.getString("Class3_"))) {
                        dataSetSum.setValue("Class3_", "无");
                    }
                    UILabel lb = new UILabel(jspPage.getContent());
                    String color = "";
                    if (dataSetSum.getDouble("WaitNum") == 0) {
                        color = String.format("<b style=\"color:green;\">%s: 总数量：%s 待扫数量：%s 已扫数量：%s</b><br/>", dataSetSum.getString("Class3_"),
                                dataSetSum.getDouble("SumNum"), dataSetSum.getDouble("WaitNum"), dataSetSum.getDouble("CheckNum"));
                    } else {
                        color = String.format("<b style=\"color:red;\">%s: 总数量：%s 待扫数量：%s 已扫数量：%s</b><br/>", dataSetSum.getString("Class3_"),
                                dataSetSum.getDouble("SumNum"), dataSetSum.getDouble("WaitNum"), dataSetSum.getDouble("CheckNum"));
                    }
                    lb.setText(color);
                }
            }

            // 展示批号信息
            if ("224023".equals(this.getCorpNo())) {
                // Builds one label per part: a description and spec heading followed by a wrapping
                // row of lot numbers. The group is closed and emitted whenever PartCode_ changes,
                // so rows of one part must be adjacent or that part gets several labels.
                dataOut.first();
                StringBuilder lotNo = new StringBuilder();
                String lastPartCode = "";
                // Seeding lastPartCode from the first row keeps the loop from emitting an empty
                // group before the first part. With no rows the builder stays empty.
                if (!dataOut.eof()) {
                    lastPartCode = dataOut.getString("PartCode_");
                    lotNo.append(dataOut.getString("Desc_") + "," + dataOut.getString("Spec_") + "：<div style=\"display: flex;flex-wrap: wrap;\">");
                }
                dataOut.first();
                while (dataOut.fetch()) {
                    if (!lastPartCode.equals(dataOut.getString("PartCode_"))) {
                        lotNo.append("</div>");
                        UILabel lb = new UILabel(jspPage.getContent());
                        lb.setText(lotNo.toString());
                        lotNo = new StringBuilder();
                        lotNo.append(dataOut.getString("Desc_") + "," + dataOut.getString("Spec_") + "：<div style=\"display: flex;flex-wrap: wrap;\">");
                    }
                    // Lots with a positive Num_ are highlighted in green.
                    if (dataOut.getDouble("Num_") > 0) {
                        lotNo.append(String.format("<b style=\"padding-right: 0.5rem;color:green;\">%s</b>", dataOut.getString("LotNo_")));
                    } else {
                        lotNo.append(String.format("<b style=\"padding-right: 0.5rem;\">%s</b>", dataOut.getString("LotNo_")));
                    }
                    lastPartCode = dataOut.getString("PartCode_");
                }
                // Emits the final open group; when there were no rows the builder is empty and
                // nothing is added.
                if (!Utils.isEmpty(lotNo.toString())) {
                    lotNo.append("</div>");
                    UILabel lb = new UILabel(jspPage.getContent());
                    lb.setText(lotNo.toString());
                    lotNo = new StringBuilder();
                }
            }

            UILabel lb1 = new UILabel(jspPage.getContent());
            lb1.setText("<b>待扫描商品：</b>");
            DataGrid grid1 = new DataGrid(jspPage.getContent());
            grid1.setDataSet(dataSet1);
            // A page size of 1500 keeps an order's lines on a single grid page in normal use.
            grid1.getPages().setPageSize(1500);
            ItField it = new ItField(grid1);
            DescSpecField col1 = new DescSpecField(grid1, "品名规格", "PartCode_");
            col1.setShortName("");

            StringField col9 = new StringField(grid1, "管理编号", "ManageNo_", 4);
            DoubleField col3 = new DoubleField(grid1, "总数量", "Num_");
            DoubleField col4 = new DoubleField(grid1, "已扫数量", "CheckNum_");
            // A positive scanned quantity is followed by a tick image; zero is shown as a bare
            // number.
            col4.createText((record1, html) -> {
                double checkNum1 = record1.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", ImageConfig.tickBC());
                if (checkNum1 > 0) {
                    html.print(String.format("%s %s", checkNum1, img));
                } else {
                    html.print(checkNum1 + "");
                }
            });

            // Each record renders as three rows: line number with description, management number,
            // then total and scanned quantities side by side.
            grid1.addLine().addItem(it, col1);
            grid1.addLine().addItem(col9).setTable(true);
            grid1.addLine().addItem(col3, col4).setTable(true);

            UILabel lb2 = new UILabel(jspPage.getContent());
            lb2.setText("<b>已扫描商品：</b>");
            DataGrid grid2 = new DataGrid(jspPage.getContent());
            grid2.setDataSet(dataSet2);
            grid2.getPages().setPageSize(1500);
            ItField it2 = new ItField(grid2);
            DescSpecField col5 = new DescSpecField(grid2, "品名规格", "PartCode_");
            col5.setShortName("");
            StringField col10 = new StringField(grid2, "管理编号", "ManageNo_", 4);
            DoubleField col7 = new DoubleField(grid2, "总数量", "Num_");
            DoubleField col8 = new DoubleField(grid2, "已扫数量", "CheckNum_");
            col8.createText((record1, html) -> {
                double checkNum1 = record1.getDouble("CheckNum_");
                String img = String.format("<img src=\"%s\" style=\"padding-left:0.5em;\">", ImageConfig.tickBC());
                if (checkNum1 > 0) {
                    html.print(String.format("%s %s", checkNum1, img));
                } else {
                    html.print(checkNum1 + "");
                }
            });

            grid2.addLine().addItem(it2, col5);
            grid2.addLine().addItem(col10).setTable(true);
            grid2.addLine().addItem(col7, col8).setTable(true);


            // Only this company code gets the button that makes the order effective, passing the
            // order number to updateStatus1.
            if ("224023".equals(this.getCorpNo())) {
                UIFooter footer = jspPage.getFooter();
                footer.addButton("生效", String.format("TWebTranBCConfig.updateStatus1?TBNo_=%s", key));
            }

            // 提示及成功信息提示
            if (!"".equals(buff.getString("msg"))) {
                jspPage.setMessage(buff.getString("msg"));
                buff.setValue("msg", "");
            }

            // 错误警告
            if (warn) {
                jspPage.addScriptCode(html -> html.print("playWarnVoice();"));
            }
        }
        return jspPage;
    }

    /**
     * Starts an inspection from the modify form. The order number comes from that form's buffer; a
     * failure writes the message back there and returns to it, while success opens check for the
     * order.
     */
    public IPage saveInspection() {
        try (MemoryBuffer buffBC = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String tbNo = buffBC.getString("tbNo");

            ServiceSign svr = TradeServices.TAppInspection.save.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buffBC.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            return new RedirectPage(this, "TWebTranBCConfig.check").put("TBNo_", tbNo);
        }
    }

    /**
     * Starts an inspection for several checked orders. Each item is "orderNo`status", and the
     * HashSet drops duplicates.
     */
    public IPage saveInspectionAll() {
        try (MemoryBuffer buffBC = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC")) {
            String[] items = getRequest().getParameterValues("items");
            if (items == null || items.length == 0) {
                buffBC.setValue("msg", "请勾选需要进行出货复检的销售单");
                return new RedirectPage(this, "TFrmTranBC");
            }

            Set<String> set = new HashSet<>(Arrays.asList(items));
            String tbNo = "";
            for (String item : set) {
                String[] arr = item.split("`");
                tbNo += arr[0] + ",";
                String status = arr[1];
                // Any selected order whose status is not "0" rejects the whole batch before any
                // service call.
                if (!"0".equals(status)) {
                    buffBC.setValue("msg", "请勾选未生效的销售单进行出货复检");
                    return new RedirectPage(this, "TFrmTranBC");
                }
            }

            // The numbers are sent comma-joined with a trailing comma; items "A`0" and "B`0" give
            // "A,B," or "B,A,", depending on the HashSet's iteration order. The same string is
            // passed to check as TBNo_.
            ServiceSign svr = TradeServices.TAppInspection.save.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buffBC.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBC");
            }
            return new RedirectPage(this, "TWebTranBCConfig.check").put("TBNo_", tbNo);
        }
    }

    /**
     * Returns the stock description for a barcode, or the barcode itself when stock has no row for
     * it. A failed service call is rethrown as a WorkingException.
     */
    private String getPartInfo(String barcode) throws WorkingException {
        ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this,
                DataRow.of("Barcode_", barcode));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        } else {
            DataSet dataOut = svr.dataOut();
            if (!dataOut.eof()) {
                return dataOut.getString("Desc_");
            }
        }
        return barcode;
    }

    /**
     * Makes the buffered order effective through the service. On failure the reason goes into this
     * page's buffer and the user returns to check; on success a confirmation goes into the order
     * list's buffer and the user is sent there.
     */
    public IPage updateStatus1() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebTranBCConfig");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC")) {
            String tbNos = jspPage.getValue(buff, "TBNo_");
            ServiceSign svr2 = TradeServices.TAppTranBC.checkBCUpdateStatus1.callLocal(this,
                    DataRow.of("tbNos", tbNos));
            if (svr2.isFail()) {
                final String message = svr2.message();
                buff.setValue("msg", String.format("单据 %s 生效失败，原因：%s", tbNos, message));
                return new RedirectPage(this, "TWebTranBCConfig.check").put("TBNo_", tbNos);
            }

            buff2.setValue("msg", "单据生效成功！");
            return new RedirectPage(this, "TFrmTranBC");
        }
    }

    /**
     * Dispatches the requested function id through the base form's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
