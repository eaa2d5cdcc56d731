/*
 * Renders a barcode-scanning page that adds scanned goods to the user's newest draft document in
 * the shopping cart. execute reads the request and pulls customer, warehouse and document number
 * from the per-user buffer of that document's modify form. It resolves the barcode, part code or
 * lot code to stock entries, then builds a single-item footer form, a multi-match selection grid,
 * or neither. appendBody is the shared path that records the chosen item, loads warehouse stock
 * and posts the detail through TWebShopping.addDetail, with checkRepeat supplying existing AE
 * details. A ScanBarcode object carries the outcome (item or items, quantity, warn and success
 * flags) from the lookup phase to the rendering phase.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.FormQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.PartStockEntityCache;
import site.obvoro.common.stock.entity.PartStockSessionCache;
import site.obvoro.common.trade.ScanBarcode;
import site.obvoro.common.trade.purchase.ShoppingRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes Spring build a fresh form for each lookup, so the request-bound state used
 * in execute is not shared between calls.
 */
@Webform(module = "TOrd", name = "条码扫描", group = MenuGroupEnum.其它工具)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TWebScanBarcode extends CustomForm {

    /**
     * Runs once per request: it first performs whatever action the parameters ask for, then
     * renders the page from the resulting ScanBarcode state. It returns early with only a message
     * when no draft document exists, when a scanned link lacks lotNoInfo, or when the single
     * resolved item has no warehouse rows.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TWebScanBarcode.css");
        jspPage.addScriptFile("js/TWebScanBarcode.js");
        jspPage.addScriptCode(html -> {
            // asyncSacn receives the selector of the scan form built below with id form1, so that
            // id and this selector must stay in step.
            html.println("asyncSacn('content #form1');");
        });

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine("条码扫描");

        DataRow headIn = new DataRow();
        // A missing or non-numeric num falls back to 1, so a plain scan adds one unit.
        headIn.setValue("num", Utils.strToDoubleDef(getRequest().getParameter("num"), 1));
        headIn.setValue("barcode", getRequest().getParameter("barcode"));
        headIn.setValue("barcode1", getRequest().getParameter("barcode1"));
        headIn.setValue("partCode", getRequest().getParameter("partCode"));
        // Boolean.parseBoolean yields false for null or any text other than "true", so an absent
        // checkbox means not a gift and an absent show means normal mode.
        headIn.setValue("spareStatus", Boolean.parseBoolean(getRequest().getParameter("spareStatus")));
        headIn.setValue("show", Boolean.parseBoolean(getRequest().getParameter("show")));

        ScanBarcode scanBarcode = new ScanBarcode();
        scanBarcode.setNum(headIn.getDouble("num"));
        scanBarcode.setBarcode(headIn.getString("barcode"));
        scanBarcode.setPartCode(headIn.getString("partCode"));
        // Holds only the lot code from the barcode1 field; it is used in lot mode alone and never
        // goes through appendBody.
        ScanBarcode lotBarcode = new ScanBarcode();
        lotBarcode.setBarcode(headIn.getString("barcode1"));
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        String corpNo = getCorpNo();

        // The newest cart record decides which document type tb the scan targets; without one
        // there is nothing to append to.
        ShoppingRecord sr = shop.getNewest();
        if (sr == null) {
            jspPage.setMessage("请先确定草稿订单，再执行条码扫描");
            return jspPage;
        }
        String tb = sr.getTb();
        String cwCode;
        String tbNo;
        // The buffer key is built from the document type, e.g. tb BE gives TFrmTranBE.modify, so
        // the values read here are those the document's edit form stored for this user. The
        // try-with-resources closes the buffer after reading and after clearing msg.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), String.format("TFrmTran%s.modify", tb))) {
            scanBarcode.setCusCode(jspPage.getValue(buff, "cusCode"));
            cwCode = jspPage.getValue(buff, "cwCode");
            tbNo = jspPage.getValue(buff, "tbNo");
            String msg = jspPage.getValue(buff, "msg");
            // A pending message is shown once and then blanked so it does not reappear on the next
            // scan.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        String barcode = scanBarcode.getBarcode();
        String partCode = scanBarcode.getPartCode();
        String cusCode = scanBarcode.getCusCode();

        try {
            // A partCode parameter means an item was already picked, so barcode lookup is skipped
            // and the part is fetched directly.
            if (!Utils.isEmpty(partCode)) {
                PartStockSessionCache session = Application.getBean(PartStockSessionCache.class);
                // isScan, passed to appendBody next, is true only when the request carries no num
                // parameter; the footer form below always sends num, so its posts arrive with
                // isScan false and skip the AE duplicate check and stock fill.
                PartStockEntityCache part = session.getByPartCode(this, cusCode, partCode);
                // 添加明细，或显示商品对话框
                appendBody(jspPage, part, tb, cwCode, Utils.isEmpty(getRequest().getParameter("num")), scanBarcode);
            } else {
                // Lookups run only when the button named submit was posted; a plain page load just
                // renders the empty scan form.
                if (getRequest().getParameter("submit") != null) {
                    // 指定帐套改为商品批号条码扫描录入销售数据
                    if ("224023".equals(corpNo) && headIn.getBoolean("show")) {
                        // In lot mode the product barcode takes priority; the lot field is
                        // consulted only when the barcode is empty.
                        if (!Utils.isEmpty(scanBarcode.getBarcode())) {
                            PartStockSessionCache session = Application.getBean(PartStockSessionCache.class);
                            // A barcode may match several stock entries, so the result is a list.
                            List<PartStockEntityCache> found = session.getByBarcode(this, cusCode, barcode);
                            if (found.isEmpty()) {
                                jspPage.setMessage(String.format("商品条码%s不存在！", escapeHtml(barcode)));
                                scanBarcode.setWarn(true);
                            }
                            // An empty result also reaches the else branch, leaving an empty items
                            // list, so the selection grid renders with no rows.
                            if (found.size() == 1) {
                                PartStockEntityCache part = found.get(0);
                                // A box barcode turns the quantity into the box count, e.g. a box
                                // of 12 sets num to 12 instead of the default 1.
                                if (part.BoxCode_.equals(barcode)) {
                                    scanBarcode.setNum(part.BoxNum_);
                                }
                                // 添加明细，或显示商品对话框
                                appendBody(jspPage, part, tb, cwCode, true, scanBarcode);
                            } else {
                                // Several matches are turned into records for the selection grid
                                // instead of being added.
                                List<PartStockEntityCache.PartStockRecord> records = found.stream()
                                        .map(PartStockEntityCache::asPartInfoRecord).collect(Collectors.toList());
                                scanBarcode.setItems(records);
                            }
                            // The raw matches are also kept as a DataSet, which the grid reads for
                            // Code_, Desc_, Spec_, OriUP_, Unit_ and Stock_.
                            DataSet dataSet = new DataSet();
                            found.forEach(item -> dataSet.createDataRow().loadFromEntity(item));
                            scanBarcode.setDataSet(dataSet);
                        } else if (!Utils.isEmpty(lotBarcode.getBarcode())) {
                            String barcode1 = lotBarcode.getBarcode();
                            String lotNo = "";
                            // Text containing http is treated as a link and accepted only if it
                            // contains lotNoInfo. The lot number is everything after the first
                            // '=', so a scanned value ending in ?lotNo=L001 yields L001. Any other
                            // text is used whole as the lot number.
                            if (barcode1.contains("http")) {
                                if (barcode1.indexOf("lotNoInfo") == -1) {
                                    jspPage.setMessage("您扫描的二维码不是批号二维码，请重新扫描");
                                    return jspPage;
                                }
                                lotNo = barcode1.substring(barcode1.indexOf('=') + 1, barcode1.length());
                            }else {
                                lotNo =  barcode1;
                            }
                            // The service appends the detail together with its lot details to the
                            // document tbNo read from the buffer.
                            ServiceSign svr = StockServices.SvrLotNo.appendBodyAndLotNoDetail.callLocal(this, DataRow.of("LotNo_", lotNo, "TBNo_", tbNo));
                            if (svr.isFail())
                                jspPage.setMessage(svr.dataOut().message());
                            else {
                                jspPage.setMessage("添加批号商品成功！");
                                // On success the cart record is written for an AH document with
                                // tbNo and the number of rows returned.
                                shop.write(TBType.AH, tbNo, svr.dataOut().size());
                            }
                        } else {
                            scanBarcode.setWarn(true);
                            jspPage.setMessage("条码不允许为空！");
                        }


                    } else {
                        if ("".equals(scanBarcode.getBarcode())) {
                            scanBarcode.setWarn(true);
                            jspPage.setMessage("条码不允许为空！");
                        } else {
                            // Same lookup as the lot-mode branch: no match warns, one match goes
                            // straight to appendBody, several matches fill the selection grid.
                            PartStockSessionCache session = Application.getBean(PartStockSessionCache.class);
                            List<PartStockEntityCache> found = session.getByBarcode(this, cusCode, barcode);
                            if (found.isEmpty()) {
                                jspPage.setMessage(String.format("商品条码%s不存在！", escapeHtml(barcode)));
                                scanBarcode.setWarn(true);
                            }
                            if (found.size() == 1) {
                                PartStockEntityCache part = found.get(0);
                                if (part.BoxCode_.equals(barcode)) {
                                    scanBarcode.setNum(part.BoxNum_);
                                }
                                // 添加明细，或显示商品对话框
                                appendBody(jspPage, part, tb, cwCode, true, scanBarcode);
                            } else {
                                List<PartStockEntityCache.PartStockRecord> records = found.stream()
                                        .map(PartStockEntityCache::asPartInfoRecord).collect(Collectors.toList());
                                scanBarcode.setItems(records);
                            }
                            DataSet dataSet = new DataSet();
                            found.forEach(item -> dataSet.createDataRow().loadFromEntity(item));
                            scanBarcode.setDataSet(dataSet);
                        }
                    }
                }
            }
        } catch (CusNotFindException | DataValidateException | WorkingException e) {
            // Lookup failures become the page message and set warn, so the page still renders and
            // the device alert below fires.
            jspPage.setMessage(e.getMessage());
            scanBarcode.setWarn(true);
        }

        // 条码扫描页面
        UIDiv scanBox = new UIDiv(jspPage.getContent());
        scanBox.setCssClass("scanBox");
        UIForm form = new UIForm(scanBox);
        form.setId("form1");
        // 指定帐套改为商品批号条码扫描录入销售数据
        if ("224023".equals(corpNo) && headIn.getBoolean("show")) {
            // Keeping show=true in the action keeps the next submission in lot mode.
            form.setAction("TWebScanBarcode?show=true");
        } else {
            form.setAction("TWebScanBarcode");
        }
        // 跳回到订单
        form.addHidden("tb", tb);
        // 商品条码输入框
        UIDiv barcodeDiv = new UIDiv(form);
        new UILabel(barcodeDiv).setFor("barcode").setText("条码：");
        UIInput barcodeInput = new UIInput(barcodeDiv);
        // The input is refilled with the last scanned barcode, and clicking selects it so the next
        // scan overwrites it.
        barcodeInput.setValue(scanBarcode.getBarcode()).setInputType("search");
        barcodeInput.setName("barcode").setPlaceholder("仅支持条码扫描");
        barcodeInput.setCssClass("barcode").setId("barcode")
                .setCssProperty("autocomplete", "off")
                .setCssProperty("onclick", "select()");
        // 指定帐套改为商品批号条码扫描录入销售数据
        if ("224023".equals(corpNo) && headIn.getBoolean("show")) {

            UIDiv lotDiv = new UIDiv(form);
            new UILabel(lotDiv).setFor("barcode").setText("批号：");
            UIInput lotInput = new UIInput(lotDiv);
            lotInput.setValue(lotBarcode.getBarcode()).setInputType("search");
            lotInput.setName("barcode1").setPlaceholder("仅支持批号条码扫描");
            lotInput.setCssClass("barcode").setId("barcode1")
                    .setCssProperty("autocomplete", "off")
                    .setCssProperty("onclick", "select()");
        }
        // 输入指定数量条码
        if ("202002".equals(corpNo) && ("BE".equals(tb) || "AI".equals(tb))) {
            // Only for corporation 202002 on BE or AI documents, a quantity field defaulting to 1
            // is posted as spNum.
            UIDiv SpNumDiv = new UIDiv(form);
            SpNumDiv.setCssProperty("style", "margin: 1em;");
            new UILabel(SpNumDiv).setFor("spNum").setText("数量");
            UIInput SpNumInput = new UIInput(SpNumDiv);
            SpNumInput.setValue("1").setName("spNum").setId("spNum").setCssClass("barcode");
            SpNumInput.setInputType("search");
            SpNumInput.setPlaceholder("促销扫描数量");
        }

        // 是否赠品
        UIDiv free = new UIDiv(form);
        free.setCssClass("free");
        new UILabel(free).setFor("spare").setText("赠品：");
        UISpan switchSpan = new UISpan(free);
        switchSpan.setCssClass("switch");
        UIInput spareInput = new UIInput(switchSpan);
        spareInput.setName("spareStatus").setInputType("checkbox");
        spareInput.setValue("true").setId("spare");
        // The gift switch keeps the previous spareStatus, so consecutive scans stay gifts until it
        // is switched off.
        if (headIn.getBoolean("spareStatus")) {
            spareInput.setChecked(true);
        }
        new UILabel(switchSpan).setFor("spare").setText("<span></span>");

        // 确定
        new UIButton(form).setName("submit").setText("确定").setValue("submit").setCssClass("submit");

        String device = getClient().getDevice();
        // The footer form appears only when one item was resolved through appendBody, which sets
        // item but not items; a multi-match result sets items only and goes to the grid branch
        // instead.
        if (scanBarcode.getItems() == null && scanBarcode.getItem() != null) {
            //添加底部盒子显示商品信息
            UIDiv footerDiv = new UIDiv(scanBox);
            footerDiv.setCssClass("footer-form");
            UIForm uiForm = new UIForm(footerDiv);
            uiForm.setId("form2");
            // 指定帐套改为商品批号条码扫描录入销售数据
            if ("224023".equals(corpNo) && headIn.getBoolean("show")) {
                uiForm.setAction("TWebScanBarcode?show=true");
            } else {
                uiForm.setAction("TWebScanBarcode");
            }
            // Posting this form carries partCode, so the next request takes the partCode branch
            // with num present.
            uiForm.addHidden("partCode", scanBarcode.getPartCode());
            uiForm.addHidden("barcode", scanBarcode.getBarcode());
            uiForm.addHidden("spareStatus", headIn.getString("spareStatus"));
            uiForm.addHidden("modifyNum", "true");
            UIDiv remarkDiv = new UIDiv(uiForm);
            new UISpan(remarkDiv).setText("备注：");
            new UIInput(remarkDiv).setName("remark");
            new UISpan(uiForm).setText("数量：");
            new UISpan(uiForm).setText("<a id='reduce' style='width: 3em'>-</a>").setCssClass("reducelabel");
            UIInput num = new UIInput(uiForm);
            // The quantity is the double as text, e.g. 1.0; the reduce and add links next to it
            // are handled by page script.
            num.setValue(String.valueOf(scanBarcode.getNum())).setName("num").setId("num").setCssProperty("required", "required");
            new UISpan(uiForm).setText("<a id='add' style='width: 3em'>+</a>").setCssClass("reducelabel");
            new UIButton(uiForm).setText("保存");
            // 销售出库可以执行订单变更
            if (TBType.BE.name().equals(tb)) {
                // Only BE documents offer the change link.
                new UIUrl(uiForm).setSite(String.format("TWebShopping.updateDetail?code=%s", tb)).setText("变更").setCssProperty("style", "float: left;");
            }

            //组成部分信息盒子
            UIGroupBox componentBox = new UIGroupBox(jspPage.getContent());
            componentBox.setId("component1");
            //商品信息
            UIDiv cardInfo = new UIDiv(componentBox);
            cardInfo.setCssClass("cardInfo");
            new UILabel(cardInfo).setText("商品信息");
            PartStockEntityCache.PartStockRecord partInfo = scanBarcode.getItem();
            new UIDiv(cardInfo).setText(String.format("品名规格：%s", partInfo.getDescSpec())).setCssProperty("role", "line");
            new UIDiv(cardInfo).setText(String.format("价格：%s", partInfo.getListUP())).setCssProperty("role", "line");
            new UIDiv(cardInfo).setText(String.format("单位：%s", partInfo.getUnit())).setCssProperty("role", "line");
            //存仓库信息
            UIDiv cwCodeInfo = new UIDiv(componentBox);
            cwCodeInfo.setCssClass("cardInfo");
            DataSet cwCodeList = scanBarcode.getCWCode_list();
            // Without warehouse rows the page returns here, before the warning and success script
            // further down is added.
            if (cwCodeList == null || cwCodeList.eof())
                return jspPage;
            for (DataRow record : cwCodeList.records()) {
                // Default_ is compared as text; the matching warehouse is labelled as the main
                // one.
                if ("true".equals(record.getString("Default_"))) {
                    new UIDiv(cwCodeInfo).setText(String.format("%s(主仓)：%s", record.getString("CWCode_"), record.getString("Stock_")));
                } else
                    new UIDiv(cwCodeInfo).setText(String.format("%s：%s", record.getString("CWCode_"), record.getString("Stock_")));
            }
        } else if (scanBarcode.getItems() != null && scanBarcode.getItem() == null) {
            // Shown when several stock entries matched; each row offers a checkbox for bulk adding
            // and a link for picking one part.
            DataGrid grid = new DataGrid(jspPage.getContent());
            DataSet dataSet = scanBarcode.dataSet();
            grid.setDataSet(dataSet);
            //第零列选择
            StringField col1 = new StringField(grid, "选择", "chkPartCode", 2);
            col1.setShortName("");
            col1.setAlign("center");
            col1.createText((row, html) -> {
                // The checkbox value is the part code, collected under the name chkPartCode for
                // the bulk add below.
                html.println("<input type='checkbox' name='chkPartCode' value='%s'/>", row.getString("Code_"));
            });

            //第一列 序号
            ItField col2 = new ItField(grid);
            //第二列
            StringField col3 = new StringField(grid, "品名规格", "Code_", 4);
            col3.setAlign("center");
            col3.createText((row, html) -> {
                String desc_spec = "";
                String spec = row.getString("Spec_");
                String desc = row.getString("Desc_");
                // A blank spec shows the description alone; otherwise both are joined with a
                // full-width comma, e.g. Bolt and M6 give Bolt，M6.
                desc_spec = spec.trim().isEmpty() ? desc : desc + "，" + spec;
                html.println("<a href='PartInfo?code=%s'>%s</a>", row.getString("Code_"), desc_spec);
            });
            // 价格
            StringField col4 = new StringField(grid, "价格", "Code_", 2);
            col4.setAlign("right");
            col4.createText((row, html) -> {
                html.println("<fmt:formatNumber pattern='#,##0.##'>%s</fmt:formatNumber>", row.getDouble("OriUP_"));
            });
            // 单位
            new StringField(grid, "商品单位", "Unit_", 2).setAlign("center");
            //库存
            DoubleField col6 = new DoubleField(grid, "账面库存", "Stock_", 2);
            col6.createText((row, html) -> {
                html.println("<fmt:formatNumber pattern='#,##0.##'>%s</fmt:formatNumber>", row.getDouble("Stock_"));
            });
            // 第七列，操作
            StringField col7 = new StringField(grid, "操作", "Code_", 2);
            col7.setAlign("center");
            col7.createText((row, html) -> {
                // In lot mode the second selectPart argument is the text true, otherwise an empty
                // string.
                if ("224023".equals(corpNo) && headIn.getBoolean("show")) {
                    html.println("<a href='javascript:selectPart(\"%s\",\"%s\")'>选择</a>", row.getString("Code_"), headIn.getBoolean("show"));
                } else {
                    html.println("<a href='javascript:selectPart(\"%s\",\"\")'>选择</a>", row.getString("Code_"));
                }
            });

            // 如果为phone，显示简单商品信息
            if (getClient().isPhone()) {
                // 价格与单位合并显示
                StringField col8 = new StringField(grid, "价格", "Code_", 2);
                // On phones extra fields are created and the grid is laid out in two lines: select
                // with name, then price with unit, stock and action.
                col8.setShortName("");
                col8.createText((row, html) -> {
                    html.println("价格：<span class='formatNum'>%s</span>/%s", row.getDouble("OriUP_"), row.getString("Unit_"));
                });
                // 到第一列
                col3.setShortName("");
                //第二列
                col1 = new StringField(grid, "选择", "chkPartCode", 2);
                col1.setShortName("");
                col1.setAlign("center");
                col1.createText((row, html) -> {
                    html.println("<input type='checkbox' name='chkPartCode' value='%s'/>", row.getString("Code_"));
                });

                // 到第二列
                col7 = new StringField(grid, "操作", "Code_", 2);
                col7.setShortName("");
                col7.createText((row, html) -> {
                    if ("224023".equals(corpNo) && headIn.getBoolean("show")) {
                        html.println("<a href='javascript:selectPart(\"%s\",\"%s\")'>选择</a>", row.getString("Code_"), headIn.getBoolean("show"));
                    } else {
                        html.println("<a href='javascript:selectPart(\"%s\",\"\")'>选择</a>", row.getString("Code_"));
                    }
                });

                col7.setAlign("right");

                grid.addLine().addItem(col1, col3);
                grid.addLine().addItem(col8, col6, col7).setTable(true);
            } else {
                // On other devices the table is set up by initTable in page script.
                jspPage.addScriptCode((html) -> {
                    html.println("initTable();");
                });
            }

            //全选操作
            UIDiv operaBottom = new UIDiv(scanBox);
            operaBottom.setCssClass("opera-bottom");
            UIInput selectAll = new UIInput(operaBottom);
            selectAll.setValue("").setId("selectAll").setCssProperty("onclick", "selectItems(\"chkPartCode\")");
            selectAll.setInputType("checkbox");
            new UILabel(operaBottom).setFor("selectAll").setText("全选");

            // The document type is passed to addShopping so the checked parts go to the same
            // document.
            new UIUrl(operaBottom).setSite(String.format("javascript:addShopping('%s')", tb)).setText("加入单据明细");
        }

        // The warn flag drives a device-specific alert: android gets a script call with the
        // message, phone, iphone and weixin get a hidden autoplaying warning sound, and other
        // devices get neither.
        if (scanBarcode.getWarn()) {
            if ("android".equals(device)) {
                jspPage.addScriptCode((html) -> {
                    html.println("showWarning(Application.message);");
                });
            }
            if ("phone".equals(device) || "iphone".equals(device) || "weixin".equals(device)) {
                new UIDiv(jspPage.getContent()).setText("<audio controls='controls' autoplay='autoplay' hidden='true'><source src='music/warn.mp3' type='audio/mpeg'></audio>");
            }
        }
        // Success is set only after appendBody reached TWebShopping.addDetail, so the sound plays
        // only when a detail was posted.
        if (scanBarcode.getSuccess()) {
            jspPage.addScriptCode(((html) -> {
                html.print("playSuccessVoice();");
            }));
        }
        return jspPage;
    }

    /**
     * Records part as the chosen item, reads its warehouse stock and adds it to the document
     * through TWebShopping.addDetail, which gets its input via request attributes. For AE
     * documents reached by scan it first downloads the existing details; a part already present is
     * not added again and only its quantity is shown. IOException becomes a warning message; other
     * failures propagate to execute.
     */
    private void appendBody(UICustomPage jspPage, PartStockEntityCache part, String tb, String cwCode,
                            boolean isScan, ScanBarcode scanBarcode) throws Exception {
        try {
            DataSet dataSetAE = new DataSet();
            PartStockEntityCache.PartStockRecord item = part.asPartInfoRecord();
            // The item is placed in the request so the form called below can read it.
            getRequest().setAttribute("item", item);
            scanBarcode.setPartCode(part.Code_);
            scanBarcode.setItem(item);
            jspPage.add("partCode", part.Code_);
            jspPage.add("num", scanBarcode.getNum());
            // 若为AE单据，先读取已有明细
            if (TBType.AE.name().equals(tb) && isScan) {
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), String.format("TFrmTran%s.modify", tb))) {
                    String tbNo = buff.getString("tbNo");
                    // 查看是否重复商品
                    dataSetAE = checkRepeat(tbNo);
                }
            }
            ServiceSign svr = StockServices.TAppStockCW.Display.callLocal(this, DataRow.of("PartCode_", part.Code_));
            if (svr.isFail()) {
                // A failed stock query aborts before anything is added; execute catches the
                // WorkingException.
                throw new WorkingException(svr.message());
            }
            DataSet stockDs = svr.dataOut();
            double stock = 0;
            // The loop keeps the Stock_ of the row whose CWCode_ equals the buffer's cwCode, and
            // only for scanned AE documents; with no match stock stays 0.
            while (stockDs.fetch()) {
                // 若为AE单据，取当前仓别的库存
                if (TBType.AE.name().equals(tb) && stockDs.getString("CWCode_").equals(cwCode) && isScan) {
                    stock = stockDs.getDouble("Stock_");
                }
            }
            // 查找商品，处理商品显示对话框
            scanBarcode.setCWCode_list(stockDs);
            // 查看是否重复商品
            if (dataSetAE.locate("PartCode_", part.Code_)) {
                // A duplicate part returns early, without posting and without setting success,
                // showing NewStock_ from the existing row as the quantity.
                scanBarcode.setNum(dataSetAE.getDouble("NewStock_"));
                return;
            }
            // 调用购物车添加明细
            getRequest().setAttribute("tb", tb);
            // These attributes are the inputs for the call below; Num is read back from the
            // request after it returns.
            getRequest().setAttribute("OutJson", false);
            FormQuery.call(this, "TWebShopping.addDetail");
            scanBarcode.setSuccess(true);
            // 取回明细数量
            if (getRequest().getAttribute("Num") != null) {
                // The cast requires the called form to store Num as an Integer.
                int num = (Integer) getRequest().getAttribute("Num");
                scanBarcode.setNum(num);
            }
            // 若为AE单据，则直接填充库存
            if (TBType.AE.name().equals(tb) && isScan) {
                // For a scanned AE document the warehouse stock overwrites the returned quantity,
                // e.g. stock 8 in warehouse cwCode shows 8.
                scanBarcode.setNum(stock);
            }
            // 返回消息
            jspPage.setMessage(getParam("message", ""));
        } catch (IOException e) {
            jspPage.setMessage(e.getMessage());
            scanBarcode.setWarn(true);
        }
    }

    /**
     * Escapes the barcode echoed in messages. The ampersand is replaced first so the entities
     * added later are not escaped again, e.g. <a&b> becomes &lt;a&amp;b&gt;; null gives an empty
     * string.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Downloads the AE document tbNo so appendBody can locate PartCode_ in it; a failed call
     * becomes a WorkingException.
     */
    private DataSet checkRepeat(String tbNo) throws WorkingException {
        ServiceSign svr = StockServices.TAppTranAE.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut();
    }

    /**
     * Dispatches function calls through the base class's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
