/*
 * Holds one output row: a row key string and a list of ColumnData entries that callers append one
 * at a time, and reports through isPassRequired whether the key and the list are present.
 */
package com.renririx.DOM.driver;

import java.util.ArrayList;
import java.util.List;

public class RowData {

    public enum RowDataStatus
    {
        OK,
        MISSING_ROW_NAME,
        EMPTY_ROW_NAME,
        MISSING_COLUMN_DATA,
    };

    private String row;
    private List<ColumnData> columnData;


    public RowData() {
        columnData = new ArrayList<ColumnData>();
    }

    public RowData(String row) {
        this.row = row;
        columnData = new ArrayList<ColumnData>();
    }

    public RowData(String row, List<ColumnData> columnData) {
        this.row = row;
        this.columnData = columnData;
    }

    /**
     * Needs a non-null columnData list; the no-argument and single-argument constructors supply an
     * empty one.
     */
    public void addNewColumn (ColumnData column_data)
    {
        this.columnData.add(column_data);
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public List<ColumnData> getColumnData() {
        return columnData;
    }

    public void setColumnData(List<ColumnData> columnData) {
        this.columnData = columnData;
    }

    /**
     * Checks run in order, so a null row reports MISSING_ROW_NAME before the empty check; an empty
     * but non-null column list still yields OK.
     */
    public RowDataStatus isPassRequired() {
        if (row == null)
        {
            return RowDataStatus.MISSING_ROW_NAME;
        }
        else  if (row.isEmpty())
        {
            return RowDataStatus.EMPTY_ROW_NAME;
        }
        else if (columnData == null)
        {
            return RowDataStatus.MISSING_COLUMN_DATA;
        }
        return RowDataStatus.OK;
    }

}
