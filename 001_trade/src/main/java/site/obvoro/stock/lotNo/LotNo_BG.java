/*
 * Supplies the 出库 type and 进货退回单 title to CustomLotNo; Spring's default naming registers it as
 * lotNo_BG, the name SvrLotNo.getImpl builds from prefix BG.
 */
package site.obvoro.stock.lotNo;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.stock.entity.LotNoDetailEntity.LotNoTypeEnum;

/**
 * 进货退回单的批号处理（批号出库）
 */
@Component
@Scope("prototype")
public class LotNo_BG extends CustomLotNo {

    @Override
    protected LotNoTypeEnum getType() {
        return LotNoTypeEnum.出库;
    }

    @Override
    protected String getTitle() {
        return "进货退回单";
    }
}
