package com.tapsdk.tapad.constants;

/** Error codes the SDK reports to the host. */
public enum ErrorCodeEnum {
    LOAD_FAILED(10002);

    private final int code;

    ErrorCodeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
