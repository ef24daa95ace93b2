package com.pelronor.bcpcs;

import java.util.ArrayList;

/**
 * 请求体：调用参数列表，序列化为JSON数组
 */
public class BcpRequest extends ArrayList<Object> {

    private static final long serialVersionUID = -5170337431570519822L;

}
