package com.tw.beldelio.network;

public class ResponseData {
    /**
     * httpCode
     * <p>
     * 错误码
     */
    public int httpCode;
    public int code;

    /**
     * 错误信息
     */
    public String errorMessage;
    /**
     * 返回对象
     */
    public Object data;
}
