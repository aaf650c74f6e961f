/*
 * Holds a person record surrounded by a success flag, message and error code. Only the inner
 * DataBean and its two resource beans can go into a Parcel; the outer PersonInfo holds them as
 * plain fields. DataBean writes its scalars, then resource, then fmResource, then the two counts.
 * Its Parcel constructor reads them back in that exact sequence and recurses into ResourceBean and
 * FmResourceBean, which share one eleven-value layout. A field added to any of the three must be
 * written and read at the same position.
 */
package com.sys.memoir.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PersonInfo {

    public DataBean data;
    public Object msg;
    public int errorCode;
    public boolean success;

    /**
     * Person details; this is the part that can be put into an Intent or Bundle as a Parcelable.
     */
    public static class DataBean implements Parcelable {

        public String personId;
        public String surname;
        public String name;
        public int gender;
        public String courtesyName;
        public String pseudonym;
        public String appellation;
        public int birthDateType;
        public int birthDecade;
        public int birthYear;
        public int birthMonth;
        public String birthday;
        public String birthPlace;
        public String createUser;
        public String createdDate;
        public int isValid;
        public int haveMemoir;
        public ResourceBean resource;
        public FmResourceBean fmResource;
        public int eventSum;
        public int treePersonSum;
        /**
         * Resource of the person; fileType, width, height and the frame-capture sizes are ints
         * here, and duration is a double.
         */
        public static class ResourceBean implements Parcelable {

            public String id;
            public String suffixType;
            public String url;
            public int fileType;
            public double duration;
            public int width;
            public int height;
            public String urlToken;
            public String urlFrameCapture;
            public int widthFrameCapture;
            public int heightFrameCapture;

            public ResourceBean() {
            }

            /**
             * Reads id, url, fileType, suffixType, width, height, duration, urlToken,
             * urlFrameCapture, widthFrameCapture and heightFrameCapture. suffixType is declared
             * second but read fourth, and writeToParcel keeps the same order.
             */
            protected ResourceBean(Parcel in) {
                id = in.readString();
                url = in.readString();
                fileType = in.readInt();
                suffixType = in.readString();
                width = in.readInt();
                height = in.readInt();
                duration = in.readDouble();
                urlToken = in.readString();
                urlFrameCapture = in.readString();
                widthFrameCapture = in.readInt();
                heightFrameCapture = in.readInt();
            }

            /**
             * Parcel finds this field through the class loader passed to readParcelable in
             * DataBean. createFromParcel calls the protected constructor, and newArray returns an
             * array of nulls of the given size.
             */
            public static final Creator<ResourceBean> CREATOR = new Creator<ResourceBean>() {
                @Override
                public ResourceBean createFromParcel(Parcel in) {
                    return new ResourceBean(in);
                }

                @Override
                public ResourceBean[] newArray(int size) {
                    return new ResourceBean[size];
                }
            };

            /**
             * Returns 0, since no field is a file descriptor.
             */
            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Same eleven writes as the constructor reads. Changing one side alone shifts every
             * later value; for example, dropping writeDouble would make urlToken be read from the
             * bytes meant for later fields.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(id);
                dest.writeString(url);
                dest.writeInt(fileType);
                dest.writeString(suffixType);
                dest.writeInt(width);
                dest.writeInt(height);
                dest.writeDouble(duration);
                dest.writeString(urlToken);
                dest.writeString(urlFrameCapture);
                dest.writeInt(widthFrameCapture);
                dest.writeInt(heightFrameCapture);
            }
        }

        /**
         * Identical fields and Parcel layout to ResourceBean, kept as a separate type and stored
         * in fmResource.
         */
        public static class FmResourceBean implements Parcelable {

            public String id;
            public String suffixType;
            public String url;
            public int fileType;
            public double duration;
            public int width;
            public int height;
            public String urlToken;
            public String urlFrameCapture;
            public int widthFrameCapture;
            public int heightFrameCapture;

            public FmResourceBean() {
            }

            /**
             * Same read order as ResourceBean.
             */
            protected FmResourceBean(Parcel in) {
                id = in.readString();
                url = in.readString();
                fileType = in.readInt();
                suffixType = in.readString();
                width = in.readInt();
                height = in.readInt();
                duration = in.readDouble();
                urlToken = in.readString();
                urlFrameCapture = in.readString();
                widthFrameCapture = in.readInt();
                heightFrameCapture = in.readInt();
            }

            public static final Creator<FmResourceBean> CREATOR = new Creator<FmResourceBean>() {
                @Override
                public FmResourceBean createFromParcel(Parcel in) {
                    return new FmResourceBean(in);
                }

                @Override
                public FmResourceBean[] newArray(int size) {
                    return new FmResourceBean[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Must stay in step with the constructor above, value for value.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(id);
                dest.writeString(url);
                dest.writeInt(fileType);
                dest.writeString(suffixType);
                dest.writeInt(width);
                dest.writeInt(height);
                dest.writeDouble(duration);
                dest.writeString(urlToken);
                dest.writeString(urlFrameCapture);
                dest.writeInt(widthFrameCapture);
                dest.writeInt(heightFrameCapture);
            }
        }

        /**
         * The no-argument constructor leaves every field unset, so an instance can be built and
         * filled field by field outside a Parcel.
         */
        public DataBean() {
        }

        /**
         * Reads twenty-one values in write order: the string and int scalars from personId through
         * haveMemoir, then the two nested resources, then eventSum and treePersonSum.
         */
        protected DataBean(Parcel in) {
            personId = in.readString();
            surname = in.readString();
            name = in.readString();
            gender = in.readInt();
            courtesyName = in.readString();
            pseudonym = in.readString();
            appellation = in.readString();
            // birthDateType, birthDecade, birthYear and birthMonth are four consecutive int reads,
            // followed by the birthday string.
            birthDateType = in.readInt();
            birthDecade = in.readInt();
            birthYear = in.readInt();
            birthMonth = in.readInt();
            birthday = in.readString();
            birthPlace = in.readString();
            createUser = in.readString();
            createdDate = in.readString();
            isValid = in.readInt();
            haveMemoir = in.readInt();
            // Each nested resource is read with its own class loader so that its CREATOR is found;
            // a resource written as null is read back as null.
            resource = in.readParcelable(ResourceBean.class.getClassLoader());
            fmResource = in.readParcelable(FmResourceBean.class.getClassLoader());
            eventSum = in.readInt();
            treePersonSum = in.readInt();
        }

        /**
         * Entry point that Parcel uses to rebuild a DataBean; it delegates to the protected
         * constructor.
         */
        public static final Creator<DataBean> CREATOR = new Creator<DataBean>() {
            @Override
            public DataBean createFromParcel(Parcel in) {
                return new DataBean(in);
            }

            @Override
            public DataBean[] newArray(int size) {
                return new DataBean[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the same twenty-one values in the same order the Parcel constructor reads them.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(personId);
            dest.writeString(surname);
            dest.writeString(name);
            dest.writeInt(gender);
            dest.writeString(courtesyName);

            dest.writeString(pseudonym);
            dest.writeString(appellation);
            dest.writeInt(birthDateType);
            dest.writeInt(birthDecade);
            dest.writeInt(birthYear);

            dest.writeInt(birthMonth);
            dest.writeString(birthday);

            dest.writeString(birthPlace);
            dest.writeString(createUser);
            dest.writeString(createdDate);

            dest.writeInt(isValid);
            dest.writeInt(haveMemoir);
            // flags are passed down so the nested resources are written with the same flags; a
            // null resource is written as a null marker.
            dest.writeParcelable(resource, flags);
            dest.writeParcelable(fmResource, flags);
            dest.writeInt(eventSum);
            dest.writeInt(treePersonSum);
        }
    }
}
