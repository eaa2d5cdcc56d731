package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.phone.Block102;
import cn.cerc.ui.phone.Block106;
import cn.cerc.ui.phone.Block108;
import cn.cerc.ui.phone.Block112;
import cn.cerc.ui.phone.Block604;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.FileUtils;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.ExternalUrl;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.other.UIImageList;
import site.obvoro.common.ui.other.UploadView;
import site.obvoro.common.ui.page.JspPage;
import site.obvoro.common.ui.page.UIPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TOrd", name = "电商订单代发", group = MenuGroupEnum.选购菜单)
@Permission("sell.order.wholesale")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmTradeMall extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(FrmTradeMall.class);
    private static final Map<String, String> items = new LinkedHashMap<>();

    static {
        items.put("-2", "所有状态");
        items.put("0", "待接单");
        items.put("1", "已接单");
        items.put("2", "已发货");
        items.put("3", "<font color=\"red\">已失效</font>");
        items.put("4", "已确认收货");
    }

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("网单代发");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请根据店里的库存情况进行发货");
        section1.addLine("请依照订单商品全部发货给客户");
        section1.addLine("发货之后请填写订单的物流信息");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeMall")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });
            // 查询单据数据
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search
                    .templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
            for (String key : items.keySet()) {
                statusMap.put(key, items.get(key));
            }
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("订单状态", "Status_").toMap(statusMap)));
            // default value
            search.dataRow().setValue("Status_", "0");

            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            // default value
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = TradeServices.SvrTradeMall.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 表体内容
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            StringField col1 = new StringField(grid, "订单单号", "TBNo_", 4);
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("FrmTradeMall.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("supCorpNo", record.getString("SupCorpNo_"));
            });
            new DateField(grid, "订单日期", "TBDate_").setAlign("center");
            new DoubleField(grid, "订单金额", "TOriAmount_", 3);
            new DoubleField(grid, "分成金额", "MarAmount_", 4);
            RadioField col4 = new RadioField(grid, "订单状态", "Status_", 4);
            col4.add("待接单", "已接单", "已发货", "已失效").setAlign("center");
            new StringField(grid, "物流公司", "Logistics_", 4);
            new StringField(grid, "快递单号", "FastMail_", 6);
            new StringField(grid, "上游简称", "SupName_", 6);
            new StringField(grid, "备注", "Remark_", 10);

            // 数据汇总
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("MarAmount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据汇总");
            new StrongItem(section2).setName("分成金额").setValue(sum.getDouble("MarAmount_"));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage execute_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("网单代发");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeMall")) {
            // 查询单据数据
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmTradeMall").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search
                    .templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // 订单状态
            search.addBlock(style.getString("单据状态", "Status_")
                    .toMap(items).placeholder("请点击选择单据状态"));
            // default value
            search.dataRow().setValue("Status_", "0");

            search.addBlock(style.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            // default value
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("TBDate_To", new FastDate().getDate());

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = TradeServices.SvrTradeMall.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
            while (dataOut.fetch()) {
                UrlRecord url = new UrlRecord();
                url.setName(dataOut.getString("TBNo_"));
                url.setSite("FrmTradeMall.modify");
                url.putParam("tbNo", dataOut.getString("TBNo_"));
                url.putParam("supCorpNo", dataOut.getString("SupCorpNo_"));
                Block604 card = new Block604(box2);
                card.getTitle().setText(String.format("<a href='%s'>%s</a>", url.getUrl(), url.getName()));
                // 子内容 1
                card.addItem("订单日期", dataOut.getFastDate("TBDate_").getDate());
                // 子内容 2
                card.addItem("订单金额", dataOut.getDouble("TOriAmount_"));
                // 子内容 3
                card.addItem("分成金额", dataOut.getDouble("MarAmount_"));
                // 子内容 4
                card.addItem("订单状态", items.get(dataOut.getString("Status_")));
            }

            // 工具条
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 第一个标题栏目
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("请根据店里的库存情况进行发货");
            section1.addLine("请依照订单商品全部发货给客户");
            section1.addLine("发货之后请填写订单的物流信息");
            section1.addLine("上游确认客户收货自动计算分成");

            // 数据汇总
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("MarAmount_");
            sum.run();

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption("数据汇总");
            new StrongItem(section2).setName("分成金额").setValue(sum.getDouble("MarAmount_"));

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTradeMall", "网单代发");
        header.setPageTitle("接单操作");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeMall.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的网单单号");
                return jspPage;
            }

            jspPage.addScriptFile("js/ord/oc/FrmTradeMall.js");

            jspPage.appendContent(html -> {
                html.println("<div id='notSendRemark' style='display: none;'>");
                html.println("<br/>");
                html.println("<form method='post' action='FrmTradeMall.accept'>");
                html.println("<div>");
                html.println("备注：<input id='remark' name='remark' placeholder='请输入不安装备注' />");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button type='submit'>确认</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            if (Utils.isEmpty(supCorpNo)) {
                jspPage.setMessage("缓存出错，找不到上游的公司编号");
                return jspPage;
            }

            // 订单调用
            ServiceSign svr = TradeServices.SvrTradeMall.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "SupCorpNo_", supCorpNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 表体内容
            DataSet dataOut = svr.dataOut();
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");

            StringField col1 = new StringField(grid, "品名规格", "descSpec", 12);
            col1.setShortName("");
            col1.createText((record, html) -> {
                String descSpec = record.getString("Desc_");
                String spec = record.getString("Spec_");
                if (!"".equals(spec)) {
                    descSpec += "," + spec;
                }
                String readmeUrl = record.getString("ReadmeUrl_");
                if (!"".equals(readmeUrl)) {
                    ExternalUrl url = new ExternalUrl(readmeUrl);
                    html.println("<a href=\"%s\"><img src=\"%s\"></a>", url.getUrl(), ImageConfig.TAOBAO());
                }
                html.println(descSpec);
            });
            new DoubleField(grid, "数量", "Num_", 4);
            new DoubleField(grid, "订单价", "OriUP_", 4);
            new DoubleField(grid, "进货价", "GoodUP_", 4);
            new DoubleField(grid, "毛利", "Profit_", 4);

            // 右边内容
            initRightSide(jspPage, dataOut, supCorpNo);

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    private void initRightSide(UIPage jspPage, DataSet dataOut, String supCorpNo) {
        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 基本信息
        DataRow record = dataOut.head();
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.setCaption("订单信息");
        section1.addLine("网上单号：%s", record.getString("ManageNo_"));
        section1.addLine("单据日期：%s", record.getFastDate("TBDate_"));
        // 增加订单备注信息
        section1.addLine("订单备注：%s", record.getString("Remark_"));

        // 收件信息
        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption("收货信息");
        section2.addLine("收货人员：%s", record.getString("Contact_"));
        section2.addLine("联系电话：%s %s", record.getString("Tel_"), record.getString("Mobile_"));
        section2.addLine("收货地址：%s", record.getString("Address_"));

        // 订单状态信息
        int TMallStatus = record.getInt("TMallStatus_");
        UISheetHelp section3 = new UISheetHelp(toolbar);
        UIFooter footer = jspPage.getFooter();
        switch (TMallStatus) {
            case 0:
                section1.addLine("订单状态：%s", "待接单");
                section3.addLine("截止时间：%s", record.getString("DeadLine_"));
                footer.addButton("接单", "FrmTradeMall.accept");
                if ("171005".equals(supCorpNo)) {
                    footer.addButton("接单不安装", "javascript:acceptOC();");
                }
                footer.addButton("拒单", "FrmTradeMall.refuse");
                break;
            case 1:
                section3.addLine("订单状态：%s", "已接单");
                footer.addButton("快递发货", "FrmTradeMall.delivery");
                footer.addButton("自行发货", "FrmTradeMall.selfLogistics");
                footer.addButton("撤单", "FrmTradeMall.revoked");
                break;
            case 2:
                section1.addLine("订单状态：%s", "已发货");
                boolean selfdelivery = record.getBoolean("Selfdelivery_");
                if (selfdelivery) {
                    section3.addLine("发货方式：%s", record.getString("Logistics_"));
                    int imageNum = record.getInt("ImageNum_");
                    section3.addLine("附件数量：%s", imageNum > 0 ? imageNum : "（无）");
                } else {
                    section3.addLine("物流公司：%s", record.getString("Logistics_"));
                    section3.addLine("物流单号：%s", record.getString("FastMail_"));
                }
                footer.addButton("确认已收货", "FrmTradeMall.confirm");
                footer.addButton("附件", "FrmTradeMall.listing");
                break;
            case 3:
                section1.addLine("订单状态：%s", "已失效");
                break;
            case 4:
                section1.addLine("订单状态：已确认收货");
                break;
        }
    }

    public IPage modify_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTradeMall", "网单代发");
        header.setPageTitle("接单操作");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeMall.modify")) {
            jspPage.addScriptCode(html -> html.print("block301_showDescSpec();"));

            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的网单单号");
                return jspPage;
            }

            jspPage.addScriptFile("js/ord/oc/FrmTradeMall.js");

            jspPage.appendContent(html -> {
                html.println("<div id='notSendRemark' style='display: none;'>");
                html.println("<br/>");
                html.println("<form method='post' action='FrmTradeMall.accept'>");
                html.println("<div>");
                html.println("备注：<input id='remark' name='remark' placeholder='请输入不安装备注' />");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button type='submit'>确认</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            if (Utils.isEmpty(supCorpNo)) {
                jspPage.setMessage("缓存出错，找不到上游的公司编号");
                return jspPage;
            }

            LocalService svr = new LocalService(this, TradeServices.SvrTradeMall.download.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("SupCorpNo_", supCorpNo);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 表体内容
            DataSet dataOut = svr.dataOut();
            DataRow record = dataOut.head();

            // 订单信息
            setTradeInfo(jspPage, record);

            // 收货信息
            setReceiptInfo(jspPage, record);

            // 状态信息
            setStatusInfo(jspPage, record, supCorpNo);

            // 商品信息
            setPartInfo(jspPage, dataOut, supCorpNo);

            // 右边内容
            setRightInfo(jspPage);

            String msg = jspPage.getValue(buff, "msg");
            int TMallStatus = record.getInt("TMallStatus_");
            if (TMallStatus == 3) {
                msg = record.getString("Remark_");
            }
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 清除消息
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    private void setTradeInfo(UICustomPage jspPage, DataRow record) {
        // 标题
        Block102 title = new Block102(jspPage.getContent());
        title.getTitle().setText("订单信息");
        // 内容
        UIGroupBox box = new UIGroupBox(jspPage.getContent());
        // 内容1
        new Block112(box).setLeftText("网上单号：").setRightText(record.getString("ManageNo_"));
        // 内容2
        new Block112(box).setLeftText("单据日期：").setRightText(record.getFastDate("TBDate_").getDate());
        // 内容3
        String remark = record.getString("Remark_");
        new Block112(box).setLeftText("订单备注：").setRightText("".equals(remark) ? "（无）" : remark);
    }

    private void setReceiptInfo(UICustomPage jspPage, DataRow record) {
        // 标题
        Block102 title = new Block102(jspPage.getContent());
        title.getTitle().setText("收货信息");
        // 内容
        UIGroupBox box = new UIGroupBox(jspPage.getContent());
        // 内容1
        new Block112(box).setLeftText("收货地址：").setRightText(record.getString("Address_"));
        // 内容2
        new Block112(box).setLeftText("收件人员：").setRightText(record.getString("Contact_"));
        // 内容3
        new Block112(box).setLeftText("联系电话：").setRightText("%s %s",
                record.getString("Tel_"), record.getString("Mobile_"));
    }

    private void setStatusInfo(UICustomPage jspPage, DataRow record, String supCorpNo) {
        // 标题
        Block102 title = new Block102(jspPage.getContent());
        title.getTitle().setText("状态信息");
        // 内容
        UIGroupBox box = new UIGroupBox(jspPage.getContent());
        int TMallStatus = record.getInt("TMallStatus_");
        UIFooter footer = jspPage.getFooter();
        switch (TMallStatus) {
            case 0:
                // 内容1
                new Block112(box).setLeftText("订单状态：").setRightText("待接单");
                // 内容2
                new Block112(box).setLeftText("截止时间：").setRightText(record.getString("DeadLine_"));
                // 底部按钮
                footer.addButton("接单", "FrmTradeMall.accept");
                if ("171005".equals(supCorpNo)) {
                    footer.addButton("接单不安装", "javascript:acceptOC();");
                }
                footer.addButton("拒单", "FrmTradeMall.refuse");
                break;
            case 1:
                // 内容1
                new Block112(box).setLeftText("订单状态：").setRightText("已接单");
                // 底部按钮
                footer.addButton("发货", "FrmTradeMall.delivery_self");
                footer.addButton("撤单", "FrmTradeMall.revoked");
                break;
            case 2:
                // 内容1
                new Block112(box).setLeftText("订单状态：").setRightText("已发货");
                boolean selfdelivery = record.getBoolean("Selfdelivery_");
                if (selfdelivery) {
                    // 内容2
                    new Block112(box).setLeftText("发货方式：").setRightText(record.getString("Logistics_"));
                    // 内容3
                    int imageNum = record.getInt("ImageNum_");
                    new Block112(box).setLeftText("附件数量：").setRightText(imageNum > 0 ? record.getString("ImageNum_") : "（无）");
                } else {
                    // 内容2
                    new Block112(box).setLeftText("物流公司：").setRightText(record.getString("Logistics_"));
                    // 内容3
                    new Block112(box).setLeftText("物流单号：").setRightText(record.getString("FastMail_"));
                }
                // 底部按钮
                footer.addButton("确认已收货", "FrmTradeMall.confirm");
                footer.addButton("附件", "FrmTradeMall.listing");
                break;
            case 3:
                // 内容1
                new Block112(box).setLeftText("订单状态：").setRightText("已失效");
                break;
            case 4:
                // 内容1
                new Block112(box).setLeftText("订单状态：").setRightText("已确认收货");
                break;
        }
        // 底部按钮
        footer.addButton("返回", "FrmTradeMall");
    }

    private void setPartInfo(UICustomPage jspPage, DataSet dataOut, String supCorpNo) {
        Block102 caption = new Block102(jspPage.getContent());
        caption.getTitle().setText("商品信息");
        UIGroupBox box = new UIGroupBox(jspPage.getContent());
        // 供应商 logo
        String supInfoLogo = ImageConfig.BLOCK301_LEFT();
        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getBookInfo());
        mongo.add("where corpNo_='%s'", supCorpNo);
        mongo.open();
        if (!mongo.eof()) {
            if (!"".equals(mongo.getString("iconImage_"))) {
                supInfoLogo = mongo.getString("iconImage_");
            }
        }
        // 商品信息
        dataOut.first();
        while (dataOut.fetch()) {
            MallBlock block = new MallBlock(box);
            // 商品 logo
            String partCode = dataOut.getString("PartCode_");
            String partInfoLogo = getSupPartLogo(supCorpNo, partCode);
            if ("".equals(partInfoLogo)) {
                block.getLeftIcon().setSrc(supInfoLogo);
            } else {
                block.getLeftIcon().setSrc(partInfoLogo);
            }
            // 是否顯示 taobao logo
            final UIImage img = new UIImage();
            final UrlRecord url = block.getOperator();
            // url
            String readmeUrl = dataOut.getString("ReadmeUrl_");
            if (!"".equals(readmeUrl)) {
                img.setSrc(ImageConfig.TAOBAO());
                block.addIcon(img);
                url.setSite("javascript:openOutLink(\"%s\")", readmeUrl);
            }
            block.setRightText("进货");
            String title = dataOut.getString("Desc_");
            if (!"".equals(dataOut.getString("Spec_"))) {
                title += "，" + dataOut.getString("Spec_");
            }
            block.setTitle(title);
            block.add("订单价", dataOut.getString("OriUP_"));
            block.add("数量", dataOut.getString("Num_"));
            block.add("进货价", dataOut.getString("GoodUP_"));
            // 判断是否免费
            block.add("毛利", !dataOut.getBoolean("IsFree_")
                    ? dataOut.getString("Profit_") : "0");
        }
    }

    private String getSupPartLogo(String supCorpNo, String partCode) {
        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getPartInfo());
        mongo.add("where corpNo_='%s' and partCode_='%s'", supCorpNo, partCode);
        mongo.open();
        return mongo.eof() ? "" : mongo.getString("iconImage_");
    }

    private void setRightInfo(UICustomPage jspPage) {
        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 第一个标题栏目
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请根据店里的库存情况进行发货");
        section1.addLine("请依照订单商品全部发货给客户");
        section1.addLine("发货之后请填写订单的物流信息");
    }

    public IPage refuse() {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeMall.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的网单单号");
                return jspPage;
            }
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            if ("".equals(supCorpNo)) {
                jspPage.setMessage("缓存出错，找不到上游的公司编号");
                return jspPage;
            }

            ServiceSign svr = TradeServices.SvrTradeMall.refuse.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "SupCorpNo_", supCorpNo));
            buff.setValue("msg", svr.isOk() ? "拒单成功" : svr.message());
            return new RedirectPage(this, "FrmTradeMall.modify");
        }
    }

    public IPage accept() {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeMall.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到要修改的网单单号");
                return new RedirectPage(this, "FrmTradeMall.modify");
            }
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            if ("".equals(supCorpNo)) {
                buff.setValue("msg", "缓存出错，找不到上游的公司编号");
                return new RedirectPage(this, "FrmTradeMall.modify");
            }

            // 不安装的备注信息
            String remark = getRequest().getParameter("remark");
            ServiceSign svr = TradeServices.SvrTradeMall.accept.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "SupCorpNo_", supCorpNo, "Remark_", remark));
            buff.setValue("msg", svr.isOk() ? "接单成功，请尽快发货" : svr.message());
        }

        return new RedirectPage(this, "FrmTradeMall.modify");
    }

    public IPage revoked() {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeMall.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到要修改的网单单号");
                return new RedirectPage(this, "FrmTradeMall.modify");
            }
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            if ("".equals(supCorpNo)) {
                buff.setValue("msg", "缓存出错，找不到上游的公司编号");
                return new RedirectPage(this, "FrmTradeMall.modify");
            }

            ServiceSign svr = TradeServices.SvrTradeMall.revoked.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "SupCorpNo_", supCorpNo));
            buff.setValue("msg", svr.isOk() ? "撤单成功" : svr.message());
        }

        return new RedirectPage(this, "FrmTradeMall.modify");
    }

    public IPage delivery() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTradeMall", "网单代发");
        header.addLeftMenu("FrmTradeMall.modify", "接单操作");
        header.setPageTitle("填写物流");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeMall.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的网单单号");
                return jspPage;
            }
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            if ("".equals(supCorpNo)) {
                jspPage.setMessage("缓存出错，找不到上游的公司编号");
                return jspPage;
            }

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmTradeMall.delivery");
            new StringField(form, "物流公司", "Logistics_")
                    .setPlaceholder("物流公司不允许为空").setAutofocus(true);
            new StringField(form, "快递单号", "FastMail_")
                    .setPlaceholder("快递单号不允许为空");
            form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','delivery')", form.getId()));

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("您发货完成后，请及时与上游进行确认");

            String submit = getRequest().getParameter("opera");
            if (!"delivery".equals(submit)) {
                return jspPage;
            }

            DataRow headIn = DataRow.of("No_", tbNo, "SupCorpNo_", supCorpNo);
            headIn.copyValues(form.current());
            ServiceSign svr = TradeServices.SvrTradeMall.delivery.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            buff.setValue("msg", "物流信息填写成功");
            return new RedirectPage(this, "FrmTradeMall.modify");
        }
    }

    public IPage delivery_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTradeMall", "网单代发");
        header.addLeftMenu("FrmTradeMall.modify", "接单操作");
        header.setPageTitle("快递发货");

        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("您发货完成后，请及时与上游进行确认");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeMall.modify")) {
            jspPage.addScriptFile("js/ord/oc/FrmTradeMall.js");

            // 主体内容
            // 物流信息填写
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("aclogistics");
            acform.setAction("FrmTradeMall.setLogistics");

            UIGroupBox box = new UIGroupBox(acform);
            Block106 line1 = new Block106(box);
            line1.getContent().setText("1、如果您需要快递发货，请填写物流信息");
            Block108 line2 = new Block108(box);
            line2.getLabel().setText("物流公司：");
            line2.getInput().setId("Logistics_");
            line2.getInput().setName("Logistics_");
            line2.getInput().setPlaceholder("物流公司不允许为空");
            line2.getInput().setAutofocus(true);
            line2.getInput().setRequired(true);
            Block108 line3 = new Block108(box);
            line3.getLabel().setText("快递单号：");
            line3.getInput().setId("FastMail_");
            line3.getInput().setName("FastMail_");
            line3.getInput().setPlaceholder("快递单号不允许为空");
            line3.getInput().setAutofocus(true);
            line3.getInput().setRequired(true);
            Block106 line7 = new Block106(box);
            line7.getContent().setText("<i>提示：点击右侧扫描图标可扫物流条形码</i>");

            Block106 line4 = new Block106(box);
            line4.getContent().setText("2、然后点击下面的保存按钮");
            Block106 line5 = new Block106(box);
            line5.getContent().setText("3、如果您需要自己发货，请点击下面的链接");
            Block106 line6 = new Block106(box);
            String url = "<a href='FrmTradeMall.delivery_self'>自行送货</a>";
            line6.getContent().setText("切换到 " + url);

            // 附加按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','delivery')", acform.getId()));
            footer.addButton("改自行送货", "FrmTradeMall.delivery_self");
            footer.addButton("返回", "FrmTradeMall.modify");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage delivery_self_phone() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTradeMall", "网单代发");
        header.addLeftMenu("FrmTradeMall.modify", "接单操作");
        header.setPageTitle("自行送货");

        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        footer.addButton("自己送货", "FrmTradeMall.selfLogistics");
        footer.addButton("改快递发货", "FrmTradeMall.delivery");
        footer.addButton("返回", "FrmTradeMall.modify");

        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("您发货完成后，请及时与上游进行确认");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeMall.modify")) {
            // 主体内容
            UIGroupBox box = new UIGroupBox(jspPage.getContent());
            Block106 line1 = new Block106(box);
            line1.getContent().setText("1、请收货客户填写确认发货票据");
            Block106 line2 = new Block106(box);
            line2.getContent().setText("2、请您拍照并上传图片进行备案");
            Block106 line3 = new Block106(box);
            String url3 = "<a href='FrmTradeMall.selfLogistics'>立即上传</a>";
            line3.getContent().setText(url3);
            Block106 line4 = new Block106(box);
            line4.getContent().setText("3、如果您需要快递发货，请点击下面的链接");
            Block106 line5 = new Block106(box);
            String url4 = "<a href='FrmTradeMall.delivery'>快递发货</a>";
            line5.getContent().setText("切换到 " + url4);

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage confirm() {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeMall.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到要修改的网单单号");
                return new RedirectPage(this, "FrmTradeMall.modify");
            }
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            if ("".equals(supCorpNo)) {
                buff.setValue("msg", "缓存出错，找不到上游的公司编号");
                return new RedirectPage(this, "FrmTradeMall.modify");
            }

            ServiceSign svr = TradeServices.SvrTradeMall.confirm.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "SupCorpNo_", supCorpNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "确认已收货完成");
            }

            return new RedirectPage(this, "FrmTradeMall.modify");
        }
    }

    public IPage selfLogistics() {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeMall.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到要修改的网单单号");
                return new RedirectPage(this, "FrmTradeMall.modify");
            }
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            if ("".equals(supCorpNo)) {
                buff.setValue("msg", "缓存出错，找不到上游的公司编号");
                return new RedirectPage(this, "FrmTradeMall.modify");
            }

            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("SupCorpNo_", supCorpNo);
            headIn.setValue("Selfdelivery_", true);
            headIn.setValue("Logistics_", "自行送货");
            headIn.setValue("FastMail_", "（空）");

            ServiceSign svr = TradeServices.SvrTradeMall.delivery.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTradeMall.delivery");
            }
            buff.setValue("msg", "已确认为自行发货，请您及时上传图片附件");
        }

        return new RedirectPage(this, "FrmTradeMall.listing");
    }

    public IPage setLogistics() {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeMall.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的网单单号");
                return new RedirectPage(this, "FrmTradeMall.modify");
            }
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            if ("".equals(supCorpNo)) {
                jspPage.setMessage("缓存出错，找不到上游的公司编号");
                return new RedirectPage(this, "FrmTradeMall.modify");
            }

            DataRow headIn = new DataRow();
            headIn.setValue("TBNo_", tbNo);
            headIn.setValue("SupCorpNo_", supCorpNo);
            headIn.setValue("Selfdelivery_", false);
            headIn.setValue("Logistics_", getRequest().getParameter("Logistics_"));
            headIn.setValue("FastMail_", getRequest().getParameter("FastMail_"));
            ServiceSign svr = TradeServices.SvrTradeMall.delivery.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTradeMall.delivery");
            }
            buff.setValue("msg", "物流信息更新成功");
        }

        return new RedirectPage(this, "FrmTradeMall.modify");
    }

    public IPage listing() {
        // 使用VINE012 的上传控件
        Vine012Upload jspPage = new Vine012Upload(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTradeMall", "网单代发");
        header.addLeftMenu("FrmTradeMall.modify", "接单操作");
        header.setPageTitle("图片附件");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("图片附件");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeMall.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的网单单号");
                return jspPage;
            }
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            if ("".equals(supCorpNo)) {
                jspPage.setMessage("缓存出错，找不到上游的公司编号");
                return jspPage;
            }

            // upload
            UploadView upload = new UploadView(jspPage.getDocument().getContent());
            upload.setAction("FrmTradeMall.upload");
            new UploadField(upload, "选择图片", "image");
            new ButtonField(upload.getButtons(), "上传图片", "submit", "upload");
            upload.readAll();

            // 订单调用
            ServiceSign svr = TradeServices.SvrTradeMall.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "SupCorpNo_", supCorpNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 表体内容
            DataSet dataOut = svr.dataOut();
            String json = dataOut.head().getString("ImageUrl_");
            DataSet dataImage = new DataSet();
            dataImage.setJson(json);
            // urlImages
            UIGroupBox group = new UIGroupBox(jspPage.getContent());
            group.setCssClass("scrollArea");
            UIImageList imageList = new UIImageList(group, "发货凭证（有效维护时间5分钟）");
            // 遍历
            dataImage.first();
            while (dataImage.fetch()) {
                // 判断是否过期（5分钟）
                String startTime = dataImage.getString("AppDate_");
                String endTime = new Datetime().toString();
                boolean timeOut = isMinuteOut(startTime, endTime);
                // 跳转url
                UrlRecord deleteUrl = new UrlRecord();
                deleteUrl.setSite("FrmTradeMall.delete");
                deleteUrl.putParam("It_", String.valueOf(dataImage.recNo()));
                // 是否允许删除
                imageList.add(dataImage.getString("Url_"), deleteUrl.getUrl(), !timeOut);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage upload() throws FileUploadException, IOException, WorkingException {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeMall.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到要修改的网单单号");
                return new RedirectPage(this, "FrmTradeMall.listing");
            }
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            if ("".equals(supCorpNo)) {
                buff.setValue("msg", "缓存出错，找不到上游的公司编号");
                return new RedirectPage(this, "FrmTradeMall.listing");
            }

            // 订单调用
            ServiceSign svr1 = TradeServices.SvrTradeMall.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "SupCorpNo_", supCorpNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmTradeMall.listing");
            }
            // 表体内容
            DataSet dataOut = svr1.dataOut();
            String json = dataOut.head().getString("ImageUrl_");
            DataSet dataImage = new DataSet();
            dataImage.setJson(json);
            DiskFileItemFactory factory = new DiskFileItemFactory();
            factory.setSizeThreshold(5 * 1024);

            // upload file
            ServletFileUpload upload = new ServletFileUpload(factory);
            List<FileItem> uploadFiles = upload.parseRequest(getRequest());
            String temp = getRequest().getServletContext().getRealPath("uploads");
            String filePath = temp + "\\";
            // 临时文件目录
            if (!new File(filePath).isDirectory()) {
                new File(filePath).mkdirs();
            }
            // 判断上传文件个数
            int total = 0;
            for (FileItem fileItem : uploadFiles) {
                String fileName = fileItem.getName();
                // 判断是否为空
                if (fileName != null && !"".equals(fileName)) {
                    total++;
                }
            }

            if (total == 0) {
                buff.setValue("msg", "请选择需要上传的文件");
                return new RedirectPage(this, "FrmTradeMall.listing");
            }

            for (FileItem fileItem : uploadFiles) {
                if (fileItem.isFormField())
                    continue;
                // 跳过空文件
                if (fileItem.getSize() == 0)
                    continue;
                String fileName = fileItem.getName().toLowerCase();
                {
                    if (!FileUtils.verifySuffix(fileName, FileUtils.ImageSuffix.JPG, FileUtils.ImageSuffix.PNG)) {
                        throw new WorkingException("上传失败,请确认上传的文件存在并且类型是图片!");
                    }
                }
                String net = "tranoc";
                String ossFile = String.format("%s/%s/%s/%s.jpg", supCorpNo, net, tbNo, Utils.getGuid());
                // 上传图片
                MongoOSS.upload(ossFile, fileItem.getInputStream(), null);
                // 上传返回的地址
                dataImage.append();
                dataImage.setValue("It_", dataImage.recNo());
                dataImage.setValue("Url_", String.format("%s/%s", ObvoroOss.host(), ossFile));
                dataImage.setValue("AppDate_", new Datetime());
            }

            // 上传指令
            ServiceSign svr2 = TradeServices.SvrTradeMall.upload.callLocal(this,
                    DataRow.of("SupCorpNo_", supCorpNo, "TBNo_", tbNo, "ImageNum_", dataImage.size(), "ImageUrl_", dataImage.toString()));
            buff.setValue("msg", svr2.isOk() ? "图片上传成功" : svr2.message());
        }

        return new RedirectPage(this, "FrmTradeMall.listing");
    }

    public IPage delete() {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTradeMall.modify")) {
            String it = getRequest().getParameter("It_");
            if (it == null || "".equals(it)) {
                buff.setValue("msg", "删除失败，图片编号不允许为空");
                return new RedirectPage(this, "FrmTradeMall.listing");
            }
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到要修改的网单单号");
                return new RedirectPage(this, "FrmTradeMall.listing");
            }
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            if ("".equals(supCorpNo)) {
                buff.setValue("msg", "缓存出错，找不到上游的公司编号");
                return new RedirectPage(this, "FrmTradeMall.listing");
            }

            ServiceSign svr = TradeServices.SvrTradeMall.delete.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "SupCorpNo_", supCorpNo, "It_", it));
            buff.setValue("msg", svr.isOk() ? "图片删除成功" : svr.message());
        }

        return new RedirectPage(this, "FrmTradeMall.listing");
    }

    private static boolean isMinuteOut(String startTime, String endTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long nd = 1000 * 24 * 60 * 60;// 一天的毫秒数
        long nh = 1000 * 60 * 60;// 一小时的毫秒数
        long nm = 1000 * 60;// 一分钟的毫秒数
        long day = 0;
        long hour = 0;
        long min = 0;
        try {
            long diff = dateFormat.parse(endTime).getTime() - dateFormat.parse(startTime).getTime();
            day = diff / nd;// 计算差多少天
            hour = diff % nd / nh + day * 24;// 计算差多少小时
            min = diff % nd % nh / nm + day * 24 * 60;// 计算差多少分钟
        } catch (ParseException e) {
            log.error(e.getMessage(), e);
        }
        if (day > 0) {
            return true;
        }
        if (hour - day * 24 > 0) {
            return true;
        }
        return min - day * 24 * 60 > 5;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
