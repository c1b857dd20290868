/*
 * Realm-persisted, serializable record holding a URL, id, timestamp, title, picture, air time and
 * score as plain fields with getters and setters.
 */
package com.dorletec.mysql;

import io.realm.RealmObject;

import java.io.Serializable;

public class History extends RealmObject implements Serializable {
    public String moreUrl;
    /**
     * id and time are package-private while the other fields are public, so code outside the
     * package reaches these two only through the accessors.
     */
    String id;
    /**
     * Starts at 0 until setTime is called.
     */
    long time;
    public String title;
    public String pic;
    public String airTime;
    public String score;

    public String getMoreUrl() {
        return moreUrl;
    }

    public void setMoreUrl(String moreUrl) {
        this.moreUrl = moreUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }
}
