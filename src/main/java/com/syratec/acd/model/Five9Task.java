/*
 * Holds a tenant id and a JSON parameter object; getMessage returns that same parameter object.
 */
package com.syratec.acd.model;

import org.json.JSONObject;

public class Five9Task {

    private Long tenantId;
    private JSONObject parameters;

    public Five9Task(Long tenantId, JSONObject parameters) {
        this.tenantId = tenantId;
        this.parameters = parameters;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public JSONObject getMessage() {
        return parameters;
    }

}
