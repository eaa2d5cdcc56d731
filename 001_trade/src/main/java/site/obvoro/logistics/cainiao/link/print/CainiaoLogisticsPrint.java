package site.obvoro.logistics.cainiao.link.print;

public class CainiaoLogisticsPrint {
}
