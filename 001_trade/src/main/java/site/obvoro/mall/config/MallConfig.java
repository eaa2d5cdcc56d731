package site.obvoro.mall.config;

public class MallConfig {
}
