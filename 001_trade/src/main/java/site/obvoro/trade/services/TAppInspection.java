/*
 * Keeps a per-line scan-check table ("inspection") for documents of four kinds: BA, BC, BO and AG,
 * each told apart by the first two characters of the document number, which also pick the body or
 * head table to read. save seeds or refreshes inspection rows from the document body and the
 * transecurity scan counts, and search reads them back joined with PartInfo and the body table.
 * update adds scanned quantities per part and, for some corp codes, also writes lot-number detail
 * and links a barcode to the document. updateAll overwrites stored Num_ values, and download lists
 * the lot-detail rows a scan may draw on. All entry points read from the service's dataIn, filter
 * by getCorpNo(), and branch on fixed corp codes.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Inspection;
import site.obvoro.common.core.entity.Tranbarcode;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.stock.lotNo.ILotNoImpl;

/**
 * Prototype scope makes Spring build a new instance on each lookup, so the dataIn and dataOut of
 * one call are not shared with another.
 */
@Component
@Scope("prototype")
public class TAppInspection extends CustomService {

    /**
     * Takes a comma-separated TBNo_ list from the head. For example, "BC01,BC02" gives prefix BC
     * and table TranB1B, and both numbers go into the range filter. The matching inspection lines
     * are appended to dataOut.
     */
    public boolean search() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        String tbNoAll = headIn.getString("TBNo_");
        List<String> tbNo = new ArrayList<>();
        String[] items = tbNoAll.split(",");
        Collections.addAll(tbNo, items);
        // Only the first number's prefix is read, so every number in the list is joined against
        // the table chosen for that prefix.
        String tb = items[0].substring(0, 2);
        String table = switch (TBType.of(tb)) {
            case BA -> {
                DataValidateException.stopRun("领料单号不允许为空！", Utils.isEmpty(tbNoAll));
                yield "TranC2B";
            }
            case BC -> {
                DataValidateException.stopRun("销售单号不允许为空！", Utils.isEmpty(tbNoAll));
                yield "TranB1B";
            }
            case BO -> {
                DataValidateException.stopRun("出库单号不允许为空！", Utils.isEmpty(tbNoAll));
                yield "TranC2B";
            }
            case AG -> {
                DataValidateException.stopRun("退货单号不允许为空！", Utils.isEmpty(tbNoAll));
                yield "TranB2B";
            }
            default -> throw new WorkingException("不支持的单别！");
        };
        BuildQuery f = new BuildQuery(this);
        f.byField("i.CorpNo_", this.getCorpNo());
        f.byRange("i.TBNo_", tbNo.toArray(new String[]{}));
        f.add("select i.TBNo_,i.It_,i.PartCode_,i.Num_,i.CheckNum_,i.OrdNo_,i.OrdIt_,b.CWCode_,");
        // ManageNo_ is selected only for BC documents.
        if (tb.equals(TBType.BC.name())) {
            f.add("b.ManageNo_,");
        }
        f.add("p.Desc_,p.Spec_,p.BoxNum_,p.IDCode_,p.BoxCode_,p.BoxNum_,p.Barcode_,p.OldBarcode_,p.Class3_");
        f.add("from %s i ", "inspection");
        f.add("inner join %s p on p.CorpNo_=i.CorpNo_ and p.Code_=i.PartCode_", "PartInfo");
        // The join on CorpNo_, TBNo_ and It_ ties each inspection row to exactly one body line,
        // which supplies CWCode_.
        f.add("inner join %s b on i.CorpNo_=b.CorpNo_ and i.TBNo_=b.TBNo_ and i.It_=b.It_", table);
        // Corp 214021 sorts by part classes and then by the body's ManageNo_; every other corp
        // sorts by line number.
        if ("214021".equals(this.getCorpNo())) {
            f.setOrderText("order by p.Class1_,p.Class2_,p.Class3_,b.ManageNo_");
        } else {
            f.setOrderText("order by i.It_");
        }
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * 销售出货单添加
     */
    public boolean append() throws DataValidateException {
        // Returns true without changes if any inspection row already exists for the head's TBNo_,
        // so a repeated call adds nothing. Otherwise it inserts one row per input body line with
        // CheckNum_ 0. Each row takes its TBNo_ from its own body line, not from the head.
        DataSet dataIn = this.dataIn();
        String tbNo = dataIn.head().getString("TBNo_");
        DataValidateException.stopRun("销售单号不允许为空", "".equals(tbNo));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "inspection", getCorpNo(),
                Utils.safeString(tbNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            return true;
        }

        // Rewinds the input so that fetch walks every body row from the start.
        dataIn.first();
        while (dataIn.fetch()) {
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("TBNo_", dataIn.getString("TBNo_"));
            cdsTmp.setValue("It_", dataIn.getString("It_"));
            cdsTmp.setValue("PartCode_", dataIn.getString("PartCode_"));
            cdsTmp.setValue("Num_", dataIn.getDouble("Num_"));
            cdsTmp.setValue("CheckNum_", 0);
            cdsTmp.post();
        }
        return true;
    }

    /**
     * 更新扫描数量
     */
    public boolean update() throws DataException, ServiceException {
        // All writes run in one transaction. The early fail() return further down leaves before
        // tx.commit() is reached.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet data = this.dataIn();

            String tbNo = headIn.getString("TBNo_");
            String tb = tbNo.substring(0, 2);
            // These head tables are used only for reading TBDate_ when lot detail is written. AG
            // maps to TranB2B here as well.
            String table = switch (TBType.of(tb)) {
                case BA -> {
                    DataValidateException.stopRun("领料单号不允许为空！", Utils.isEmpty(tbNo));
                    yield "TranC2H";
                }
                case BC -> {
                    DataValidateException.stopRun("销售单号不允许为空！", Utils.isEmpty(tbNo));
                    yield "TranB1H";
                }
                case BO -> {
                    DataValidateException.stopRun("出库单号不允许为空！", Utils.isEmpty(tbNo));
                    yield "TranC2H";
                }
                case AG -> {
                    DataValidateException.stopRun("退货单号不允许为空！", Utils.isEmpty(tbNo));
                    yield "TranB2B";
                }
                default -> throw new WorkingException("不支持的单别！");
            };

            // The head's It_ applies to every body row, so each row is looked up by tbNo, that It_
            // and its own PartCode_.
            String it = headIn.getString("It_");
            DataValidateException.stopRun("单序不允许为空", "".equals(it));
            while (data.fetch()) {
                String partCode = data.getString("PartCode_");
                DataValidateException.stopRun("商品编号不允许为空", "".equals(partCode));

                EntityOne<Inspection> entityOne = EntityOne.open(this, Inspection.class, tbNo, it, partCode);
                Inspection inspection = entityOne.get();
                // On the first scan of a part, a new row takes Num_ from the head and CheckNum_
                // from this body row, with no limit check.
                if (entityOne.isEmpty()) {
                    entityOne.orElseInsert(item -> {
                        item.setTBNo_(tbNo);
                        item.setIt_(Integer.valueOf(it));
                        item.setPartCode_(partCode);
                        item.setNum_(headIn.getDouble("Num_"));
                        item.setCheckNum_(data.getDouble("CheckNum_"));
                    });
                } else {
                    // Scans accumulate. For example, a stored 3 plus a scanned 2 gives 5, and
                    // against a Num_ of 4 the call fails. Corp 224023 skips this limit.
                    double checkNum = inspection.getCheckNum_() + data.getDouble("CheckNum_");

                    if (!"224023".equals(this.getCorpNo())) {
                        // 单据总数量
                        double totalNum = inspection.getNum_();
                        if (checkNum > totalNum) {
                            // Rows handled in earlier loop passes are not committed, because
                            // tx.commit() is never reached.
                            return fail(String.format("商品 %s 扫描数量超出销售单数量", partCode));
                        }
                    }

                    entityOne.update(item -> item.setCheckNum_(checkNum));

                    // 头信息中带有批号需回写
                    boolean b = "214021".equals(this.getCorpNo()) && headIn.hasValue("LotNo_");

                    // Lot detail is written only in this branch, so only when the inspection row
                    // already existed before this scan.
                    if ("224023".equals(this.getCorpNo()) || "184022".equals(this.getCorpNo()) || b) {
                        // 插入对应的批号检验信息
                        MysqlQuery mq = new MysqlQuery(this);
                        // AG uses the current date as TBDate_; the other kinds read the head
                        // table's own date.
                        mq.add("select");
                        if (tb.equals(TBType.AG.name())) {
                            mq.add("curdate() as TBDate_");
                        } else {
                            mq.add("TBDate_");
                        }
                        mq.add("from %s", table);
                        mq.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), Utils.safeString(tbNo));
                        mq.openReadonly();
                        // Stops with a kind-specific message when the head row for tbNo is
                        // missing.
                        if (tb.equals(TBType.BA.name())) {
                            DataValidateException.stopRun("领料单单号不存在！", mq.eof());
                        } else if (tb.equals(TBType.BC.name())) {
                            DataValidateException.stopRun("销售单单号不存在！", mq.eof());
                        } else if (tb.equals(TBType.BO.name())) {
                            DataValidateException.stopRun("出库单单号不存在！", mq.eof());
                        } else {
                            DataValidateException.stopRun("退货单单号不存在！", mq.eof());
                        }
                        String lotNo = headIn.getString("LotNo_");
                        String cwCode = headIn.getString("CWCode_");
                        String srcNo = data.getString("SrcNo_");
                        FastDate tbDate = mq.getFastDate("TBDate_");

                        // Corp 214021 builds a one-line dataset for saveLotNo when no final Type_
                        // 1 detail matches part, lot, document, SrcNo_ and warehouse. The loop
                        // then continues past the branches below.
                        if ("214021".equals(this.getCorpNo())) {
                            DataSet dataset = new DataSet();
                            dataset.head().setValue("TBNo_", tbNo);
                            dataset.head().setValue("PartCode_", partCode);
                            dataset.head().setValue("TBDate_", tbDate);
                            dataset.head().setValue("LotNo_", lotNo);
                            dataset.append();
                            dataset.setValue("LotNo_", lotNo);
                            dataset.setValue("CWCode_", cwCode);
                            dataset.setValue("SelectNum", data.getDouble("CheckNum_"));
                            dataset.setValue("SrcNo_", srcNo);

                            EntityOne<LotNoDetailEntity> entityLotNo = EntityOne.open(this, LotNoDetailEntity.class,
                                    (Consumer<SqlWhere>) where -> {
                                where.eq("PartCode_", partCode);
                                where.eq("LotNo_", lotNo);
                                where.eq("TBNo_", tbNo);
                                where.eq("SrcNo_", srcNo);
                                where.eq("CWCode_", cwCode);
                                where.eq("Type_", 1);
                                where.eq("Final_", true);
                            });
                            if (entityLotNo.isEmpty()) {
                                StockServices.SvrLotNo.saveLotNo.callLocal(this, dataset);
                            } else {
                                // Adds the scan only while the body's OutNum_ still covers the
                                // total. For example, with OutNum_ 10 and Num_ 7, a scan of 2
                                // gives 9 and is added, but a scan of 4 gives 11 and is silently
                                // left out.
                                if (data.getDouble("OutNum_") >= entityLotNo.get().getNum_() + data.getDouble("CheckNum_")) {
                                    entityLotNo.update(item -> item.setNum_(item.getNum_() + data.getDouble("CheckNum_")));
                                }
                            }
                            continue;
                        }

                        // BC and AG keep their own lot rows keyed by part, lot, document and
                        // SrcNo_. A new row is inserted with Final_ false, typed 入库 for AG and 出库
                        // for BC; an existing row has the scan added to its Num_.
                        if (tb.equals(TBType.BC.name()) || tb.equals(TBType.AG.name())) {
                            EntityOne<LotNoDetailEntity> entity = EntityOne.open(this, LotNoDetailEntity.class, partCode, lotNo, tbNo, srcNo);
                            if (entity.isEmpty()) {
                                entity.orElseInsert(item -> {
                                    item.setCorpNo_(getCorpNo());
                                    item.setPartCode_(partCode);
                                    item.setLotNo_(lotNo);
                                    item.setTBDate_(tbDate);
                                    item.setTBNo_(tbNo);
                                    item.setType_(tb.equals(TBType.AG.name()) ? LotNoDetailEntity.LotNoTypeEnum.入库
                                            : LotNoDetailEntity.LotNoTypeEnum.出库);
                                    item.setNum_(data.getDouble("CheckNum_"));
                                    item.setUsedNum_(0d);
                                    item.setCWCode_(cwCode);
                                    item.setFinal_(false);
                                    item.setSrcNo_(srcNo);
                                });
                            } else {
                                entity.update(item -> item.setNum_(item.getNum_() + data.getDouble("CheckNum_")));
                            }
                            continue;
                        }

                        // BA and BO hand off to the bean named "lotNo_" plus the prefix, for
                        // example "lotNo_BA".
                        ILotNoImpl bean = (ILotNoImpl) Application.getBean(this, "lotNo_" + tb);
                        bean.save(tbNo, lotNo, tbDate, partCode, data.getDouble("CheckNum_"), cwCode, srcNo);
                    }
                }
            }

            // A head Barcode_ must already exist in Tranbarcode, or a DataQueryException is
            // thrown. It then gets this document number as BCNo_.
            if (headIn.hasValue("Barcode_")) {
                EntityOne.open(this, Tranbarcode.class, headIn.getString("Barcode_"))
                        .isEmptyThrow(() -> new DataQueryException("此商品还未进行入库扫码，请先入库扫码"))
                        .update(item -> item.setBCNo_(tbNo));
            }
            tx.commit();
            return true;
        }
    }

    /**
     * Refreshes the inspection rows for a comma-separated TBNo_ list from the body table, using
     * the same prefix-to-table mapping as search. It inserts missing lines and updates Num_ and
     * CheckNum_ on existing ones.
     */
    public boolean save() throws DataValidateException, WorkingException {
        String tbNoAll = this.dataIn().head().getString("TBNo_");
        List<String> tbNo = new ArrayList<>();
        String[] items = tbNoAll.split(",");
        Collections.addAll(tbNo, items);
        String tb = items[0].substring(0, 2);
        String table = switch (TBType.of(tb)) {
            case BA -> {
                DataValidateException.stopRun("领料单号不允许为空！", Utils.isEmpty(tbNoAll));
                yield "TranC2B";
            }
            case BC -> {
                DataValidateException.stopRun("销售单号不允许为空！", Utils.isEmpty(tbNoAll));
                yield "TranB1B";
            }
            case BO -> {
                DataValidateException.stopRun("出库单号不允许为空！", Utils.isEmpty(tbNoAll));
                yield "TranC2B";
            }
            case AG -> {
                DataValidateException.stopRun("退货单号不允许为空！", Utils.isEmpty(tbNoAll));
                yield "TranB2B";
            }
            default -> throw new WorkingException("不支持的单别！");
        };

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byRange("TBNo_", tbNo.toArray(new String[]{}));
        f.add("select * from %s", "inspection");
        MysqlQuery cdsTmp = f.open();

        // Builds a quoted IN list. For example, BC01,BC02 becomes 'BC01','BC02' once the trailing
        // comma is removed.
        StringBuffer s = new StringBuffer();
        for (String val : tbNo) {
            s.append(String.format("'%s',", Utils.safeString(val)));
        }
        s.deleteCharAt(s.length() - 1);

        // For corp 224023 sales documents, stops if any PartCode_ appears on more than one line
        // across the listed documents.
        if ("224023".equals(this.getCorpNo()) && tb.equals(TBType.BC.name())) {
            // 当前销售单存在同一料号多笔时不允许出货复检
            MysqlQuery query2 = new MysqlQuery(this);
            query2.add("select PartCode_ from %s", table);
            query2.add("where CorpNo_ ='%s' and TBNo_ in (%s)", this.getCorpNo(), s);
            query2.add("group by PartCode_");
            query2.add("having count(*)>1");
            query2.openReadonly();
            DataValidateException.stopRun("当前销售单存在多笔相同的料号，无法出货复检，请在批号管理进行选择批号操作", !query2.eof());
        }

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("b.CorpNo_", this.getCorpNo());
        // For corp 224023, every kind except BO keeps only parts whose UseLotNumber_ is 1.
        if ("224023".equals(this.getCorpNo()) && !tb.equals(TBType.BO.name())) {
            // 非出库单外、只有开启了批号管理的产品才显示
            f1.byField("p.UseLotNumber_", 1);
        }
        f1.byRange("b.TBNo_", tbNo.toArray(new String[]{}));
        // CheckNum_ is the count of transecurity rows per document line, or 0 when that line has
        // none.
        f1.add("select b.TBNo_,b.It_,b.PartCode_,ifnull(s.CheckNum_,0) as CheckNum_,Num_,");
        if (tb.equals(TBType.AG.name())) {
            f1.add("b.BCNo_,b.BCIt_");
        } else {
            f1.add("b.OrdNo_,b.OrdIt_");
        }
        f1.add("from %s b", table);
        f1.add("left join(select CorpNo_,TBNo_,It_,PartCode_,count(*) as CheckNum_ from %s",
                "transecurity");
        f1.add("where CorpNo_='%s' and TBNo_ in (%s) group by TBNo_,it_) s", this.getCorpNo(), s);
        f1.add("on s.CorpNo_=b.CorpNo_ and s.TBNo_=b.TBNo_ and s.It_=b.It_");
        f1.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        MysqlQuery ds = f1.openReadonly();

        // For corp 224023, stops with a kind-specific message when no line is left to check.
        if ("224023".equals(this.getCorpNo())) {
            //点击确定后进行判断，如果无需出货复检的，进行提示，不允许添加
            if (tb.equals(TBType.BA.name())) {
                DataValidateException.stopRun("当前领料单没有需要领料复检的产品", ds.eof());
            } else if (tb.equals(TBType.BC.name())) {
                DataValidateException.stopRun("当前销售单没有需要出货复检的产品", ds.eof());
            } else if (tb.equals(TBType.BO.name())) {
                DataValidateException.stopRun("当前出库单没有需要出货复检的产品", ds.eof());
            } else {
                DataValidateException.stopRun("当前退货单没有需要退货复检的产品", ds.eof());
            }
        }

        // Matches on TBNo_ plus It_. An existing row is edited; otherwise a new row is appended
        // with its keys and order reference.
        while (ds.fetch()) {
            if (cdsTmp.locate("TBNo_;It_", ds.getString("TBNo_"), ds.getInt("It_"))) {
                cdsTmp.edit();
            } else {
                cdsTmp.append();
                cdsTmp.setValue("CorpNo_", this.getCorpNo());
                cdsTmp.setValue("TBNo_", ds.getString("TBNo_"));
                cdsTmp.setValue("PartCode_", ds.getString("PartCode_"));
                cdsTmp.setValue("It_", ds.getString("It_"));
                cdsTmp.setValue("OrdIt_", ds.getInt("OrdIt_"));
                cdsTmp.setValue("OrdNo_", ds.getString("OrdNo_"));
            }
            // Num_ is always refreshed from the body. CheckNum_ is overwritten only when the count
            // is nonzero, so a stored scan count stays in place when transecurity has no rows for
            // that line.
            cdsTmp.setValue("Num_", ds.getDouble("Num_"));
            if (ds.getDouble("CheckNum_") != 0) {
                cdsTmp.setValue("CheckNum_", ds.getDouble("CheckNum_"));
            }
            cdsTmp.post();
        }
        return true;
    }

    /**
     * Called with an explicit handle and a single row rather than the service's dataIn. It returns
     * the lot-detail rows that remain in ds.
     */
    public DataSet download(IHandle handle, DataRow dataIn) throws DataValidateException {
        String lotNo = dataIn.getString("LotNo_");
        String tbNo = dataIn.getString("TBNo_");
        String tb = tbNo.substring(0, 2);
        // Only corp 224023 requires a lot number.
        if ("224023".equals(handle.getCorpNo())) {
            DataValidateException.stopRun("批号不能为空!", Utils.isEmpty(lotNo));
        }
        MysqlQuery mq = new MysqlQuery(handle);
        // Corp 214021 takes the lot from the order line's ManageNo_ rather than from the input
        // LotNo_, and only for parts with lot numbering on.
        if ("214021".equals(handle.getCorpNo())) {
            String it = dataIn.getString("It_");
            mq.add("select h.ManageNo_,b.PartCode_,b.CWCode_ from %s h", "OrdH");
            mq.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
            mq.add("inner join %s p on p.CorpNo_=b.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
            mq.add("where b.CorpNo_='%s' and b.TBNo_='%s'", handle.getCorpNo(), Utils.safeString(tbNo));
            mq.add("and b.It_='%s' and UseLotNumber_=1", Utils.safeString(it));
            mq.openReadonly();
        }

        MysqlQuery ds = new MysqlQuery(handle);
        if ("214021".equals(handle.getCorpNo())) {
            // If no order line matches, ds is returned without ever being opened.
            if (!mq.eof()) {
                ds.add("select Final_,LotNo_,Type_,TBNo_,PartCode_,CWCode_,Num_-UsedNum_ as OutNum_ from %s",
                        "t_lotno_detail");
                ds.add("where CorpNo_='%s' and PartCode_='%s'", handle.getCorpNo(), mq.getString("PartCode_"));
                ds.add("and LotNo_='%s' and CWCode_='%s'", mq.getString("ManageNo_"), mq.getString("CWCode_"));
                // Only final inbound detail (Type_ 0) is read. OutNum_ is the remaining quantity,
                // for example Num_ 10 minus UsedNum_ 4 gives 6.
                ds.add("and Type_=0 and Final_=1");
                ds.openReadonly();
            }
        } else {
            // Other corps read every detail row for the lot on lot-numbered parts whose Used_ is
            // not 2, then filter those rows in the loop.
            ds.add("select d.Final_,d.LotNo_,d.Type_,d.TBNo_,d.PartCode_,d.CWCode_,d.Num_-d.UsedNum_ as OutNum_,d.Num_");
            ds.add("from %s d", "t_lotno_detail");
            ds.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
            ds.add("where d.CorpNo_='%s' and d.LotNo_='%s' and p.UseLotNumber_=1", handle.getCorpNo(),
                    Utils.safeString(lotNo));
            ds.add("and p.Used_<>2");
            ds.openReadonly();
            while (ds.fetch()) {
                String partCode = ds.getString("PartCode_");
                // Throws if a non-final detail row for this document, lot and part already exists
                // with a nonzero Num_.
                if (ds.locate("TBNo_;LotNo_;PartCode_;Final_", tbNo, lotNo, partCode, false) && ds.getDouble("Num_") != 0) {
                    throw new DataValidateException("该商品批号已添加");
                }
                // 以下验证是否显示指定的批号账套清单
                if ((ds.getInt("Type_") == 0 && ds.getBoolean("Final_") && ds.getDouble("OutNum_") != 0
                        && lotNo.equals(ds.getString("LotNo_")))
                        || (tb.equals(TBType.AG.name()) && ds.getInt("Type_") == 1 && ds.getBoolean("Final_"))) {
                    // Keeps final inbound rows that have stock left and match the lot. For AG it
                    // also keeps final Type_ 1 rows. Every other row is deleted from the result.
                    continue;
                }
                ds.delete();
            }
        }
        // Sets the state to 1 on the returned dataset.
        return ds.setState(1);
    }

    /**
     * Reads TBNo_ from the input's current row rather than the head. The stored inspection rows
     * and the input must match one to one by It_.
     */
    public boolean updateAll() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "inspection");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(),
                    Utils.safeString(dataIn.getString("TBNo_")));
            ds.open();
            if (ds.eof()) {
                throw new WorkingException("不存在对应的出货复检记录");
            }
            // A different row count fails before any write.
            if (ds.size() != dataIn.size()) {
                throw new WorkingException("销售单明细和出货复检记录不一致！");
            }
            ds.first();
            while (ds.fetch()) {
                // Each stored line must find its It_ in the input, or the whole call fails.
                if (!dataIn.locate("It_", ds.getInt("It_"))) {
                    throw new WorkingException("销售单明细和出货复检记录不一致！");
                }
                ds.edit();
                // The stored Num_ is set from the input's CheckNum_ for the matched line.
                ds.setValue("Num_", dataIn.getDouble("CheckNum_"));
                ds.post();
            }
            // Commits only after every line has matched and been written.
            tx.commit();
        }
        return true;
    }
}
