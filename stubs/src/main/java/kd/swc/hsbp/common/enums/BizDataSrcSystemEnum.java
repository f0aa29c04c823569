// Stand-in of the platform's BizDataSrcSystemEnum: the systems that biz data come from.
package kd.swc.hsbp.common.enums;

public enum BizDataSrcSystemEnum {
    WTC("wtc");

    private final String code;

    BizDataSrcSystemEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
