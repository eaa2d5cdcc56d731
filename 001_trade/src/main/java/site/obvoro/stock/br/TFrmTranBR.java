package site.obvoro.stock.br;

public class TFrmTranBR {
}
