package site.obvoro.common.pdm.services;

public class SelectProduct_forOrd {
}
