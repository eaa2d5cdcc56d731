/*
 * Manages a company's list of specially tracked customers, which is stored in t_special_cus and
 * joined to cusinfo for display. search lists customers already on the list, and searchCus lists
 * cusinfo customers not yet on it so they can be picked. append, updateCusLevel and
 * deleteSpecialCus add, re-level and remove entries through the entity layer. Every query and
 * write is scoped to the corporation number from the handle. Both search methods fill a SalesName_
 * column from the cached user list after the query opens.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.trade.entity.SpecialCusEntity;

@Component
public class SvrSpecialCus implements IService {

    /**
     * Returns tracked customers with their level and customer details. headIn is bound to the
     * WHERE builder, so the one-argument eq on s.Level_ filters on headIn's Level_, and
     * SearchText_ is matched fuzzily against short name, mobile or salesperson code.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select s.Level_,s.AppDate_,s.CusCode_,c.ShortName_,c.Mobile_,c.SalesCode_");
        ds.add("from %s s", "t_special_cus");
        ds.add("inner join %s c on s.CorpNo_=c.CorpNo_ and s.CusCode_=c.Code_", "cusinfo");
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("s.CorpNo_", handle.getCorpNo());
        where.eq("s.Level_");
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            where.AND().like("c.ShortName_", searchText, SqlWhere.LinkOptionEnum.All).or().like("c.Mobile_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("c.SalesCode_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        if (headIn.hasValue("MaxRecord_")) {
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        }
        ds.openReadonly();
        // Resolves each row's SalesCode_ to a display name; this has to run after opening because
        // SalesName_ is not a selected column.
        while (ds.fetch()) {
            ds.setValue("SalesName_", UserList.getName(ds.getString("SalesCode_")));
        }
        return ds.setState(1).disableStorage();
    }

    public DataSet searchCus(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select c.Code_, c.ShortName_,c.Mobile_,c.SalesCode_ from %s c", "cusinfo");
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("c.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            // When stringAsList splits the text into one or more codes, they are matched exactly
            // as a code list; only when it yields nothing does the fuzzy match on code, short name
            // or PYCode_ apply.
            List<String> items = ObvoroCommon.stringAsList(searchText);
            List<Object> list = new ArrayList<>();
            list.addAll(items);
            if (items.size() > 0) {
                where.in("c.Code_", list);
            } else {
                where.AND().like("c.Code_", searchText, SqlWhere.LinkOptionEnum.All).or().like("c.ShortName_", searchText, SqlWhere.LinkOptionEnum.All).or()
                        .like("c.PYCode_", searchText, SqlWhere.LinkOptionEnum.All);
            }
        }
        where.build();
        if (headIn.hasValue("MaxRecord_")) {
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // only customers not yet marked as special
        ds.add("and not exists(select * from %s where CorpNo_='%s' and  CusCode_=c.Code_)", "t_special_cus", handle.getCorpNo());
        ds.add("order by c.Code_");
        ds.openReadonly();
        while (ds.fetch()) {
            ds.setValue("SalesName_", UserList.getName(ds.getString("SalesCode_")));
        }
        return ds.setState(1).disableStorage();
    }

    public DataSet append(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());
        // One Level_ from the head applies to every customer row, so rows only supply CusCode_,
        // and all entities are inserted together by the single insert call after the loop.
        SpecialCusEntity.CusLevelEnum level = dataIn.head().getEnum("Level_", SpecialCusEntity.CusLevelEnum.class);
        List<SpecialCusEntity> items = new ArrayList<>();
        while (dataIn.fetch()) {
            SpecialCusEntity item = new SpecialCusEntity();
            item.setCorpNo_(handle.getCorpNo());
            item.setCusCode_(dataIn.getString("CusCode_"));
            item.setLevel_(level);
            items.add(item);
        }
        EntityMany.open(handle, SpecialCusEntity.class).insert(items);
        return dataIn;
    }

    public DataSet updateCusLevel(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());
        while (dataIn.fetch()) {
            // Unlike append, each row carries its own Level_; the record is opened by CusCode_,
            // and the loop stops with a WorkingException at the first code that has no record.
            SpecialCusEntity.CusLevelEnum level = dataIn.getEnum("Level_", SpecialCusEntity.CusLevelEnum.class);
            String cusCode = dataIn.getString("CusCode_");
            EntityOne.open(handle, SpecialCusEntity.class, cusCode).isEmptyThrow(() -> new WorkingException(String.format("客户还未添加到特别关注中，无法变更等级", cusCode))).update(item -> {
                item.setLevel_(level);
            });
        }
        return new DataSet().setState(1);
    }

    public DataSet deleteSpecialCus(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());
        while (dataIn.fetch()) {
            String cusCode = dataIn.getString("CusCode_");
            // Removal also goes one code at a time and throws at the first code that is not on the
            // list.
            EntityOne.open(handle, SpecialCusEntity.class, cusCode).isEmptyThrow(() -> new WorkingException(String.format("客户还未添加到特别关注中，无法删除", cusCode))).delete();
        }
        return new DataSet().setState(1);
    }

}
