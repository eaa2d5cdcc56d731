/*
 * Renumbers the line items (It_) of a purchase order so that they follow an order set by a
 * caller-supplied list of columns, then carries the new numbers over to the FA detail rows that
 * point at those items. The order head must exist first. The items are then queried with their
 * part classes joined in, the sort columns are checked against that result, and the result is
 * sorted. Inside one transaction, every item number is negated, new numbers are taken from the
 * sorted position, unmatched items go after the highest number, and FA rows are remapped through a
 * new-to-old number map.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.Purb;
import site.obvoro.common.core.entity.Purh;
import site.obvoro.common.core.entity.TranFABEntity;
import site.obvoro.common.core.other.TBNoNotFindException;

@Component
@Description("采购订单单身按照商品的品名规格进行排序")
public class SvrTranDAPartDescSpecSort
        extends CustomEntityService<SvrTranDAPartDescSpecSort.HeadInEntity, CustomEntity, CustomEntity, CustomEntity> {

    /**
     * sortFields is a comma-separated list of column names from the joined query, meaning PurB
     * columns plus Class1_, Class2_ and Class3_.
     */
    public static class HeadInEntity extends CustomEntity {

        // 单号
        @Column(name = "单号", nullable = false)
        public String TBNo_;

        // 排序字段
        @Column(name = "排序字段", nullable = false)
        public String sortFields;
    }

    @Override
    protected DataSet process(IHandle iHandle, HeadInEntity headInEntity, List<CustomEntity> bodyInEntities)
            throws ServiceException, DataException {
        EntityOne<Purh> purH = EntityOne.open(iHandle, Purh.class, headInEntity.TBNo_);
        // 单号是否存在检查
        purH.getElseThrow(() -> new TBNoNotFindException(headInEntity.TBNo_));

        DataSet ds = new DataSet();
        EntityMany<Purb> purb = EntityMany.open(iHandle, Purb.class, headInEntity.TBNo_);
        // 单身不存在直接返回
        if (purb.isEmpty()) {
            // An order with no items succeeds without changing anything.
            return ds.setOk();
        }
        //根据排序字段排序后的dataSet
        MysqlQuery cdsPurB = new MysqlQuery(iHandle);
        cdsPurB.add("select b.*,pi.Class1_,pi.Class2_,pi.Class3_ from %s b", "PurB");
        cdsPurB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsPurB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", iHandle.getCorpNo(), headInEntity.TBNo_);
        cdsPurB.open();
        // A value such as "Class1_,Class2_" gives two sort keys. Names are not trimmed, so a space
        // after a comma makes the field check below fail.
        String[] sortFields = headInEntity.sortFields.split(",");
        List<String> listFields = cdsPurB.current().getFields().stream().map(FieldMeta::code).toList();
        for (String field : sortFields) {
            DataValidateException.stopRun(String.format("在数据集未检查到%s字段，无法进行排序", field), !listFields.contains(field));
        }
        cdsPurB.setSort(sortFields);
        try (Transaction tx = new Transaction(iHandle)) {
            //临时将行号都改为负数
            purb.updateAll(item -> item.setIt_(-item.getIt_()));
            LinkedHashMap<Integer, Purb> map = purb.map(Purb::getIt_);
            AtomicInteger maxIt = new AtomicInteger(0);
            LinkedHashMap<Integer, Integer> oldIts = new LinkedHashMap<>();
            //将行号改为正序
            cdsPurB.first();
            while (cdsPurB.fetch()) {
                // Query rows still hold the original positive It_, so the entity is looked up
                // under the negated key.
                Purb purbEntity = map.get(-cdsPurB.getInt("It_"));
                if (purbEntity != null) {
                    // recNo is the 1-based position after sorting, so the first sorted row becomes
                    // item 1. oldIts records new number to original number.
                    int it = cdsPurB.recNo();
                    oldIts.put(it, cdsPurB.getInt("It_"));
                    purbEntity.setIt_(it);
                    purb.post(purbEntity);
                    //记录最大行号
                    if (it > maxIt.get()) {
                        maxIt.set(it);
                    }
                }
            }
            //将没有找到的单身行号改为最大行号后，防止与前面的行号重复
            purb.updateAll(item -> {
                // Items still negative matched no query row, for example because they had no
                // PartInfo row for the inner join. With maxIt at 3, they become 4, 5 and so on.
                if (item.getIt_() < 0) {
                    int it = maxIt.incrementAndGet();
                    oldIts.put(it, -item.getIt_());
                    item.setIt_(it);
                }
            });
            //FA单身数据，要跟随采购单身修改，避免错误
            EntityMany<TranFABEntity> many2 = EntityMany.open(iHandle, TranFABEntity.class,
                    (Consumer<SqlWhere>) where -> where.eq("obj_no_", headInEntity.TBNo_).gt("obj_it_", 0));
            if (many2.isPresent()) {
                LinkedHashMap<Integer, TranFABEntity> faMap = many2.map(TranFABEntity::getObj_it_);
                SqlQuery dataSet = purb.dataSet();
                dataSet.first();
                while (dataSet.fetch()) {
                    // Each item's new number is turned back into its old one to find the FA row
                    // that referenced it. FA rows with obj_it_ of 0 or below were never loaded.
                    TranFABEntity faEntity = faMap.get(oldIts.get(dataSet.getInt("It_")));
                    if (faEntity != null) {
                        faEntity.setObj_it_(dataSet.getInt("It_"));
                        many2.post(faEntity);
                    }
                }
            }
            // The renumbering of both items and FA rows is committed together only here; an
            // exception before this point skips the commit.
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
