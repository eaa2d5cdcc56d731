package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.pdm.price.ProductPrice;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    // 追加到销售单中
    private void excelAppend_181029(DataSet dataSet, String tbNo)
            throws PartNotFindException, CusNotFindException, WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD.modify")) {
            String key = tbNo;
            try (TFrmTranODRecord obj = new TFrmTranODRecord(this)) {
                DataSet dataOD = obj.open(key);
                // Excel rows are appended only when the order has no detail lines yet; an order
                // that already has lines is rejected in the else branch.
                if (dataOD.eof()) {
                    String cusCode = dataOD.head().getString("CusCode_");
                    boolean cwCtrl = EnableTranDetailCW.isOn(this);
                    // 预先加载全部商品的客户价格
                    GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
                    // Every part code is registered with the price helper before the loop so that
                    // price.of(partCode) below can be served from the prepared set. forEach leaves
                    // the cursor at the end, so first() must run before fetch() walks the rows
                    // again.
                    dataSet.forEach(row -> price.prepare(row.getString("PartCode_")));
                    dataSet.first();
                    while (dataSet.fetch()) {
                        String partCode = dataSet.getString("PartCode_");
                        if (Utils.isEmpty(partCode)) {
                            throw new DataValidateException("商品编号不允许为空，不允许导入，请检查Excel！");
                        }
                        boolean spareStatus = "yes".equals(dataSet.getString("IsFree_"));
                        double num1 = dataSet.getDouble("Num1_");
                        if (num1 <= 0) {
                            throw new DataValidateException("excel中存在件数小于或等于0的商品，不允许导入！");
                        }
                        // 调用服务，查询商品信息
                        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                                DataRow.of("Code_", partCode, "CusCode_", cusCode));
                        if (svr.isFail()) {
                            throw new WorkingException(svr.message());
                        }
                        DataSet data = svr.dataOut();
                        if (data.eof()) {
                            throw new WorkingException(String.format("未查询到商品%s，请检查其是否停用！", partCode));
                        }
                        if (data.getInt("Classify_") == 1) {
                            throw new WorkingException(String.format("商品 %s 为型号商品，不允许导入！", partCode));
                        }
                        // Rows are merged when part code and free-item flag match and SPNo_ is
                        // empty. Only the piece count Num1_ is added, and Num_, SpareNum_ and
                        // OriAmount_ are recomputed after the if/else.
                        boolean isFind = dataOD.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "");
                        // 已存在可合并的商品
                        if (isFind) {
                            // A merged row keeps its existing price, warehouse and remark. Only
                            // the quantity grows.
                            dataOD.setValue("Num1_", dataOD.getDouble("Num1_") + num1);
                        }
                        // 第一次添加
                        else {
                            dataOD.append();
                            // The product defaults are copied first, so the price and discount
                            // lines below can overwrite OriUP_. They also leave GoodUP_ as the
                            // reference price.
                            dataOD.copyRecord(data.current(),
                                    new String[]{"GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Rate1_",
                                            "UPControl_"});
                            // 单价处理（是否存在CC价）
                            dataOD.setValue("OriUP_", price.of(partCode).orGetCCPrice(0.0).orGetLastPrice().orGetBasePrice()
                                    .orElse(dataOD.getDouble("OriUP_")));

                            // Discount_ = OriUP_ / GoodUP_, rounded to two decimals. For example 8
                            // / 10 gives 0.8. If either value is zero, the discount is 1 and no
                            // division by zero can happen.
                            if (dataOD.getDouble("OriUP_") != 0 && dataOD.getDouble("GoodUP_") != 0) {
                                dataOD.setValue("Discount_", Utils.formatFloat("0.##",
                                        dataOD.getDouble("OriUP_") / dataOD.getDouble("GoodUP_")));
                            } else {
                                dataOD.setValue("Discount_", 1);
                            }
                            dataOD.setValue("Num1_", num1);
                            dataOD.setValue("MakeNum_", 0);
                            dataOD.setValue("InNum_", 0);
                            dataOD.setValue("CorpNo_", dataOD.head().getString("CorpNo_"));
                            // The line number is the row's position in the detail set, so it
                            // follows the append order.
                            dataOD.setValue("It_", dataOD.recNo());
                            dataOD.setValue("TBNo_", tbNo);
                            dataOD.setValue("PartCode_", partCode);
                            // When per-line warehouse control is on, the warehouse comes from the
                            // product. Otherwise every line uses the header warehouse.
                            if (cwCtrl) {
                                dataOD.setValue("CWCode_", data.getString("CWCode_"));
                            } else {
                                dataOD.setValue("CWCode_", dataOD.head().getString("WHCode_"));
                            }
                            dataOD.setValue("Final_", false);
                            dataOD.setValue("IsFree_", spareStatus);
                            // The delivery date defaults to the order date plus 3 days.
                            dataOD.setValue("OutDate_", dataOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                            dataOD.setValue("CurStock_", data.getDouble("Stock_"));
                            dataOD.setValue("Remark_", dataSet.getString("Remark_"));
                        }
                        // Rate1_ is forced to at least 1 so Num_ never becomes zero because of a
                        // missing unit rate.
                        if (dataOD.getDouble("Rate1_") == 0) {
                            dataOD.setValue("Rate1_", 1);
                        }
                        // Num_ = Num1_ * Rate1_. For example 3 boxes at 12 per box gives 36 units.
                        dataOD.setValue("Num_", dataOD.getDouble("Num1_") * dataOD.getDouble("Rate1_"));
                        // For a free item the whole quantity counts as spare. Otherwise SpareNum_
                        // is 0.
                        dataOD.setValue("SpareNum_", spareStatus ? dataOD.getDouble("Num_") : 0);
                        // 处理未税金额
                        if (dataOD.getBoolean("IsFree_")) {
                            dataOD.setValue("OriAmount_", 0);
                        } else {
                            dataOD.setValue("OriAmount_", dataOD.getDouble("OriUP_") * dataOD.getDouble("Num_"));
                        }
                    }

                    // All appended rows are saved together here. If the save fails, nothing is
                    // reported as added, and the success message and shopping count are not
                    // written.
                    if (!obj.modify()) {
                        throw new WorkingException(obj.getMessage());
                    }
                    buff.setValue("msg", "添加成功！");
                    // The shopping record is updated with the final number of detail lines.
                    Application.getBean(this, ShoppingImpl.class)
                            .write(TBType.OD, tbNo, dataOD.size());
                } else {
                    throw new WorkingException(String.format("单据 %s 已存在商品，不允许导入！", tbNo));
                }
            }
        }
    }

    /**
     * A null or empty value is treated as "0".
     */
    private String ifNull(String field) {
        if (field == null || "".equals(field)) {
            return "0";
        } else {
            return field;
        }
    }

    // 将商品记录复制到销售订单明细中
    private void copySPtoOD(DataRow record, DataSet dsOD, String product, String currency, String cusCode, String defCurrency, boolean isOrderMenu, boolean cwCtrl, ProductPrice productPrice) throws WorkingException, PartNotFindException, CusNotFindException {
        // The lookup is scoped to the header warehouse, so the stock returned is for that
        // warehouse.
        ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                DataRow.of("Code_", product, "CusCode_", cusCode, "CWCode_", dsOD.head().getString("WHCode_")));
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
        // Rows merge only when part code, free flag and the source document number (SPNo_) all
        // match. Lines from different source documents stay separate.
        boolean isFind = dsOD.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, record.getString("TBNo_"));
        // 已存在可合并的商品
        if (isFind) {
            // When merging, the base-unit quantity Num_ is added. Num1_ is then recomputed from
            // Num_ further down.
            dsOD.setValue("Num_", dsOD.getDouble("Num_") + num);
            dsOD.setValue("SpareNum_", spareStatus ? dsOD.getDouble("Num_") : 0);
        }
        // 第一次添加
        else {
            dsOD.append();

            dsOD.copyRecord(record, new String[]{"Brand_", "Class1_", "Class2_",
                    "Class3_", "Desc_", "Spec_", "Unit_"});
            if (cwCtrl) {
                dsOD.setValue("CWCode_", ds.getString("CWCode_"));
            } else {
                dsOD.setValue("CWCode_", dsOD.head().getString("WHCode_"));
            }
            dsOD.setValue("It_", dsOD.recNo());
            dsOD.setValue("SPNo_", record.getString("TBNo_"));
            dsOD.setValue("PartCode_", record.getString("PartCode_"));
            dsOD.setValue("GoodUP_", record.getDouble("GoodUP_"));
            dsOD.setValue("Discount_", record.getDouble("Discount_"));
            dsOD.setValue("OriUP_", record.getDouble("OriUP_"));
            // In the order menu, a currency other than the default uses the customer's CC price in
            // that currency. That price replaces the copied prices, and the discount becomes 1. A
            // zero price aborts the whole add.
            if (isOrderMenu && !currency.equals(defCurrency)) {
                double oriUP = productPrice.orGetCCPrice(currency, 0.0).get();
                if (oriUP == 0) {
                    throw new WorkingException(String.format("商品 %s 没有该客户 %s 对应币别 %s 的报价单，无法添加！<br/>",
                            record.getString("PartCode_"), cusCode, currency));
                }

                dsOD.setValue("GoodUP_", oriUP);
                dsOD.setValue("OriUP_", oriUP);
                dsOD.setValue("Discount_", 1);
            }
            dsOD.setValue("OutDate_", dsOD.head().getString("OutDate_"));
            dsOD.setValue("IsFree_", record.getBoolean("IsSpare_"));
            dsOD.setValue("Num_", num);
            dsOD.setValue("SpareNum_", spareStatus ? dsOD.getDouble("Num_") : 0);
            dsOD.setValue("Remark_", record.getString("Remark_"));
            dsOD.setValue("CurStock_", ds.getDouble("Stock_"));
            dsOD.setValue("UPControl_", ds.getString("UPControl_"));
        }
        // An empty Unit1_ means the base unit is used, with rate 1. Otherwise the record's unit
        // and rate apply. This runs for merged rows too, so the last record's unit wins.
        if (!"".equals(record.getString("Unit1_"))) {
            dsOD.setValue("Unit1_", record.getString("Unit1_"));
            dsOD.setValue("Rate1_", record.getDouble("Rate1_"));
        } else {
            dsOD.setValue("Unit1_", record.getString("Unit_"));
            dsOD.setValue("Rate1_", 1);
        }
        // Num1_ = Num_ / Rate1_. For example 36 units at rate 12 gives 3.
        dsOD.setValue("Num1_", dsOD.getDouble("Num_") / dsOD.getDouble("Rate1_"));
        // 处理未税金额
        if (dsOD.getBoolean("IsFree_")) {
            dsOD.setValue("OriAmount_", 0);
        } else {
            // Only the order menu rounds the amount through the currency rules for the chosen
            // currency.
            if (isOrderMenu) {
                dsOD.setValue("OriAmount_", currencyRate
                        .formatAmount(this, currency, dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_")));
            } else {
                dsOD.setValue("OriAmount_", dsOD.getDouble("OriUP_") * dsOD.getDouble("Num_"));
            }
        }
        // The row is posted here, so every call leaves dsOD positioned on the row it touched.
        dsOD.post();
    }

    /**
     * Attachment pages share the form id TFrmTranOD and have security enabled. All three entry
     * points must use the same id to reach the same files.
     */
    public IPage uploadFile() throws Exception {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("TFrmTranOD.modify", "修改销售订单");
        build.setFormId("TFrmTranOD");
        build.enableSecurity(true);
        return build.execute();
    }

    public IPage upload() throws IOException, FileUploadException {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmTranOD");
        build.enableSecurity(true);
        return build.upload();
    }

    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmTranOD");
        build.enableSecurity(true);
        return build.deleteFile();
    }

    // 从Excel批量导入销售订单
    public IPage importOD222019() {
        UICustomPage jspPage = new UICustomPage(this);
        // 网页标题
        UIHeader header = jspPage.getHeader();
        // 返回图标
        header.addLeftMenu("TFrmTranOD", "销售订单");
        header.setPageTitle("Excel导入");
        setName("销售订单");
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar)
                .addLine(
                        "注：从excel导入销售订单，请以管理编号做为同一张单的标识,导入销售订单一次不能超过500笔，若是赠品，则在赠品栏填Y！同商品编号不会合并！如果存在相同管理编号的草稿单，相同管理编号的Excel数据也会导入到相同管理编号的草稿单");
        // The form is multipart so the file input can be submitted.
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        // Clicking the import button shows a waiting message. Nothing else is added in the
        // browser.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            // 指定模版编号
            imp.setTemplateId("TFrmTranOD.importOD222019");
            // init() parses the request. The two head flags below decide between exporting the
            // template and importing a file.
            imp.init();
            // 导出模版
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                // Returning null means the template export has already written the response.
                return null;
            }
            // 导入文件
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                // 判断，未选择导入文件时不能执行导入操作
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // 解析Excel
                    DataSet data = imp.readFileData(dataSet.current());
                    // 将数据传递到服务中执行导入
                    AsyncService svr = new AsyncService(this, TradeServices.TAppTranOD.importExcel222019);
                    svr.dataIn().appendDataSet(data);
                    svr.setSubject("批次导入销售订单");
                    svr.exec();

                    new UIText(form).setText("<p>数据读取完成，系统正在后台执行导入，请您稍后在消息管理中查看执行结果，谢谢！</p>");
                }
            }
        } catch (ColumnValidateException err) {
            // 捕获并提示excel的行列坐标
            new UIText(form)
                    .setText(String.format("<p>%s</p>",
                            String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            // Any other failure is shown on the page instead of being thrown.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    public IPage batchActionOrCancel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranOD")) {
            // 选中的单号
            String[] items = this.getRequest().getParameterValues("items");
            // 批次动作或取消
            String status = this.getRequest().getParameter("opera");
            // Without a selection, the form redirects back with a message and calls no service.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择记录，在执行此操作");
                return new RedirectPage(this, "TFrmTranOD");
            }
            DataSet dataSet = new DataSet();
            for (String item : items) {
                dataSet.append();
                dataSet.setValue("TBNo_", item);
            }
            dataSet.head().setValue("status", status);
            // The status "1" means activate. Any other value is reported as a cancel.
            String msg = "1".equals(status) ? "生效成功" : "撤销成功";
            // 调用服务
            ServiceSign svr = TradeServices.TAppTranOD.updateStatusAll.callLocal(this, dataSet);
            if (svr.isFail()) {
                // On failure, the service message replaces the success text in the buffer shown
                // after the redirect.
                msg = svr.dataOut().message();
            }
            buff.setValue("msg", msg);
            return new RedirectPage(this, "TFrmTranOD");
        }
    }

}
