/*
 * Wraps one Realm database, opened under DB_NAME, and gives insert, update, delete and list
 * operations for Collection, History and DbModel records. Every write call goes through getRealm()
 * and sits inside its own beginTransaction/commitTransaction pair, so each call is one separate
 * transaction. The list methods return copies detached by copyFromRealm, so callers can keep and
 * change them outside a transaction. getInstance() hands out one shared helper, created lazily on
 * first use.
 */
package com.dorletec.mysql;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

/**
 * Realm管理类
 */
public class RealmHelper implements DBHelper {

    /**
     * Shared helper, left null until the first getInstance() call creates it.
     */
    private static RealmHelper instance;
    public final static String DB_NAME = "mysql.realm";
    private Realm mRealm;

    // 单例
    public static RealmHelper getInstance() {
        // Checked once without the lock for speed, then again inside it, so two threads racing on
        // first use still create only one helper.
        if (instance == null) {
            synchronized (RealmHelper.class) {
                if (instance == null) {
                    instance = new RealmHelper();
                }
            }
        }
        return instance;
    }
    public RealmHelper(){
        // deleteRealmIfMigrationNeeded makes a schema change discard the stored file and its
        // records rather than fail to open.
        mRealm= Realm.getInstance(new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .name(DB_NAME)
                .build());
    }
    @Override
    public Realm getRealm() {
        if (null== mRealm || mRealm.isClosed())
            mRealm = Realm.getDefaultInstance();
        return mRealm;
    }

    /**
     * 插入
     */
    @Override
    public void insertCollection(Collection collection) {
        getRealm().beginTransaction();
        getRealm().copyToRealm(collection);
        getRealm().commitTransaction();
    }
    @Override
    public void insertHistory(History history) {
        getRealm().beginTransaction();
        getRealm().copyToRealm(history);
        getRealm().commitTransaction();
    }

    @Override
    public void insertDbModel(DbModel dbModel) {
        getRealm().beginTransaction();
        getRealm().copyToRealm(dbModel);
        getRealm().commitTransaction();
    }

    @Override
    public void updateDbModel(DbModel dbModel) {
        getRealm().beginTransaction();
        // copyToRealmOrUpdate overwrites the stored record with the same primary key, or inserts
        // it when there is none.
        getRealm().copyToRealmOrUpdate(dbModel);
        getRealm().commitTransaction();
    }

    // 保存实体
    public void updateCollection(Collection collection) {
        getRealm().beginTransaction();
        getRealm().copyToRealmOrUpdate(collection);
        getRealm().commitTransaction();
    }
    /**
     * 删除Collection
     * @param id
     */
    @Override
    public void deleteCollection(int id) {
        // The lookup runs before the transaction, so an unknown id returns without opening one.
        Collection collection = getRealm().where(Collection.class).equalTo("id", id).findFirst();
        if (collection == null) return;
        getRealm().beginTransaction();
        collection.deleteFromRealm();
        getRealm().commitTransaction();
    }
    @Override
    public void deleteDbModel(int id) {
        DbModel dbModel = getRealm().where(DbModel.class).equalTo("id", id).findFirst();
        if (dbModel == null) return;
        getRealm().beginTransaction();
        dbModel.deleteFromRealm();
        getRealm().commitTransaction();
    }
    @Override
    public void deleteAllCollection() {
        getRealm().beginTransaction();
        getRealm().delete(Collection.class);
        getRealm().commitTransaction();
    }
    @Override
    public void deleteAllDbModel() {
        getRealm().beginTransaction();
        getRealm().delete(DbModel.class);
        getRealm().commitTransaction();
    }
    @Override
    public void deleteAllHistory() {
        getRealm().beginTransaction();
        getRealm().delete(History.class);
        getRealm().commitTransaction();
    }

    /**
     * 获取主键自增最大值
     */
    public int getMaxId() {
            // max("id") gives null when no DbModel rows exist, so the first id handed out is 1;
            // with ids 3 and 7 stored it returns 8.
            Number maxId= getRealm().where(DbModel.class).max("id");
            return maxId == null ? 1 : (maxId.intValue() + 1);
    }

    /**
     * 查询实体
     * @param id
     */
    @Override
    public boolean queryCollectionId(final int id){
        // Loads every Collection and compares ids one by one; an empty table returns false.
        RealmResults<Collection> results = getRealm().where(Collection.class).findAll();
        for (Collection item : results) {
            if (item.getId() == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取所有实体
     */
    @Override
    public List<Collection> getCollectionList(){
        RealmResults<Collection> results = getRealm().where(Collection.class)
                .findAll().sort("refreshTime", Sort.ASCENDING);
        // Detached copies stay readable after the Realm is closed and can be edited without a
        // transaction.
        List<Collection> mList = getRealm().copyFromRealm(results);
        return mList;
    }
    @Override
    public List<DbModel> getDbModelList() {
        RealmResults<DbModel> results = getRealm().where(DbModel.class)
                .findAll();
        List<DbModel> mList = getRealm().copyFromRealm(results);
        return mList;
    }
    @Override
    public List<History> getHistoryList(){
        RealmResults<History> results = getRealm().where(History.class)
                .findAll().sort("time", Sort.DESCENDING);
        List<History> mList = getRealm().copyFromRealm(results);
        return mList;
    }

}
