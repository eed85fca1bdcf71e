/*
 * Static code-to-message map, empty here, that constructErrorResponse consults before the body's
 * desc.
 */
package com.tw.beldelio.network;

import java.util.HashMap;
import java.util.Map;

public class RequestErrorCodeMap {

    public static Map<Integer,String> errorMap=new HashMap<Integer,String>(){
    };

}
