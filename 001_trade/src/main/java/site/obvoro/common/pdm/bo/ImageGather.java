package site.obvoro.common.pdm.bo;

public class ImageGather {
}
