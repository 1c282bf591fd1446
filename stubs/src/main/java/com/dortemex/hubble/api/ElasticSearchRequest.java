/*
 * Stand-in for Hubble (the maker's search client), which no registry serves: a request to one
 * index, with only the members Polaris calls.
 */
package com.dortemex.hubble.api;

public class ElasticSearchRequest {

    public enum OperateType {
        INDEX, SEARCH
    }

    private final String indexName;
    private final String indexType;
    private final OperateType operateType;
    private final byte[] body;
    private final String esVersion;

    public ElasticSearchRequest(String indexName, String indexType, OperateType operateType, byte[] body, String esVersion) {
        this.indexName = indexName;
        this.indexType = indexType;
        this.operateType = operateType;
        this.body = body;
        this.esVersion = esVersion;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getIndexType() {
        return indexType;
    }

    public OperateType getOperateType() {
        return operateType;
    }

    public byte[] getBody() {
        return body;
    }

    public String getEsVersion() {
        return esVersion;
    }
}
