/*
 * Reads cloud-warehouse sales orders of the current corp, whose header rows sit in t_tran_os_h and
 * line rows in t_tran_os_b. getReportData builds a print set: the header joined to customer data
 * goes into the dataset head, and the lines joined to part data go into its rows, with derived
 * display fields added to each line. searchOSToAB lists a customer's effective orders, and
 * searchOSDetail returns one order's lines mapped to part codes of a downstream corp. Every method
 * only reads, and no state is shared between calls.
 */
package site.obvoro.csm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.other.TBNoNotFindException;

/**
 * 云仓销售单：单头 t_tran_os_h（客户 cus_code_、托管企业 entrust_code_、状态 status_ 1 为已生效），单身 t_tran_os_b
 */
@Component
public class SvrTranOS implements IService {

    /**
     * 打印用的销售单资料：单头带客户名称、联系资料与业务员，单身带商品资料、库别储位与零售价金额
     */
    public DataSet getReportData(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        // The order number is checked before any query is built.
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        cdsTranH.add("select h.*,c.ShortName_ as cus_name_,c.Contact_ as contact_,c.Address_,c.Mobile_ as TelMobi_,");
        cdsTranH.add("c.SalesCode_ from %s h", "t_tran_os_h");
        // A left join keeps the header even when no customer row matches; the customer columns are
        // then empty.
        cdsTranH.add("left join %s c on c.CorpNo_=h.corp_no_ and c.Code_=h.cus_code_", "cusinfo");
        cdsTranH.addWhere().eq("h.corp_no_", handle.getCorpNo()).eq("h.tb_no_", tbNo).build();
        cdsTranH.openReadonly();
        // A missing header for this corp and number aborts before any line query runs.
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        DataSet dataOut = new DataSet();
        DataRow head = dataOut.head();
        head.copyValues(cdsTranH.current());
        // The salesperson comes from the customer master rather than from the order, and the name
        // is resolved through the UserList cache.
        head.setValue("CusSalesName_", UserList.getName(cdsTranH.getString("SalesCode_")));
        // The creator's name is kept because it fills both AppUser_ in the head and StContName_ on
        // every line below.
        String keeper = UserList.getName(cdsTranH.getString("create_user_"));
        head.setValue("AppUser_", keeper);

        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select b.*,p.OldCode_,p.Desc_,p.Spec_,p.OutUP2_,p.DefaultCW_ from %s b", "t_tran_os_b");
        cdsTranB.add("left join %s p on p.CorpNo_=b.corp_no_ and p.Code_=b.part_code_", "PartInfo");
        cdsTranB.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tb_no_", tbNo).build();
        cdsTranB.add("order by b.it_");
        cdsTranB.openReadonly();
        // The header is already copied into the head, so the rows of dataOut hold only order
        // lines.
        dataOut.appendDataSet(cdsTranB);
        // The cursor is reset so that the fetch loop visits every appended line.
        dataOut.first();
        while (dataOut.fetch()) {
            // When the part master gives no Desc_, for example because the left join found no
            // part, the description stored on the line itself in desc_ is used.
            if (!dataOut.hasValue("Desc_"))
                dataOut.setValue("Desc_", dataOut.getString("desc_"));
            if (!dataOut.hasValue("Spec_"))
                dataOut.setValue("Spec_", dataOut.getString("spec_"));
            // The line's location and the part's default location are joined with a newline, so
            // "A01" and "B02" become "A01\nB02".
            dataOut.setValue("CWCodeAndDefaultCW", String.join("\n", dataOut.getString("cw_code_"), dataOut.getString("DefaultCW_")));
            // This is the amount at the part's OutUP2_ price, rounded to two decimals; for example
            // 3 × 4.333 = 12.999 becomes 13.00. It is independent of the order's own ori_amount_.
            dataOut.setValue("NewOriAmount_", Utils.roundTo(dataOut.getDouble("num_") * dataOut.getDouble("OutUP2_"), -2));
            // The price and amount are copied under names without the trailing underscore for the
            // print layout.
            dataOut.setValue("OriUP", dataOut.getDouble("ori_up_"));
            dataOut.setValue("OriAmount", dataOut.getDouble("ori_amount_"));
            dataOut.setValue("StContName_", keeper);
        }
        return dataOut.setOk();
    }

    /**
     * 客户 CusCode_ 已生效的销售单（可按日期 TBDate_From~TBDate_To、运单号 FastMail_ 筛选），供下游转进货单：
     * TBNo_、TBDate_、TOriAmount_、EntrustName_、Logistics_、FastMail_、Remark_
     */
    public DataSet searchOSToAB(IHandle handle, DataRow headIn) throws DataValidateException {
        // hasValue rejects a missing customer code as well as an empty one.
        DataValidateException.stopRun("客户代码不允许为空！", !headIn.hasValue("CusCode_"));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.tb_no_ as TBNo_,h.tb_date_ as TBDate_,h.total_amount_ as TOriAmount_,h.total_num_ as TNum_,");
        ds.add("e.short_name_ as EntrustName_,h.logistics_ as Logistics_,h.fast_mail_ as FastMail_,h.remark_ as Remark_");
        ds.add("from %s h", "t_tran_os_h");
        ds.add("left join %s e on e.corp_no_=h.corp_no_ and e.code_=h.entrust_code_", SvrEntrustCus.TABLE);
        // Only this corp's effective orders of the given customer are listed.
        SqlWhere where = ds.addWhere().eq("h.corp_no_", handle.getCorpNo()).eq("h.cus_code_", headIn.getString("CusCode_"))
                .eq("h.status_", 1);
        // The date range applies only when a start date is given. The end date is pushed to the
        // end of its day so that orders on the last day are included.
        if (headIn.hasValue("TBDate_From"))
            where.between("h.tb_date_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").toDayEnd());
        if (headIn.hasValue("FastMail_"))
            where.like("h.fast_mail_", headIn.getString("FastMail_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        ds.add("order by h.tb_date_,h.tb_no_");
        ds.openReadonly();
        return ds.setOk();
    }

    /**
     * 客户 CusCode_ 的销售单 TBNo_ 的明细：SupPart_ 为云仓商品，PartCode_ 为下游帐套 CusCorpNo_ 对照的商品，
     * CorpNo_ 与 EntrustName_ 为商品所属的托管企业
     */
    public DataSet searchOSDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        // The order number must be given; the customer code is optional.
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        MysqlQuery ds = new MysqlQuery(handle);
        // ifnull turns a missing part mapping into '' instead of null.
        ds.add("select b.tb_no_ as TBNo_,b.it_ as It_,b.part_code_ as SupPart_,ifnull(cp.net_part_code_,'') as PartCode_,");
        ds.add("p.Desc_,p.Spec_,b.num_ as Num_,b.ori_up_ as OriUP_,b.ori_amount_ as OriAmount_,b.remark_ as Remark_,");
        ds.add("ifnull(e.net_corp_no_,'') as CorpNo_,ifnull(e.short_name_,'') as EntrustName_");
        ds.add("from %s b", "t_tran_os_b");
        // The inner join to the header lets the optional customer filter below check h.cus_code_,
        // and it drops lines that have no header.
        ds.add("inner join %s h on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "t_tran_os_h");
        ds.add("left join %s p on p.CorpNo_=b.corp_no_ and p.Code_=b.part_code_", "PartInfo");
        // The entrusting company is reached through the part's EntrustCode_, not the header's
        // entrust_code_, so a single order can show several companies.
        ds.add("left join %s e on e.corp_no_=b.corp_no_ and e.code_=p.EntrustCode_", SvrEntrustCus.TABLE);
        // CusCorpNo_ is quoted into the join condition, so the mapping is taken only for that
        // downstream corp. A line without a mapping still appears, with PartCode_ ''.
        ds.add("left join %s cp on cp.corp_no_=b.corp_no_ and cp.part_code_=b.part_code_ and cp.net_corp_no_=%s",
                "t_contrast_part", SqlWhere.quote(headIn.getString("CusCorpNo_")));
        SqlWhere where = ds.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tb_no_", tbNo);
        // With CusCode_ given, an order number belonging to another customer yields no rows.
        if (headIn.hasValue("CusCode_"))
            where.eq("h.cus_code_", headIn.getString("CusCode_"));
        where.build();
        ds.add("order by b.it_");
        ds.openReadonly();
        return ds.setOk();
    }
}
