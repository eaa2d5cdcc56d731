/*
 * Reads and edits company records in OurInfoEntity's table: one company into the output head, one
 * or several as output rows, and the companies of an industry. It also offers an edit that only
 * the company itself may make. FIXED names the columns Modify never copies from the request, and
 * open gives the editable query on one company that DownloadSingle and Modify share.
 */
package site.obvoro.admin.services;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.entity.OurInfoEntity;

/**
 * 帐套资料
 */
@Component
@Scope("prototype")
public class TAppOurInfo extends CustomService {
    /** 不可由 Modify 改写的栏位 */
    private static final Set<String> FIXED = Set.of("UID_", "CorpNo_", "Original_", "AppUser_", "AppDate_",
            "UpdateUser_", "UpdateDate_");

    /**
     * 本帐套的资料，放于 head
     */
    public boolean DownloadSingle() throws DataValidateException {
        // Always the caller's company; unlike download, this does not use a CorpNo_ in the
        // request.
        MysqlQuery ds = open(getCorpNo());
        DataValidateException.stopRun(String.format("帐套 %s 不存在！", getCorpNo()), ds.eof());
        // The row goes into the output head, not into output rows.
        dataOut().head().copyValues(ds.current());
        return true;
    }

    /**
     * 帐套 CorpNo_ 的资料
     */
    public boolean download() {
        // An unknown company yields an ok result with no rows.
        String corpNo = dataIn().head().hasValue("CorpNo_") ? dataIn().head().getString("CorpNo_") : getCorpNo();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", OurInfoEntity.TABLE);
        ds.addWhere().eq("CorpNo_", corpNo).build();
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 多个帐套的资料，CorpNo_ 为以逗号分隔的帐套代码
     */
    public boolean batchDownload() {
        // Splits on commas, trims, and drops empty items and repeats, e.g. " A01, ,A02,A01" gives
        // A01 and A02.
        List<String> items = Arrays.stream(dataIn().head().getString("CorpNo_").split(","))
                .map(String::trim)
                .filter(item -> !item.isEmpty())
                .distinct()
                .toList();
        // When there are no codes, the output stays empty and no query is run.
        if (items.isEmpty())
            return true;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", OurInfoEntity.TABLE);
        ds.addWhere().in("CorpNo_", items).build();
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 改写本帐套的资料（名称、联系人、电话、地址等），只改 head 中带有且资料表有的栏位
     */
    public boolean Modify() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String corpNo = headIn.hasValue("CorpNo_") ? headIn.getString("CorpNo_") : getCorpNo();
        // Any CorpNo_ other than the caller's stops the edit before the record is read.
        DataValidateException.stopRun("只允许修改本帐套的资料！", !getCorpNo().equals(corpNo));
        MysqlQuery ds = open(corpNo);
        DataValidateException.stopRun(String.format("帐套 %s 不存在！", corpNo), ds.eof());
        ds.edit();
        for (String field : headIn.fields().names()) {
            // Fields that are fixed, or are not columns of the table, are skipped without error,
            // so keys and audit columns cannot be overwritten from the head.
            if (!FIXED.contains(field) && ds.fields().exists(field))
                ds.setValue(field, headIn.getValue(field));
        }
        // The editor and time are set after the copy, so they always record the caller and now.
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * 行业 Industry_（std 标准、csm 云仓、fpl 物流）的帐套代码 CorpNo_ 与简称 ShortName_
     */
    public boolean getIndustryCorpNos() {
        // Industry_ is turned into an Original value by Original.getOriginal before it is matched
        // against Original_.
        Original original = Original.getOriginal(dataIn().head().getString("Industry_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select CorpNo_,ShortName_ from %s", OurInfoEntity.TABLE);
        ds.addWhere().eq("Original_", original).build();
        ds.add("order by CorpNo_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    private MysqlQuery open(String corpNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", OurInfoEntity.TABLE);
        ds.addWhere().eq("CorpNo_", corpNo).build();
        ds.open();
        return ds;
    }
}
