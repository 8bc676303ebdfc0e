/*
 * Converts Solr search results into rows of HBase column data, using two collections in the
 * mongo-info MongoDB database as its rules. getMappingFields loads mapping documents keyed by
 * their solr_field value, and convertSolrToHBase combines them with the account's allowed field
 * list. For each Solr document, the id value becomes the row key and every other field is
 * serialized to JSON. The account prefix is stripped from each field name, the field is filtered
 * against the allowed list, and it is mapped to a family and column. Rows with no key or no
 * columns are dropped.
 */
package com.renririx.DOM.driver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.bson.Document;

public class SolrHBaseMapper {

    //region Constants

    private final static String UNDER_SCORE = "_";

    //database
    private final static String DB_NAME = "mongo-info";

    //collections
    private final static String COLLECTION_MAPPING_FIELDS_NAME = "mapping_fields";
    private final static String COLLECTION_ACCOUNT_CONTROL_FIELDS_NAME = "account_control_fields";


    //endregion

    //region Attributes

    private ObjectMapper mapper;
    private MongoDatabase mongoDatabase;

    //endregion

    //region Constructor

    public SolrHBaseMapper(MongoClient mongoClient) {
        // Jackson writes each value as JSON text, so a string value abc is stored with its quotes
        // as "abc".
        this.mapper = new ObjectMapper();
        mongoDatabase = mongoClient.getDatabase(DB_NAME);
    }

    //endregion

    //region Methods

    public Map<String, Document> getMappingFields() {
        // Keyed by each document's solr_field value; documents without that key never enter the
        // map.
        Map<String, Document> result = new ConcurrentHashMap<>();

        MongoCollection<Document> collection = mongoDatabase.getCollection(COLLECTION_MAPPING_FIELDS_NAME);
        MongoCursor<Document> cursor = collection.find().iterator();

        Document doc;
        while (cursor.hasNext()) {
            doc = cursor.next();
            String solrField = null;

            if (doc.containsKey("solr_field")) {
                solrField = doc.getString("solr_field");
            }

            if (solrField != null) {
                // The first document the cursor returns for a given solr_field wins, and later
                // duplicates are ignored.
                if (!result.containsKey(solrField)) {
                    result.put(solrField, doc);
                }
            }
        }

        return result;
    }

    public List<RowData> convertSolrToHBase(SolrDocumentList solrDocumentList, String accountId) {
        //region get account fields
        List<String> accountFields = null;
        MongoCollection<Document> accountCollection = mongoDatabase.getCollection(COLLECTION_ACCOUNT_CONTROL_FIELDS_NAME);
        // Only the first matching account document is read. If there is none, or it lacks fields,
        // accountFields stays null, every non-id field is skipped, and the call returns an empty
        // list.
        MongoCursor<Document> accountCursor = accountCollection.find(Filters.eq("_id", accountId)).iterator();
        if (accountCursor.hasNext()) {
            Document accountDocument = accountCursor.next();
            if (accountDocument.containsKey("fields")) {
                accountFields = accountDocument.get("fields", List.class);
            }
        }
        //endregion

        //region Mapping Fields
        Map<String, Document> mappingFields = this.getMappingFields();
        //endregion

        List<RowData> result = new ArrayList<RowData>();

        //region Loop Starts
        //loop around documents
        for (SolrDocument solrDocument : solrDocumentList) {
            RowData rowData = new RowData();

            for (Map.Entry<String, Object> entry : solrDocument.entrySet()) {

                String key = entry.getKey();
                Object value = entry.getValue();

                if (value == null) {
                    continue;
                } else {
                    String jsonString = null;
                    try {
                        // A serialization failure leaves jsonString null, so the field is skipped
                        // below rather than aborting the document.
                        jsonString = mapper.writeValueAsString(value);
                    } catch (JsonProcessingException je) {
                    }

                    if (jsonString == null) {
                        continue;
                    }

                    // The row key is the JSON form of id, so a string id abc becomes "abc"
                    // including the quotes.
                    if (key.equals("id")) {
                        //set the row
                        rowData.setRow(jsonString);
                        continue;
                    } else if (key.equals("words_ss"))
                    {
                        // The words_ss field is never mapped.
                        continue;
                    }

                    String solrFieldName = null;
                    Boolean solrFieldHasAccountPrefix = false;

                    // check if field contains account prefix, will be removed in case it exists
                    String accountIdPrefix = accountId + UNDER_SCORE;

                    // With accountId acme, the key acme_title becomes solrFieldName title and is
                    // marked as prefixed.
                    if (key.startsWith(accountIdPrefix)) {
                        solrFieldHasAccountPrefix = true;
                        solrFieldName = key.substring(accountIdPrefix.length());
                    } else {
                        solrFieldName = key;
                    }

                    //region Schema Control Field
                    Boolean accountMakesSenseForField = true;

                    // The allow-list check uses the name after the prefix is removed.
                    if (accountFields == null || !accountFields.contains(solrFieldName)) {
                        accountMakesSenseForField = false;
                    }

                    if (!accountMakesSenseForField) {
                        continue;
                    }
                    //endregion

                    if (mappingFields.containsKey(solrFieldName)) {
                        Document mappingField = mappingFields.get(solrFieldName);

                        String dataType = null;
                        if (mappingField.containsKey("type")) {
                            dataType = mappingField.getString("type");
                        }

                        String hbaseFamily = null;
                        if (mappingField.containsKey("hbase_family")) {
                            hbaseFamily = mappingField.getString("hbase_family");
                        }

                        String hbaseColumn = null;
                        if (mappingField.containsKey("hbase_column")) {
                            hbaseColumn = mappingField.getString("hbase_column");
                        }

                        // All three mapping entries must be present, otherwise the field is
                        // dropped.
                        if (dataType != null && hbaseFamily != null && hbaseColumn != null) {
                            Boolean addColumnData = true;

                            if (solrFieldHasAccountPrefix) {
                                // A prefixed field needs an underscore in its column name. replace
                                // inserts the prefix after every underscore, so d_title becomes
                                // d_acme_title and a_b_c becomes a_acme_b_acme_c.
                                if (!hbaseColumn.contains(UNDER_SCORE)) {
                                    addColumnData = false;
                                } else {
                                    hbaseColumn = hbaseColumn.replace(UNDER_SCORE, UNDER_SCORE + accountIdPrefix);
                                }
                            }

                            if (addColumnData) {
                                rowData.addNewColumn(new ColumnData(dataType, hbaseFamily, hbaseColumn, jsonString));
                            }
                        }
                    }
                }
            }

            // A document whose fields all failed the filters, or which had no usable id,
            // contributes no row.
            if (!rowData.getColumnData().isEmpty() && rowData.getRow() != null) {
                result.add(rowData);
            }
        }
        //endregion

        return result;
    }

    //endregion
}
