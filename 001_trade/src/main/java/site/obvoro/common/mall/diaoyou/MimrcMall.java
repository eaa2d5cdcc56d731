package site.obvoro.common.mall.diaoyou;

public class MimrcMall {
}
