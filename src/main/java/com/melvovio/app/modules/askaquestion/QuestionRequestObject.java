/*
 * Carries either an SQL query text or a list of name/value fields with a JSON flag, and parcels
 * all three so the request can pass between components. Each public constructor fills one kind
 * only. The query constructor leaves params null and jsonBody false, and the list constructor
 * leaves sqlQuery null. writeToParcel and CREATOR must keep the same field order: query, list,
 * flag.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What an ask-a-question operation works on: either a query against the local database, or the
 * fields to send to the platform (form-encoded, or as a JSON object when jsonBody is set).
 */
public class QuestionRequestObject implements Parcelable {

    private final String sqlQuery;
    private final ArrayList<ParcelableNameValuePair> params;
    private final boolean jsonBody;

    public QuestionRequestObject(String sqlQuery) {
        this(sqlQuery, null, false);
    }

    public QuestionRequestObject(List<ParcelableNameValuePair> params, boolean jsonBody) {
        // Copies the caller's list into a new ArrayList, so later changes to the caller's list do
        // not reach this object. A null list throws NullPointerException here.
        this(null, new ArrayList<>(params), jsonBody);
    }

    private QuestionRequestObject(String sqlQuery, ArrayList<ParcelableNameValuePair> params, boolean jsonBody) {
        this.sqlQuery = sqlQuery;
        this.params = params;
        this.jsonBody = jsonBody;
    }

    public String getSqlQuery() {
        return sqlQuery;
    }

    public List<ParcelableNameValuePair> getParams() {
        // Returns the internal list itself, so changes made through it change this object. For a
        // query request it returns null.
        return params;
    }

    public boolean isJsonBody() {
        return jsonBody;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sqlQuery);
        // writeTypedList writes a null list as a marker that createTypedArrayList reads back as
        // null, so a query request still has null params after unparceling.
        dest.writeTypedList(params);
        // The flag is written as an int, 1 for true and 0 for false, and the reader treats only 1
        // as true.
        dest.writeInt(jsonBody ? 1 : 0);
    }

    public static final Creator<QuestionRequestObject> CREATOR = new Creator<QuestionRequestObject>() {
        @Override
        public QuestionRequestObject createFromParcel(Parcel in) {
            return new QuestionRequestObject(in.readString(), in.createTypedArrayList(ParcelableNameValuePair.CREATOR),
                    in.readInt() == 1);
        }

        @Override
        public QuestionRequestObject[] newArray(int size) {
            return new QuestionRequestObject[size];
        }
    };
}
