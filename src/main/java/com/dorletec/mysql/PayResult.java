package com.dorletec.mysql;

import java.util.Map;

/**
 * Alipay's pay result map as PayTask.payV2 returns it (resultStatus, result, memo); the callers read
 * resultStatus and result.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult != null) {
            resultStatus = rawResult.get("resultStatus");
            result = rawResult.get("result");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
