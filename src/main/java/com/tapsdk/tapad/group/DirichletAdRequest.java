/*
 * Requests are assembled with the nested Builder, whose build() copies every value into the final
 * fields through the private constructor. A request can be sent across a Parcel with writeToParcel
 * and rebuilt through CREATOR. The parcel constructor reads values in exactly the order
 * writeToParcel writes them. Adding, removing or reordering a field therefore means changing both
 * methods together, or the values shift into the wrong fields. Unset builder values are 0 or null,
 * except the four express sizes, which default to -1, and slideInternal, which defaults to 30.
 */
package com.tapsdk.tapad.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.tapsdk.tapad.internal.annotation.KeepForSdk;

/** Immutable ad request with a parcel codec. */
@KeepForSdk
public final class DirichletAdRequest implements Parcelable {
    public final long spaceId;
    public final String extra1;
    public final String userId;
    public final String rewardName;
    public final int rewardAmount;
    public final String query;
    /**
     * The two view sizes are -1 unless withExpressViewAcceptedSize was called. The two image sizes
     * below follow the same rule with withExpressImageAcceptedSize.
     */
    public final int expressViewAcceptedWidth;
    public final int expressViewAcceptedHeight;
    public final int expressImageAcceptedWidth;
    public final int expressImageAcceptedHeight;
    public final long minaId;
    public final int slideInternal;

    /**
     * Writes twelve values in declaration order, with longs for spaceId and minaId. The parcel
     * constructor must read them back with the same types in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(spaceId);
        dest.writeString(extra1);
        dest.writeString(userId);
        dest.writeString(rewardName);
        dest.writeInt(rewardAmount);
        dest.writeString(query);
        dest.writeInt(expressViewAcceptedWidth);
        dest.writeInt(expressViewAcceptedHeight);
        dest.writeInt(expressImageAcceptedWidth);
        dest.writeInt(expressImageAcceptedHeight);
        dest.writeLong(minaId);
        dest.writeInt(slideInternal);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android's Parcelable mechanism uses this public static CREATOR field to rebuild instances
     * and arrays from a Parcel.
     */
    public static final Parcelable.Creator<DirichletAdRequest> CREATOR
            = new Parcelable.Creator<DirichletAdRequest>() {
        public DirichletAdRequest createFromParcel(Parcel in) {
            return new DirichletAdRequest(in);
        }

        public DirichletAdRequest[] newArray(int size) {
            return new DirichletAdRequest[size];
        }
    };

    /**
     * Copies the builder's current values, so later setter calls on the same Builder do not change
     * a request that has already been built.
     */
    private DirichletAdRequest(Builder builder) {
        this.spaceId = builder.spaceId;
        this.extra1 = builder.extra1;
        this.userId = builder.userId;
        this.rewardName = builder.rewardName;
        this.rewardAmount = builder.rewardAmount;
        this.query = builder.query;
        this.expressViewAcceptedWidth = builder.expressViewAcceptedWidth;
        this.expressViewAcceptedHeight = builder.expressViewAcceptedHeight;
        this.expressImageAcceptedWidth = builder.expressImageAcceptedWidth;
        this.expressImageAcceptedHeight = builder.expressImageAcceptedHeight;
        this.minaId = builder.minaId;
        this.slideInternal = builder.slideInternal;
    }

    /**
     * Reads in writeToParcel order. A string written as null comes back as null, so null fields
     * survive the round trip.
     */
    private DirichletAdRequest(Parcel in) {
        this.spaceId = in.readLong();
        this.extra1 = in.readString();
        this.userId = in.readString();
        this.rewardName = in.readString();
        this.rewardAmount = in.readInt();
        this.query = in.readString();
        this.expressViewAcceptedWidth = in.readInt();
        this.expressViewAcceptedHeight = in.readInt();
        this.expressImageAcceptedWidth = in.readInt();
        this.expressImageAcceptedHeight = in.readInt();
        this.minaId = in.readLong();
        this.slideInternal = in.readInt();
    }

    @KeepForSdk
    public static final class Builder {
        private long spaceId;
        private String extra1;
        private String userId;
        private String rewardName;
        private int rewardAmount;
        private String query;
        /**
         * These defaults of -1 stay in place unless the paired size setter is called.
         */
        private int expressViewAcceptedWidth = -1;
        private int expressViewAcceptedHeight = -1;
        private int expressImageAcceptedWidth = -1;
        private int expressImageAcceptedHeight = -1;
        private long minaId;
        /**
         * Stays 30 unless withSlideInternal overrides it.
         */
        private int slideInternal = 30;

        /**
         * Width and height are set together, so one call replaces both image sizes.
         */
        public Builder withExpressImageAcceptedSize(int expressImageAcceptedWidth, int expressImageAcceptedHeight) {
            this.expressImageAcceptedWidth = expressImageAcceptedWidth;
            this.expressImageAcceptedHeight = expressImageAcceptedHeight;
            return this;
        }

        public Builder withExpressViewAcceptedSize(int expressViewAcceptedWidth, int expressViewAcceptedHeight) {
            this.expressViewAcceptedWidth = expressViewAcceptedWidth;
            this.expressViewAcceptedHeight = expressViewAcceptedHeight;
            return this;
        }

        /**
         * build can be called more than once; each call returns a new request that holds the
         * builder's values at that moment.
         */
        public DirichletAdRequest build() {
            return new DirichletAdRequest(this);
        }

        public Builder withExtra1(String extra1) {
            this.extra1 = extra1;
            return this;
        }

        public Builder withMinaId(long minaId) {
            this.minaId = minaId;
            return this;
        }

        public Builder withQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder withRewardAmount(int rewardAmount) {
            this.rewardAmount = rewardAmount;
            return this;
        }

        public Builder withRewardName(String rewardName) {
            this.rewardName = rewardName;
            return this;
        }

        public Builder withSlideInternal(int slideInternal) {
            this.slideInternal = slideInternal;
            return this;
        }

        public Builder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }
    }
}
