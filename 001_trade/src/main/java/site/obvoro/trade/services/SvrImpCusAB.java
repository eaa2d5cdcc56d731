/*
 * Lets this company, as supplier, browse a downstream account's effective AB purchase bills, read
 * their lines and turn one of them into a local BC sales bill. search checks the link to the
 * downstream account remotely and filters TranA2H by the supplier code that account uses for this
 * company. download lists TranA2B lines with this company's matching part code. appendToBC loads
 * the header and the mapped lines, then createBC fills one DataSet with a header (createBCH) and
 * lines (createBCB), passes it to TAppTranBC.append and then to updateStatus1, and returns the new
 * bill number in the output head.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.user.SalesValueByCusInfo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.stock.bo.GetStockTotal;

@Component
@Scope("prototype")
public class SvrImpCusAB extends CustomService {

    // 按日期搜索下游已生效的进货单
    public boolean search() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String CusCorpNo = headIn.getString("CusCorpNo_");
        // stopRun raises the validation error when its condition is true, so an empty downstream
        // account number ends the call here.
        DataValidateException.stopRun("下游帐套不允许为空", "".equals(CusCorpNo));

        // This is empty when the downstream account has no supplier record whose VineCorp_ is this
        // company; the query below then filters on that empty code.
        String supCode = getSupCode(CusCorpNo);

        // The remote link check runs before any bill query, and its customer code and name are
        // written to the output head.
        String cusCode = validateCusCorpNo(CusCorpNo);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
        this.dataOut().head().setValue("CusCode_", cusCode);
        this.dataOut().head().setValue("CusName_", cusName);

        BuildQuery f = new BuildQuery(this);
        // 匹配被导户的AB单
        f.byField("CorpNo_", CusCorpNo);
        f.byField("TB_", TBType.AB.name());
        f.byField("SupCode_", supCode);
        f.byField("Final_", true);
        f.byField("Status_", 1);

        // Without TBDate_From the range is today to today, so a call with no dates returns only
        // bills dated today.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        } else {
            f.byBetween("TBDate_", new Datetime().getDate(), new Datetime().getDate());
        }

        f.add("select * from %s ", "TranA2H");
        DataSet cdsTmp = f.open();
        // The matching header rows are appended to the output dataset under the customer code and
        // name already set in the head.
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 查询下游帐套中本公司对应的厂商代码
    private String getSupCode(String CusCorpNo) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", CusCorpNo);
        f.byField("VineCorp_", this.getCorpNo());
        f.add("select Code_ from %s ", "supinfo");
        DataSet cdsTmp = f.open();
        // If several supplier rows match, the code comes from the first row returned.
        return cdsTmp.eof() ? "" : cdsTmp.getString("Code_");
    }

    // 验证下游帐套是否合法
    private String validateCusCorpNo(String cusCorpNo) throws DataValidateException, WorkingException {
        // SupCode_ carries this company's account number and CusCode_ carries the downstream
        // account number, so the link is checked from the supplier side.
        ServiceSign svr = AdminServices.ApiLinkCard.validateCusCorpNo.callRemote(new CenterToken(this),
                DataRow.of("SupCode_", getCorpNo(), "CusCode_", cusCorpNo));
        // A failed remote call is raised as a WorkingException with the remote message, before the
        // result is read.
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet cdsTmp = svr.dataOut();
        // An empty result means no link exists between the two accounts.
        DataValidateException.stopRun(String.format("该下游帐套 %s 还未与您建立互联，无法导入其进货单！", cusCorpNo), cdsTmp.eof());
        // Only a link whose Type_ is 2 is accepted; any other type stops the import.
        DataValidateException.stopRun("该下游与您建立的互联卡不是红卡，无法导入其进货单！", cdsTmp.getInt("Type_") != 2);

        // The returned customer code is this company's code for the downstream account, taken from
        // the link record.
        return cdsTmp.getString("DownCusCode_");
    }

    
    // 读取下游进货单单身
    public boolean download() throws DataValidateException {
        // 校验输入参数
        DataRow headIn = this.dataIn().head();
        String cusCorpNo = headIn.getString("CusCorpNo_");
        DataValidateException.stopRun("下游帐套不允许为空", "".equals(cusCorpNo));
        // Unlike search, this check uses the local cusinfo record rather than the remote link
        // service.
        DataValidateException.stopRun(String.format("该下游帐套 %s 还未与您建立互联，无法导入其进货单！", cusCorpNo),
                "".equals(getCusCodeByCusCorpNo(cusCorpNo)));
        // 校验输入参数
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("下游进货单号不允许为空", "".equals(tbNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", cusCorpNo);
        f.byField("b.TBNo_", tbNo);
        f.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,");
        f.add("b.Unit_,b.Rate1_,b.Num1_,b.Num_,b.GoodUP_,b.Discount_,b.OriUP_,");
        f.add("b.OriAmount_,b.Remark_,pc.PartCode_ as SupPart_");
        f.add("from %s b ", "TranA2B");
        // The left join keeps downstream lines that have no part mapping; for those, SupPart_
        // comes back empty.
        f.add("left join %s pc on pc.CorpNo_='%s'", "part_cus", this.getCorpNo());
        f.add("and pc.CusCorpNo_=b.CorpNo_ and pc.CusPart_=b.PartCode_ ");
        DataSet cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 生成销售单
    public boolean appendToBC() throws ServiceException, DataException {
        // 校验输入参数
        DataRow headIn = this.dataIn().head();
        String cusCorpNo = headIn.getString("CusCorpNo_");
        DataValidateException.stopRun("下游帐套不允许为空", "".equals(cusCorpNo));

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("下游进货单号不允许为空", "".equals(tbNo));

        // The customer record is required up front because its price level, salesperson and
        // freight way are all read from it later.
        String cusCode = getCusCodeByCusCorpNo(cusCorpNo);
        DataValidateException.stopRun("未找到此下游帐套对应的客户资料，无法生成销售单，请确认！", "".equals(cusCode));

        // 查出待生成的AB进货单头
        BuildQuery fh = new BuildQuery(this);
        fh.byField("CorpNo_", cusCorpNo);
        fh.byField("TBNo_", tbNo);
        fh.add("select * from %s ", "TranA2H");
        DataSet cdsTranH = fh.open();
        DataValidateException.stopRun(String.format("下游进货单 %s 不存在，请确认！", tbNo), cdsTranH.eof());

        // 查出待生成的AB进货单身
        String upField = getUPFieldByCusCode(cusCode);
        // 匹配供应商品
        // 按匹配下游商品
        String supCorpNo = this.getCorpNo();
        BuildQuery fb = new BuildQuery(this);
        fb.byField("b.CorpNo_", cusCorpNo);
        fb.byField("b.TBNo_", tbNo);
        fb.add("select pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxNum_ as Rate1_,pi.BoxUnit_ as Unit1_,b.Num_,");
        fb.add("b.SpareNum_,pi.%s as GoodUP_,pc.PartCode_ as PartCode_,", upField);
        fb.add("b.PartCode_ as CusPart_,b.Desc_ as CusDesc_,b.Spec_ as CusSpec_");
        fb.add("from %s b ", "TranA2B");
        // part_cus maps each downstream part to this company's part, and PartInfo is joined
        // through that mapping, so an unmapped line gets no PartCode_ and is rejected in
        // createBCB.
        fb.add("left join %s pc on pc.CorpNo_='%s' and b.CorpNo_=pc.CusCorpNo_ and b.PartCode_=pc.CusPart_", "part_cus", supCorpNo);
        fb.add("left join %s pi on pi.CorpNo_='%s' and pc.CorpNo_=pi.CorpNo_ and pc.PartCode_=pi.Code_", "PartInfo", supCorpNo);
        DataSet cdsTranB = fb.open();

        // 生成本地销售单
        this.createBC(cusCorpNo, tbNo, cdsTranB, cusCode);

        return true;
    }

    private void createBC(String cusCorpNo, String abNo, DataSet cdsTranB, String cusCode) throws ServiceException, DataException {
        DataSet dataIn = new DataSet();

        // 创建本地销售单
        this.createBCH(dataIn, cusCorpNo, abNo, cusCode);
        this.createBCB(dataIn, cdsTranB, cusCode);
        TAppTranBC bc = Application.getBean(this, TAppTranBC.class);
        // The head values are copied first and the line rows appended after, so TAppTranBC
        // receives one complete bill.
        bc.dataIn().head().copyValues(dataIn.head());
        bc.dataIn().appendDataSet(dataIn);
        bc.append();
        String tbNo = bc.dataOut().head().getString("TBNo_");

        // 审核销售单
        bc.dataIn().clear();
        bc.dataIn().head().setValue("TBNo_", tbNo);
        bc.updateStatus1();

        this.dataOut().head().setValue("TBNo_", tbNo);
    }

    // 按公司帐套查询客户编号
    private String getCusCodeByCusCorpNo(String CusCorpNo) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("VineCorp_", CusCorpNo);
        f.add("select Code_ from %s ", "cusinfo");
        DataSet cdsTmp = f.open();
        return cdsTmp.eof() ? "" : cdsTmp.getString("Code_");
    }

    // 按客户编号查询客户价格策略
    private String getUPFieldByCusCode(String cusCode) throws CusNotFindException {
        // A customer code missing from the cache raises CusNotFindException instead of returning
        // an empty price field.
        return EntityQuery.findBatch(this, CusInfoEntity.class).get(cusCode)
                .orElseThrow(() -> new CusNotFindException(cusCode)).getOutUPLevel_().name();
    }

    private void createBCB(DataSet dataIn, DataSet cdsTranB, String cusCode) throws PartNotFindException, DataValidateException, CusNotFindException, WorkingException {
        GetCusProductPrice price = new GetCusProductPrice(this, cusCode);
        // Every part code is registered with the price helper before the loop reads any price from
        // it.
        cdsTranB.forEach(row -> {
            price.prepare(row.getString("PartCode_"));
        });

        // 创建销售单身
        cdsTranB.first();
        double toriAmount = 0;
        while (cdsTranB.fetch()) {
            // 匹配客方商品
            String partCode = cdsTranB.getString("PartCode_");
            String cusDesc = cdsTranB.getString("CusDesc_");
            String cusSpec = cdsTranB.getString("CusSpec_");
            // One line without a part mapping stops the whole bill, naming the downstream
            // description and spec.
            DataValidateException.stopRun(
                    String.format("与下游商品【%s，%s】没有对照关系", cusDesc, cusSpec), "".equals(partCode));
            dataIn.append();
            dataIn.copyRecord(cdsTranB.current(), new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Unit1_", "Rate1_", "Num_", "GoodUP_", "SpareNum_"});
            dataIn.setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTranB.getString("PartCode_")));
            // The price is the first one found in this order: the customer price, then the last
            // price, then the base price, and otherwise the row's current OriUP_.
            dataIn.setValue("OriUP_", price.of(partCode).orGetCCPrice(0.0).orGetLastPrice().orGetBasePrice().orElse(dataIn.getDouble("OriUP_")));
            double discount = 1;
            // The ratio is computed only when both prices are non-zero; for example OriUP_ 8 and
            // GoodUP_ 10 give 0.8, and otherwise discount stays 1.
            if (dataIn.getDouble("OriUP_") != 0 && dataIn.getDouble("GoodUP_") != 0) {
                discount = dataIn.getDouble("OriUP_") / dataIn.getDouble("GoodUP_");
                dataIn.setValue("Discount_", Utils.formatFloat("0.##", discount));
            }

            dataIn.setValue("Discount_", discount);
            dataIn.setValue("MakeNum_", 0);
            dataIn.setValue("InNum_", 0);
            dataIn.setValue("CorpNo_", this.getCorpNo());
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("CWCode_", dataIn.head().getString("WHCode_"));
            dataIn.setValue("Final_", false);
            // The planned outgoing date is set three days after the current time.
            dataIn.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3));
            // A line with a spare quantity gets a zero amount; otherwise the amount is price times
            // quantity, for example 2.5 × 12 = 30.
            if (cdsTranB.getDouble("SpareNum_") > 0) {
                dataIn.setValue("OriAmount_", 0);
            } else {
                dataIn.setValue("OriAmount_", dataIn.getDouble("OriUP_") * dataIn.getDouble("Num_"));
            }
            // A zero box rate is replaced by 1 so the division below cannot divide by zero; for
            // example Num_ 24 with Rate1_ 12 gives Num1_ 2.
            if (dataIn.getDouble("Rate1_") == 0) {
                dataIn.setValue("Rate1_", 1);
            }
            dataIn.setValue("Num1_", dataIn.getDouble("Num_") / dataIn.getDouble("Rate1_"));
            toriAmount += dataIn.getDouble("OriAmount_");
        }
        // The header total is the sum of the line amounts, so spare lines add nothing to it.
        dataIn.head().setValue("TOriAmount_", toriAmount);
    }

    private void createBCH(DataSet dataIn, String cusCorpNo, String abNo, String cusCode) throws CusNotFindException {
        // This default warehouse is also copied to each line's CWCode_ in createBCB.
        String whCode = DefaultCWCode.getString(this);

        BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(this, CusInfoEntity.class);
        String freightWay = cus.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getFreightWay_();

        // 创建销售单抬头
        DataRow headIn = dataIn.head();
        headIn.setValue("ID_", Utils.newGuid());
        headIn.setValue("TB_", TBType.BC.name());
        headIn.setValue("WHCode_", whCode);
        headIn.setValue("CusCode_", cusCode);
        headIn.setValue("RecCode_", cusCode);

        // 启用后取客户资料中的业务员
        boolean salesValueByCusInfo = "on".equals(Application.getBean(SalesValueByCusInfo.class).getValue(this));
        if (salesValueByCusInfo) {
            headIn.setValue("SalesCode_", cus.get(cusCode).orElseThrow(() -> new CusNotFindException(cusCode)).getSalesCode_());
        } else {
            headIn.setValue("SalesCode_", this.getUserCode());
        }

        headIn.setValue("PayType_", 1);
        headIn.setValue("Currency_", "CNY");
        headIn.setValue("ExRate_", 1);
        headIn.setValue("Tax_", 0);
        headIn.setValue("ExRate_", 1);
        // The bill is created with status 0 and is moved on by updateStatus1 in createBC right
        // after append.
        headIn.setValue("Status_", 0);
        headIn.setValue("TBDate_", new FastDate());
        headIn.setValue("CashAmount_", 0);
        headIn.setValue("CorpNo_", this.getCorpNo());
        headIn.setValue("FreightWay_", freightWay);
        // ManageNo_ ties the sales bill to its source, for example account C01 and bill AB9 give
        // "C01-AB9".
        headIn.setValue("ManageNo_", cusCorpNo + "-" + abNo);
    }
}
