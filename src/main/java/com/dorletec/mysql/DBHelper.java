/*
 * Defines the local storage operations for saved connection models, Collection records and History
 * entries: insert, list, update, delete by id and delete all, plus access to the underlying Realm.
 */
package com.dorletec.mysql;

import io.realm.Realm;

import java.util.List;

public interface DBHelper {
    void insertDbModel(DbModel dbModel);
    List<DbModel> getDbModelList();
    void insertCollection(Collection collection);
    Realm getRealm();
    void updateDbModel(DbModel dbModel);
    void deleteDbModel(int id);
    void deleteCollection(int id);
    boolean queryCollectionId(int id);
    List<Collection> getCollectionList();
    void deleteAllCollection();
    void deleteAllDbModel();
    void deleteAllHistory();
    void insertHistory(History history);
    List<History> getHistoryList();

}
