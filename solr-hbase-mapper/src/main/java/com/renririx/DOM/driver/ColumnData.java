package com.renririx.DOM.driver;

/**
 * One HBase cell of a row: the data type, the column family, the column and the value (JSON text).
 */
public class ColumnData {

    private String dataType;
    private String hbaseFamily;
    private String hbaseColumn;
    private String value;

    public ColumnData(String dataType, String hbaseFamily, String hbaseColumn, String value) {
        this.dataType = dataType;
        this.hbaseFamily = hbaseFamily;
        this.hbaseColumn = hbaseColumn;
        this.value = value;
    }

    public String getDataType() {
        return dataType;
    }

    public String getHbaseFamily() {
        return hbaseFamily;
    }

    public String getHbaseColumn() {
        return hbaseColumn;
    }

    public String getValue() {
        return value;
    }

}
