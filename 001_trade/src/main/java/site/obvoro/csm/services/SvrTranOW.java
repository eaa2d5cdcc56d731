/*
 * Handles outbound request orders in the cloud warehouse, whose headers are in t_tran_ow_h and
 * lines in t_tran_ow_b. importFromOE reads a store requisition as it stands. appendFromOE turns
 * such data into one draft request per entrusting company, storing the requisition number in
 * origin_no_ and each source line number in origin_it_. modifyNum later finds those drafts through
 * origin_no_ and updates quantities by origin_it_, and download reads a request back by its origin
 * number. The writing methods run inside a Transaction and commit only after every order has been
 * written.
 */
package site.obvoro.csm.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNoNotFindException;

/**
 * 云仓出库申请单：单头 t_tran_ow_h（来源单号 origin_no_、托管企业 entrust_code_、付款客户 cus_code_、状态 status_ 0 为草稿），
 * 单身 t_tran_ow_b（来源单序 origin_it_）
 */
@Component
public class SvrTranOW implements IService {

    /**
     * 来源单号 origin_no_ 的出库申请单：单头带托管企业名称 est_name_、客户名称 cus_name_，单身为各笔明细
     */
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        cdsTranH.add("select h.*,e.short_name_ as est_name_,c.ShortName_ as cus_name_ from %s h", "t_tran_ow_h");
        cdsTranH.add("left join %s e on e.corp_no_=h.corp_no_ and e.code_=h.entrust_code_", SvrEntrustCus.TABLE);
        cdsTranH.add("left join %s c on c.CorpNo_=h.corp_no_ and c.Code_=h.cus_code_", "cusinfo");
        // The origin number is read from the lowercase key origin_no_ of the input head.
        cdsTranH.addWhere().eq("h.corp_no_", handle.getCorpNo()).eq("h.origin_no_", headIn.getString("origin_no_")).build();
        // Sorting by number in descending order with a maximum of one row returns only the
        // highest-numbered request. appendFromOE can create several requests for one origin, one
        // per entrusting company.
        cdsTranH.add("order by h.tb_no_ desc");
        cdsTranH.setMaximum(1);
        cdsTranH.openReadonly();
        DataSet dataOut = new DataSet();
        // When no request exists, the result is an empty dataset marked OK rather than an error.
        if (cdsTranH.eof())
            return dataOut.setOk();
        dataOut.head().copyValues(cdsTranH.current());
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select b.*,p.Desc_,p.Spec_,p.Volume_ from %s b", "t_tran_ow_b");
        cdsTranB.add("left join %s p on p.CorpNo_=b.corp_no_ and p.Code_=b.part_code_", "PartInfo");
        // The lines are those of the single header found above.
        cdsTranB.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tb_no_", cdsTranH.getString("tb_no_")).build();
        cdsTranB.add("order by b.it_");
        cdsTranB.openReadonly();
        dataOut.appendDataSet(cdsTranB);
        return dataOut.setOk();
    }

    /**
     * 读取本帐套的门店要货单 TBNo_（TranDEH/TranDEB），单头放于 head，单身每笔一行
     */
    public DataSet importFromOE(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("在线订货单号不允许为空！", "".equals(tbNo));
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        // Columns keep their source names such as TBNo_ and It_, which appendFromOE reads back
        // from its input.
        cdsTranH.add("select * from %s", "TranDEH");
        cdsTranH.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.openReadonly();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(cdsTranH.current());
        MysqlQuery cdsTranB = new MysqlQuery(handle);
        cdsTranB.add("select * from %s", "TranDEB");
        cdsTranB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranB.add("order by It_");
        cdsTranB.openReadonly();
        dataOut.appendDataSet(cdsTranB);
        return dataOut.setOk();
    }

    /**
     * 以要货单资料（importFromOE 之结果）建立出库申请单，按单身的托管企业 EntrustCode_ 每个一张；传回单号 tbNos（以逗号分隔）
     */
    public DataSet appendFromOE(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String oeNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("在线订货单号不允许为空！", "".equals(oeNo));
        // At least one line row is required, since every request is built from lines.
        DataValidateException.stopRun("在线订货单没有单身！", dataIn.eof());
        MysqlQuery exists = new MysqlQuery(handle);
        exists.add("select tb_no_ from %s", "t_tran_ow_h");
        // A requisition counts as converted while any request for it has status above -1.
        exists.addWhere().eq("corp_no_", handle.getCorpNo()).eq("origin_no_", oeNo).gt("status_", -1).build();
        exists.openReadonly();
        // The message includes the number of the request that was found; the check fails only when
        // such a row exists.
        DataValidateException.stopRun(String.format("在线订货单 %s 已生成出库申请单 %s！", oeNo, exists.getString("tb_no_")),
                !exists.eof());

        Map<String, List<DataRow>> groups = new LinkedHashMap<>();
        dataIn.first();
        while (dataIn.fetch())
            groups.computeIfAbsent(dataIn.getString("EntrustCode_"), key -> new ArrayList<>()).add(dataIn.current());

        List<String> tbNos = new ArrayList<>();
        // All groups are written in one transaction. An exception in any group skips the commit.
        try (Transaction tx = new Transaction(handle)) {
            for (Map.Entry<String, List<DataRow>> group : groups.entrySet()) {
                // Each group gets its own number, so a requisition covering three companies yields
                // three requests.
                String tbNo = BuildTBNo.CreateOfTB(handle, TBType.OW);
                MysqlQuery entrust = new MysqlQuery(handle);
                entrust.add("select net_corp_no_ from %s", SvrEntrustCus.TABLE);
                entrust.addWhere().eq("corp_no_", handle.getCorpNo()).eq("code_", group.getKey()).build();
                // An unknown entrusting company leaves this query empty, and net_corp_no_ is then
                // written as '' below.
                entrust.openReadonly();

                MysqlQuery cdsTranB = new MysqlQuery(handle);
                cdsTranB.add("select * from %s", "t_tran_ow_b");
                cdsTranB.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
                // The query is opened for writing on a number that has just been generated, only
                // so that rows can be appended.
                cdsTranB.open();
                double totalNum = 0, totalAmount = 0;
                int it = 0;
                for (DataRow row : group.getValue()) {
                    cdsTranB.append();
                    cdsTranB.setValue("corp_no_", handle.getCorpNo());
                    cdsTranB.setValue("tb_no_", tbNo);
                    cdsTranB.setValue("it_", ++it);
                    cdsTranB.setValue("part_code_", row.getString("PartCode_"));
                    cdsTranB.setValue("desc_", row.getString("Desc_"));
                    cdsTranB.setValue("spec_", row.getString("Spec_"));
                    cdsTranB.setValue("unit_", row.getString("Unit_"));
                    cdsTranB.setValue("num_", row.getDouble("Num_"));
                    cdsTranB.setValue("price_", row.getDouble("OriUP_"));
                    cdsTranB.setValue("amount_", row.getDouble("OriAmount_"));
                    cdsTranB.setValue("origin_it_", row.getInt("It_"));
                    cdsTranB.setValue("remark_", row.getString("Remark_"));
                    cdsTranB.post();
                    // Totals come from the input values; the amount is summed unrounded and
                    // rounded once when the header is written.
                    totalNum += row.getDouble("Num_");
                    totalAmount += row.getDouble("OriAmount_");
                }

                MysqlQuery cdsTranH = new MysqlQuery(handle);
                cdsTranH.add("select * from %s", "t_tran_ow_h");
                cdsTranH.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
                // The header is written after its lines, once the totals are known.
                cdsTranH.open();
                cdsTranH.append();
                cdsTranH.setValue("corp_no_", handle.getCorpNo());
                cdsTranH.setValue("tb_no_", tbNo);
                cdsTranH.setValue("tb_date_", new FastDate());
                // Status 0 marks a draft, which is the only status modifyNum accepts.
                cdsTranH.setValue("status_", 0);
                cdsTranH.setValue("entrust_code_", group.getKey());
                cdsTranH.setValue("net_corp_no_", entrust.eof() ? "" : entrust.getString("net_corp_no_"));
                cdsTranH.setValue("wh_code_", headIn.getString("WHCode_"));
                cdsTranH.setValue("cus_code_", headIn.getString("CusCode_"));
                // Without OutDate_, the ship date is today.
                cdsTranH.setValue("out_date_", headIn.hasValue("OutDate_") ? headIn.getFastDate("OutDate_") : new FastDate());
                cdsTranH.setValue("manage_no_", headIn.getString("ManageNo_"));
                cdsTranH.setValue("remark_", headIn.getString("Remark_"));
                cdsTranH.setValue("freight_way_", headIn.getString("FreightWay_"));
                cdsTranH.setValue("origin_no_", oeNo);
                cdsTranH.setValue("total_num_", totalNum);
                cdsTranH.setValue("total_amount_", Utils.roundTo(totalAmount, -2));
                cdsTranH.setValue("create_user_", handle.getUserCode());
                cdsTranH.setValue("create_time_", new Datetime());
                cdsTranH.post();
                tbNos.add(tbNo);
            }
            tx.commit();
        }
        DataSet dataOut = new DataSet();
        // Two groups give two numbers joined by a comma, in group order.
        dataOut.head().setValue("tbNos", String.join(",", tbNos));
        return dataOut.setOk();
    }

    /**
     * 以来源订单（head 的 TBNo_，每行 It_、Num_）改写其草稿出库申请单对应单身的数量与金额，并重算单头合计
     */
    public DataSet modifyNum(IHandle handle, DataSet dataIn) throws DataValidateException {
        String originNo = dataIn.head().getString("TBNo_");
        DataValidateException.stopRun("来源单号不允许为空！", "".equals(originNo));
        MysqlQuery cdsTranH = new MysqlQuery(handle);
        cdsTranH.add("select * from %s", "t_tran_ow_h");
        // All non-void requests of the origin are loaded, which can be several, one per entrusting
        // company.
        cdsTranH.addWhere().eq("corp_no_", handle.getCorpNo()).eq("origin_no_", originNo).gt("status_", -1).build();
        cdsTranH.open();
        DataValidateException.stopRun(String.format("订单 %s 没有对应的出库申请单！", originNo), cdsTranH.eof());
        // Every request is checked before any write, so a single non-draft request rejects the
        // whole call and changes nothing.
        cdsTranH.first();
        while (cdsTranH.fetch())
            DataValidateException.stopRun(String.format("出库申请单 %s 已生效，不允许修改数量！", cdsTranH.getString("tb_no_")),
                    cdsTranH.getInt("status_") != 0);
        try (Transaction tx = new Transaction(handle)) {
            // The cursor is reset for a second pass over the same headers.
            cdsTranH.first();
            while (cdsTranH.fetch()) {
                String tbNo = cdsTranH.getString("tb_no_");
                MysqlQuery cdsTranB = new MysqlQuery(handle);
                cdsTranB.add("select * from %s", "t_tran_ow_b");
                cdsTranB.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
                cdsTranB.open();
                dataIn.first();
                while (dataIn.fetch()) {
                    // Each request holds only its own company's lines, so input lines whose It_
                    // matches no origin_it_ in this request are skipped.
                    if (!cdsTranB.locate("origin_it_", dataIn.getInt("It_")))
                        continue;
                    double num = dataIn.getDouble("Num_");
                    cdsTranB.edit();
                    cdsTranB.setValue("num_", num);
                    // The amount is recomputed from the stored price; for example 4 × 2.5 gives
                    // 10.00.
                    cdsTranB.setValue("amount_", Utils.roundTo(num * cdsTranB.getDouble("price_"), -2));
                    cdsTranB.post();
                }
                // Totals are summed over all lines of the request, including lines the input did
                // not change.
                double totalNum = 0, totalAmount = 0;
                cdsTranB.first();
                while (cdsTranB.fetch()) {
                    totalNum += cdsTranB.getDouble("num_");
                    totalAmount += cdsTranB.getDouble("amount_");
                }
                // The header being edited is the current row of the outer fetch loop.
                cdsTranH.edit();
                cdsTranH.setValue("total_num_", totalNum);
                cdsTranH.setValue("total_amount_", Utils.roundTo(totalAmount, -2));
                cdsTranH.post();
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
