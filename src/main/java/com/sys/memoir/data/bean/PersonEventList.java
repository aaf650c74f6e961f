/*
 * Plain field holder for one event of a person, with date parts as ints, a nested ResourceBean and
 * a separate resourceUrl string.
 */
package com.sys.memoir.data.bean;

public class PersonEventList {

    public String personId;
    public String createUser;
    public Object updateUser;
    public Object eventModelId;
    public String resourceId;
    public String eventTitle;
    public int eventDateType;
    public int eventDecade;
    public int eventYear;
    public int eventMonth;
    public String eventDate;
    /**
     * place, locationId, province, city, area and location are typed Object, so reading them as
     * text needs a cast or toString.
     */
    public Object place;
    public Object locationId;
    public int eventType;
    public String eventContent;
    public Object eventTag;
    public String eventId;
    public ResourceBean resource;
    public String resourceUrl;
    public Object province;
    public Object city;
    public Object area;
    public Object location;


    public static class ResourceBean {

        public String id;
        public String suffixType;
        public String url;
        public int fileType;
        public double duration;
        public int width;
        public int height;
        public String urlToken;
        public String urlFrameCapture;
        /**
         * The frame-capture sizes are Object here, not int.
         */
        public Object heightFrameCapture;
        public Object widthFrameCapture;
    }
}
