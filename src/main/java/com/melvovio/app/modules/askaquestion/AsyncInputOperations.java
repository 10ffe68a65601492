/*
 * Carries one operation for QuestionLoader: a request id that picks the action and the
 * QuestionRequestObject it works on. It implements Parcelable, so it can be put in a Bundle.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One operation for the question loader: the request id (10001 send the question, 10002 query
 * the speakers) and what it works on.
 */
public class AsyncInputOperations implements Parcelable {

    private final int requestId;
    private final QuestionRequestObject request;

    public AsyncInputOperations(int requestId, QuestionRequestObject request) {
        this.requestId = requestId;
        this.request = request;
    }

    public int getRequestId() {
        return requestId;
    }

    public QuestionRequestObject getRequest() {
        return request;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is written first and then the request; createFromParcel must read them back in
        // that same order.
        dest.writeInt(requestId);
        dest.writeParcelable(request, flags);
    }

    public static final Creator<AsyncInputOperations> CREATOR = new Creator<AsyncInputOperations>() {
        @Override
        public AsyncInputOperations createFromParcel(Parcel in) {
            // QuestionRequestObject's class loader is passed so that the Parcel can find that
            // class when reading the request back.
            return new AsyncInputOperations(in.readInt(),
                    in.readParcelable(QuestionRequestObject.class.getClassLoader()));
        }

        @Override
        public AsyncInputOperations[] newArray(int size) {
            return new AsyncInputOperations[size];
        }
    };
}
