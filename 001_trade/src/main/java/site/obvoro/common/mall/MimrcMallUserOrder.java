package site.obvoro.common.mall;

public class MimrcMallUserOrder {
}
