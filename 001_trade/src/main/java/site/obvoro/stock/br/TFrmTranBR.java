package site.obvoro.stock.br;

/**
 * 批号退回作业：其它页面的批号查询模版以本类名为前缀（如 TFrmTranBRimportLotNo_search）
 */
public class TFrmTranBR {
}
