/*
 * Holds a success flag, a message and a person record in data, with birth details given both as
 * separate ints and as a nested BirthDateBean of strings.
 */
package com.sys.memoir.data.bean;

public class DeleteMemoir {

    public boolean success;
    public DataBean data;
    public String msg;

    public static class DataBean {

        public int isMemory;
        public int eventAmount;
        public int photoAmount;
        public String nickname;
        public String name;
        public String birthPlace;
        public int birthYear;
        public int birthMonth;
        public String avatarThumbnail;
        public String userId;
        public BirthDateBean birthDate;
        public int birthDay;
        public String coverUrl;
        public String surname;
        public BirthLocationBean birthLocation;
        public String avatarUrl;
        public String createdAt;
        public String updatedAt;
        public String id;
        public String sex;
        public String relation;

        /**
         * Date parts here are strings, while birthYear, birthMonth and birthDay above are ints, so
         * comparing the two forms needs a conversion.
         */
        public static class BirthDateBean {

            public String month;
            public String year;
            public String type;
            public String day;
        }

        /**
         * Birth place as its own record, with an id, name, typecode, location and district.
         */
        public static class BirthLocationBean {

            public String id;
            public String name;
            public String typecode;
            public String location;
            public String district;
        }
    }
}
