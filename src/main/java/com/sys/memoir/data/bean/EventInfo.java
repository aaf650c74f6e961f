/*
 * Carries one event, with its person, date parts, place and media list, and lets it travel between
 * Android components as a Parcel. EventInfo wraps a DataBean together with the success flag,
 * message and error code. DataBean in turn holds one PersonResourceBean and a list of ListBean.
 * Each class writes its fields in writeToParcel and reads them back in its Parcel constructor in
 * the same order, and writing the outer object recurses into the nested ones. A field added to any
 * class must go at the same position in both methods, or every later value is read from the wrong
 * bytes.
 */
package com.sys.memoir.data.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EventInfo implements Parcelable {

    public boolean success;
    public String msg;
    public int errorCode;
    public DataBean data;

    public EventInfo() {
    }

    /**
     * Reads in the exact order writeToParcel writes: the flag byte, then msg, then errorCode, then
     * the nested DataBean; a byte of 0 becomes false and any other value becomes true.
     */
    protected EventInfo(Parcel in) {
        success = in.readByte() != 0;
        msg = in.readString();
        errorCode = in.readInt();
        // The DataBean class loader is passed so the nested object can be rebuilt through its
        // CREATOR; a null written on the other side comes back as null.
        data = in.readParcelable(DataBean.class.getClassLoader());
    }

    /**
     * Parcel rebuilds EventInfo objects through this static field: createFromParcel delegates to
     * the protected constructor, and newArray only allocates an array of the given size.
     */
    public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
        @Override
        public EventInfo createFromParcel(Parcel in) {
            return new EventInfo(in);
        }

        @Override
        public EventInfo[] newArray(int size) {
            return new EventInfo[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A boolean is sent as one byte, 1 for true and 0 for false, which matches the != 0 test
        // on the read side.
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeString(msg);
        dest.writeInt(errorCode);
        dest.writeParcelable(data, flags);
    }

    /**
     * Event payload whose Parcel order is its own and does not follow declaration order; for
     * example, surname and pname are declared third and fourth but are written and read after
     * area.
     */
    public static class DataBean implements Parcelable {
        public String eventId;
        public String personId;
        public String surname;
        public String pname;
        public PersonResourceBean personResource;
        public String eventTitle;
        public String eventContent;
        public String eventTag;
        public int eventDateType;
        public int eventDecade;
        public int eventYear;
        public int eventMonth;
        public String eventDate;
        public String place;
        public String locationId;
        public String eventName;
        public int eventTypeId;
        public String description;
        public String province;
        public String city;
        public String area;
        public String createdTime;

        public List<ListBean> list;

        public DataBean() {
        }

        /**
         * Each read matches the write at the same position in writeToParcel. eventDateType,
         * eventDecade, eventYear, eventMonth and eventTypeId must stay int reads, because reading
         * a string at an int slot shifts every later field.
         */
        protected DataBean(Parcel in) {
            eventId = in.readString();
            personId = in.readString();
            eventTitle = in.readString();
            eventContent = in.readString();
            eventTag = in.readString();
            eventDateType = in.readInt();
            eventDecade = in.readInt();
            eventYear = in.readInt();
            eventMonth = in.readInt();
            eventDate = in.readString();
            place = in.readString();
            locationId = in.readString();
            eventName = in.readString();
            eventTypeId = in.readInt();
            description = in.readString();
            province = in.readString();
            city = in.readString();
            area = in.readString();
            surname = in.readString();
            pname = in.readString();
            // personResource is read with its own class loader so that its CREATOR is found.
            personResource = in.readParcelable(PersonResourceBean.class.getClassLoader());
            createdTime = in.readString();
            // The list is created before readList fills it, so once reading completes, list is a
            // non-null ArrayList and callers can iterate it without a null check.
            list = new ArrayList<>();
            in.readList(list, ListBean.class.getClassLoader());

        }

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
         * Writes fields in the same sequence the Parcel constructor reads them. Strings, ints and
         * the nested resource are interleaved, so inserting a field means editing both methods at
         * the same index.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(eventId);
            dest.writeString(personId);
            dest.writeString(eventTitle);
            dest.writeString(eventContent);
            dest.writeString(eventTag);
            dest.writeInt(eventDateType);
            dest.writeInt(eventDecade);
            dest.writeInt(eventYear);
            dest.writeInt(eventMonth);
            dest.writeString(eventDate);
            dest.writeString(place);
            dest.writeString(locationId);
            dest.writeString(eventName);
            dest.writeInt(eventTypeId);
            dest.writeString(description);
            dest.writeString(province);
            dest.writeString(city);
            dest.writeString(area);
            dest.writeString(surname);
            dest.writeString(pname);
            dest.writeParcelable(personResource, flags);
            dest.writeString(createdTime);
            // Written last, so it must also be read last in the constructor.
            dest.writeList(list);
        }

        /**
         * One media entry of an event, flattened field by field with no nested objects, and
         * rebuilt by readList through this class's CREATOR.
         */
        public static class ListBean implements Parcelable {
            public String id;
            public String suffixType;
            public String url;
            public int fileType;
            public double duration;
            public int width;
            public int height;
            public String urlFrameCapture;
            public int heightFrameCapture;
            public int widthFrameCapture;
            public String urlToken;


            public ListBean() {
            }

            /**
             * Read order is id, url, fileType, suffixType, width, height, duration, urlToken,
             * urlFrameCapture, widthFrameCapture, heightFrameCapture. This differs from
             * declaration order, where suffixType comes second, and it must equal the order in
             * writeToParcel.
             */
            protected ListBean(Parcel in) {
                id = in.readString();
                url = in.readString();
                fileType = in.readInt();
                suffixType = in.readString();
                width = in.readInt();
                height = in.readInt();
                // duration is a double and takes a readDouble; an int read here would misalign
                // everything after it.
                duration = in.readDouble();
                urlToken = in.readString();
                urlFrameCapture = in.readString();
                widthFrameCapture = in.readInt();
                heightFrameCapture = in.readInt();
            }

            public static final Creator<ListBean> CREATOR = new Creator<ListBean>() {
                @Override
                public ListBean createFromParcel(Parcel in) {
                    return new ListBean(in);
                }

                @Override
                public ListBean[] newArray(int size) {
                    return new ListBean[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Writes the same eleven values in the same order the constructor reads them.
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
         * Same fields and Parcel layout as ListBean, but held in personResource as a single object
         * rather than in a list.
         */
        public static class PersonResourceBean implements Parcelable {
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

            public PersonResourceBean() {
            }

            /**
             * Reads in the same order as ListBean, with duration as a double between height and
             * urlToken.
             */
            protected PersonResourceBean(Parcel in) {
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

            public static final Creator<PersonResourceBean> CREATOR = new Creator<PersonResourceBean>() {
                @Override
                public PersonResourceBean createFromParcel(Parcel in) {
                    return new PersonResourceBean(in);
                }

                @Override
                public PersonResourceBean[] newArray(int size) {
                    return new PersonResourceBean[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Mirror of the constructor above; the two must change together.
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
    }
}
