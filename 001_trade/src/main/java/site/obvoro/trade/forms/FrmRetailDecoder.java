/*
 * Renders a standalone retail receipt preview from a QR code passed as the code request parameter.
 * A remote QR download service returns a JSON payload with the company and ticket number, plus a
 * scan count. The company must exist in OurInfoList before its print report is fetched remotely
 * with a token for that company. The report's head and lines are rendered as a shop header, an
 * item list (phone chunk or desktop grid) and a payment summary.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIMuiInfo;
import site.obvoro.common.ui.parts.UIContent;

@Description(value = "零售小票预览")
@Permission("guest")
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Webform(module = "TRetail", name = "零售小票预览", group = MenuGroupEnum.日常操作)
public class FrmRetailDecoder extends AbstractForm {
    private static final Logger log = LoggerFactory.getLogger(FrmRetailDecoder.class);

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // Navigation, side panel and header are all turned off, so the page shows only the receipt
        // content.
        jspPage.disableNav();
        jspPage.disableAside();
        jspPage.disableHeader();

        String code = getRequest().getParameter("code");
        // The lookup goes to the central service with CenterToken, passing the raw request code as
        // code_.
        var svr = AdminServices.SvrQRCode.download.callRemote(new CenterToken(this), DataRow.of("code_", code));
        DataSet dataQR = svr.dataOut();
        // isFail hands the failure message to the page, and the message is also logged before
        // returning.
        if (svr.isFail(jspPage::setMessage)) {
            log.error(dataQR.message());
            return jspPage;
        }

        // scan_num_ comes from the QR record and is shown as the query count at the end of the
        // receipt.
        int scanNum = dataQR.getInt("scan_num_");
        // data_ is a JSON string; corp_no_ selects the company and tb_no_ the receipt number.
        DataRow data = new DataRow().setJson(dataQR.getString("data_"));
        String corpNo = data.getString("corp_no_");
        String tbNo = data.getString("tb_no_");

        // A company missing from OurInfoList means the QR code points to no known account, so the
        // page stops with an error message.
        Optional<OurInfoEntity> optional = OurInfoList.get(corpNo);
        if (optional.isEmpty()) {
            jspPage.setMessage("无效的二维码信息，二维码帐套不存在");
            return jspPage;
        }

        // RemoteToken is built for corpNo, so the print report is fetched from that company's data
        // rather than the current user's.
        var svr2 = TradeServices.TAppTranBE.GetPrintReport1.callRemote(new RemoteToken(this, corpNo),
                DataRow.of("CorpNo_", corpNo, "TBNo_", tbNo));
        if (svr2.isFail(jspPage::setMessage)) {
            return jspPage;
        }

        DataSet dataSet = svr2.dataOut();
        DataRow head = dataSet.head();
        UIContent content = jspPage.getContent();
        {
            // 店铺信息
            UIMuiInfo shopInfo = new UIMuiInfo(content);
            String shortName = OurInfoList.getShortName(corpNo);
            shopInfo.addTitle(shortName);
            shopInfo.addLine("电话", head.getString("Tel1_"));
            shopInfo.addLine("单号", head.getString("TBNo_"));
        }

        {
            // 商品信息
            if (getClient().isPhone()) {
                // 手机端
                VuiChunk chunk = new VuiChunk(content);
                chunk.dataSet(dataSet);
                SsrBlockStyleDefault style = chunk.defaultStyle();

                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                line1.slot0(style.getIt());
                line1.slot1(style.getString2("商品", "Name_").hideTitle(true));
                line1.slot2(style.getRowString2("数量", "Num_"));
                // The 1:8:2 ratio gives the product name most of the row, leaving narrow slots for
                // the index and the quantity.
                line1.ratio(1, 8, 2);

                VuiBlock3201 line3 = new VuiBlock3201(chunk);
                line3.slot0(style.getNumber("原价", "GoodUP_"));
                line3.slot1(style.getNumber("售价", "OirUP_"));
                line3.slot2(style.getString2("金额", "OriAmount"));

            } else {
                DataGrid grid = jspPage.createGrid(content, dataSet);
                new ItField(grid);
                new StringField(grid, "商品", "Name_", 12);
                new DoubleField(grid, "数量", "Num_", 4);
                new DoubleField(grid, "原价", "GoodUP_", 4);
                new DoubleField(grid, "售价", "OirUP_", 4);
                new StringField(grid, "金额", "OriAmount", 4);
            }
        }

        {
            // 订单信息
            UIMuiInfo orderInfo = new UIMuiInfo(content);
            orderInfo.addLine("应收金额", head.getString("TOriAmount_"));
            orderInfo.addLine("实收金额", head.getString("PayAmount_"));
            orderInfo.addLine("找零金额", head.getString("GiveAmount_"));
            orderInfo.addLine("折让金额", head.getString("TotalReduce"));
            // Item count sums Num_ read as an int from every record in the report.
            int total = dataSet.records().stream().mapToInt(dataRow -> dataRow.getInt("Num_")).sum();
            // Cash equals amount paid minus change, rounded to two decimals. For example, 100 paid
            // with 12.5 change gives 87.5, which the "0.##" format shows as "87.5", while a whole
            // count of 3 shows as "3".
            double cashAmount = Utils.roundTo(head.getDouble("PayAmount_") - head.getDouble("GiveAmount_"), -2);
            orderInfo.addLine("现金", Utils.formatFloat("0.##", cashAmount));
            orderInfo.addLine("日期", head.getString("AppDate_"));
            orderInfo.addLine("制单", head.getString("AppUser_"));
            orderInfo.addLine("商品数量", Utils.formatFloat("0.##", total));
            orderInfo.addLine("查询次数", Utils.formatFloat("0.##", scanNum));
        }
        new UIDiv(content).setText("如果您对订单有疑问，可联系店铺进行确认。");

        return jspPage;
    }

    /**
     * Function dispatch is left entirely to the default handling of the base class.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
