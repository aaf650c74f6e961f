/*
 * Plain public-field holder for one person entry, with two nested media resources.
 */
package com.sys.memoir.data.bean;

public class MemoirsList {

    public String name;
    public Object gender;
    public String surname;
    public String appellation;
    public Object protrartUrl;
    public Object portraitUrlId;
    public String createUser;
    public String personId;
    public int eventNum;
    public int haveMemoir;
    public FmResourceBean fmResource;
    public ResourceBean resource;



    /**
     * heightFrameCapture and widthFrameCapture are typed Object here, so callers must cast them
     * before using them as numbers.
     */
    public static class FmResourceBean {

        public String id;
        public String suffixType;
        public String url;
        public int fileType;
        public double duration;
        public int width;
        public int height;
        public String urlToken;
        public String urlFrameCapture;
        public Object heightFrameCapture;
        public Object widthFrameCapture;
    }
    public static class ResourceBean {
        public String id;
        public String suffixType;
        public String url;
        /**
         * Unlike FmResourceBean, fileType here is a String, so comparisons against it must use
         * text rather than an int.
         */
        public String fileType;
        public double duration;
        public int width;
        public int height;
        public String urlToken;
        public String urlFrameCapture;
        public Object heightFrameCapture;
        public Object widthFrameCapture;
    }


}
