/*
 * Service methods over a document's lot details in t_lotno_detail. Reads query the table directly.
 * Writes go through an ILotNoImpl bean found by name from the two-letter document prefix in
 * getImpl, which also hands it this request's session. appendBodyAndLotNoDetail instead uses the
 * lotNo_AH bean for production lots, and bodyTable maps the prefix to its body table for warehouse
 * lookups.
 */
package site.obvoro.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.stock.entity.LotNoDetailEntity.LotNoTypeEnum;
import site.obvoro.common.stock.lotNo.ILotNoImpl;

/**
 * 单据批号明细（表 t_lotno_detail）：登记交由单别的批号处理 bean（lotNo_ 加单别）
 */
@Component
@Scope("prototype")
public class SvrLotNo extends CustomService {

    /** 单据（TBNo_）各单身所选的批号明细 */
    public boolean searchTBNoLotNoDetail() {
        // The left join keeps detail rows whose part has no PartInfo row; those rows carry no part
        // text.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select d.*,p.Desc_,p.Spec_,p.EnDesc_ from %s d", "t_lotno_detail");
        ds.add("left join %s p on p.CorpNo_=d.CorpNo_ and p.Code_=d.PartCode_", "PartInfo");
        ds.addWhere().eq("d.CorpNo_", getCorpNo()).eq("d.TBNo_", dataIn().head().getString("TBNo_")).build();
        ds.add("order by d.PartCode_,d.LotNo_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 登记单据（head 的 TBNo_、PartCode_、TBDate_）所选的批号：各笔 LotNo_、CWCode_、SelectNum、SrcNo_ */
    public boolean saveLotNo() throws DataValidateException {
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        // Resolved before the loop so an unsupported prefix stops the call before any lot is
        // saved.
        ILotNoImpl impl = getImpl(tbNo);
        dataIn.first();
        // Every row uses the head's PartCode_ and TBDate_, so one call covers a single part; lot,
        // quantity (SelectNum), warehouse and source vary per row.
        while (dataIn.fetch())
            impl.save(tbNo, dataIn.getString("LotNo_"), headIn.getFastDate("TBDate_"), headIn.getString("PartCode_"),
                    dataIn.getDouble("SelectNum"), dataIn.getString("CWCode_"), dataIn.getString("SrcNo_"));
        return true;
    }

    /** 重新登记单据（head 的 TBNo_、SrcNo_、CWCode_、TBDate_）的全部批号：各笔 LotNo_、Num_、PartCode_ */
    public boolean saveLotNoAll() throws DataValidateException {
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        ILotNoImpl impl = getImpl(tbNo);
        // Removes the document's unconfirmed (Final_ false) details first so this call replaces
        // them; Final_ rows are left as they are.
        MysqlQuery old = new MysqlQuery(this);
        old.add("select * from %s", "t_lotno_detail");
        old.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("Final_", false).build();
        old.open();
        while (!old.eof())
            old.delete();
        dataIn.first();
        // Unlike saveLotNo, the part comes from each row while warehouse and source number come
        // from the head.
        while (dataIn.fetch())
            impl.save(tbNo, dataIn.getString("LotNo_"), headIn.getFastDate("TBDate_"), dataIn.getString("PartCode_"),
                    dataIn.getDouble("Num_"), headIn.getString("CWCode_"), headIn.getString("SrcNo_"));
        return true;
    }

    /** 单据（TBNo_）中商品（PartCode_）的仓别 CWCode_ */
    public boolean searchCWCode() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery ds = new MysqlQuery(this);
        // bodyTable stops the call for any prefix other than BC, BE, AG, AI, AB and BG.
        ds.add("select CWCode_ from %s", bodyTable(tbNo));
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("PartCode_", headIn.getString("PartCode_")).build();
        // Only one matching body line is read, so a part on several lines with different
        // warehouses returns just one of them.
        ds.setMaximum(1);
        ds.openReadonly();
        DataValidateException.stopRun(String.format("单据 %s 中没有商品 %s！", tbNo, headIn.getString("PartCode_")), ds.eof());
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 可导入的批号：各商品、批号、仓别已入库的结存 Stock（入库减出库），附商品资料；
     * 指定 PartCode_、LotNo、CWCode_ 时仅该批号
     */
    public boolean importLotNo() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        // Balance per part, lot and warehouse: 入库 rows add Num_ and every other type subtracts it;
        // e.g. 10 in and 3 out give Stock 7.
        ds.add("select d.PartCode_,d.LotNo_,d.CWCode_,sum(case when d.Type_=%s then d.Num_ else -d.Num_ end) as Stock,",
                LotNoTypeEnum.入库.ordinal());
        // OriUP_ is the part's InUP_, and Rate1_ is the constant 1.
        ds.add("p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.UPControl_,p.Remark_,p.InUP_ as OriUP_,1 as Rate1_ from %s d", "t_lotno_detail");
        // The inner join drops lots whose part is missing from PartInfo.
        ds.add("inner join %s p on p.CorpNo_=d.CorpNo_ and p.Code_=d.PartCode_", "PartInfo");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("d.CorpNo_", getCorpNo()).eq("d.Final_", true).eq("d.PartCode_").eq("d.CWCode_").eq("p.Brand_").eq("p.Class1_")
                .eq("p.Class2_").eq("p.Class3_");
        // LotNo is an exact match, while LotNo_ below is a like match.
        if (headIn.hasValue("LotNo"))
            where.eq("d.LotNo_", headIn.getString("LotNo"));
        if (headIn.hasValue("LotNo_"))
            where.like("d.LotNo_", headIn.getString("LotNo_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("Desc_"))
            where.like("p.Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("Spec_"))
            where.like("p.Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        // SearchText_ adds one OR group over part code, lot number and description.
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("d.PartCode_", text, SqlWhere.LinkOptionEnum.All).or().like("d.LotNo_", text, SqlWhere.LinkOptionEnum.All)
                    .or().like("p.Desc_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        // The selected PartInfo columns are grouped as well, so each row is still one part, lot
        // and warehouse.
        ds.add("group by d.PartCode_,d.LotNo_,d.CWCode_,p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.UPControl_,p.Remark_,p.InUP_");
        // With Stock true, lots that net to zero are dropped; negative balances stay.
        if (headIn.getBoolean("Stock"))
            ds.add("having Stock<>0");
        ds.add("order by d.PartCode_,d.LotNo_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 扫描批号（LotNo_）加入批号入库单（AH，TBNo_，单身表 TranAHB）：批号取自生产明细（t_proday_detail）的商品与数量，
     * 同批号已在单中时不重复加入，并登记入库批号；回传该单的全部单身
     */
    public boolean appendBodyAndLotNoDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String lotNo = headIn.getString("LotNo_");
        MysqlQuery src = new MysqlQuery(this);
        // Production quantities of the scanned lot are summed per part, so one lot can add several
        // body lines.
        src.add("select PartCode_,sum(Num_) as Num_ from %s", "t_proday_detail");
        src.addWhere().eq("CorpNo_", getCorpNo()).eq("LotNo_", lotNo).build();
        src.add("group by PartCode_");
        src.openReadonly();
        DataValidateException.stopRun(String.format("批号 %s 没有生产明细！", lotNo), src.eof());
        MysqlQuery body = new MysqlQuery(this);
        body.add("select * from %s", "TranAHB");
        body.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        body.open();
        // Any existing line with this lot rejects the whole scan.
        DataValidateException.stopRun(String.format("批号 %s 已加入此单！", lotNo), body.locate("LotNo_", lotNo));
        int it = 0;
        // New lines continue after the highest It_; e.g. existing 1, 2 and 5 give 6 and 7.
        for (DataRow row : body)
            it = Math.max(it, row.getInt("It_"));
        // When this lookup finds no bean, impl is null and the lines are still added without lot
        // details.
        ILotNoImpl impl = (ILotNoImpl) Application.findBean("lotNo_AH");
        while (src.fetch()) {
            MysqlQuery part = new MysqlQuery(this);
            part.add("select Desc_,Spec_,Unit_,CWCode_ from %s", "PartInfo");
            part.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", src.getString("PartCode_")).build();
            part.openReadonly();
            body.append();
            body.setValue("CorpNo_", getCorpNo());
            body.setValue("TBNo_", tbNo);
            body.setValue("It_", ++it);
            body.setValue("PartCode_", src.getString("PartCode_"));
            body.setValue("Desc_", part.getString("Desc_"));
            body.setValue("Spec_", part.getString("Spec_"));
            body.setValue("Unit_", part.getString("Unit_"));
            // The warehouse is the part's default CWCode_ from PartInfo.
            body.setValue("CWCode_", part.getString("CWCode_"));
            body.setValue("Num_", src.getDouble("Num_"));
            body.setValue("LotNo_", lotNo);
            // Lines are added unconfirmed.
            body.setValue("Final_", false);
            body.post();
            if (impl != null) {
                ((IHandle) impl).setSession(getSession());
                // Saved with today's date and with the document itself as source number.
                impl.save(tbNo, lotNo, new FastDate(), src.getString("PartCode_"), src.getDouble("Num_"),
                        part.getString("CWCode_"), tbNo);
            }
        }
        // Rewinds so the output carries every line, old and new, from the first.
        body.first();
        dataOut().appendDataSet(body);
        return true;
    }

    private ILotNoImpl getImpl(String tbNo) throws DataValidateException {
        // Guards the substring below; the prefix picks the bean, e.g. a BC number looks up
        // lotNo_BC.
        DataValidateException.stopRun("单据编号不允许为空！", tbNo.length() < 2);
        Object bean = Application.findBean("lotNo_" + tbNo.substring(0, 2));
        // instanceof is also false when no bean is found, so a missing or unrelated bean stops
        // with this message.
        DataValidateException.stopRun(String.format("单别 %s 不支持批号登记！", tbNo.substring(0, 2)), !(bean instanceof ILotNoImpl));
        // A prototype bean gets this request's session before any save runs.
        if (bean instanceof IHandle)
            ((IHandle) bean).setSession(getSession());
        return (ILotNoImpl) bean;
    }

    /**
     * Same prefix-to-table mapping as SvrAutoTBCalStock; AB and BG share TranA2B.
     */
    private String bodyTable(String tbNo) throws DataValidateException {
        DataValidateException.stopRun("单据编号不允许为空！", tbNo.length() < 2);
        return switch (tbNo.substring(0, 2)) {
            case "BC", "BE" -> "TranB1B";
            case "AG", "AI" -> "TranB2B";
            case "AB", "BG" -> "TranA2B";
            default -> throw new DataValidateException(String.format("单别 %s 不支持批号！", tbNo.substring(0, 2)));
        };
    }
}
