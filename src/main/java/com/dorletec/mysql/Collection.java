/*
 * Describes one record stored by Realm and also Serializable, keyed by an int id. It holds a map
 * name, a boss name, minute counts for refresh and time left, death and refresh timestamps as
 * longs, a separate long time value, an int refresh mode, and three display strings for status,
 * live time and position. Apart from the key, the class only stores and returns these values
 * through plain getters and setters.
 */
package com.dorletec.mysql;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

public class Collection extends RealmObject implements Serializable{


    /**
     * Realm treats id as the primary key, so no two stored Collection objects can share an id.
     */
    @PrimaryKey
    int id;

    public String mapName;

    public String bossName;

    public int refreshMinute;

    public int leftMinute;

    public long deathTime;

    public long refreshTime;

    /**
     * This field is package-private, unlike the public fields around it, but Realm still persists
     * it like the others.
     */
    long time;

    public int refreshmode;


    public String bossStatus;
    public String liveTime;
    public String bosspostion;

    /**
     * Realm needs a public no-argument constructor to create managed instances of this class.
     */
    public Collection() {
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public String getBossName() {
        return bossName;
    }

    public void setBossName(String bossName) {
        this.bossName = bossName;
    }

    public int getRefreshMinute() {
        return refreshMinute;
    }

    public void setRefreshMinute(int refreshMinute) {
        this.refreshMinute = refreshMinute;
    }

    public int getLeftMinute() {
        return leftMinute;
    }

    public void setLeftMinute(int leftMinute) {
        this.leftMinute = leftMinute;
    }

    public long getDeathTime() {
        return deathTime;
    }

    public void setDeathTime(long deathTime) {
        this.deathTime = deathTime;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getBossStatus() {
        return bossStatus;
    }

    public void setBossStatus(String bossStatus) {
        this.bossStatus = bossStatus;
    }

    public String getLiveTime() {
        return liveTime;
    }

    public void setLiveTime(String liveTime) {
        this.liveTime = liveTime;
    }

    public String getBosspostion() {
        return bosspostion;
    }

    public void setBosspostion(String bosspostion) {
        this.bosspostion = bosspostion;
    }

    public int getRefreshmode() {
        return refreshmode;
    }

    public void setRefreshmode(int refreshmode) {
        this.refreshmode = refreshmode;
    }
}
