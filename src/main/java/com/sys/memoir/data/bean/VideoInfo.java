package com.sys.memoir.data.bean;

/**
 * Describes a video by its duration, path, size and title, all kept as strings.
 */
public class VideoInfo {
    public String videoDuration;
    public String videoPath;
    public String videoSize;
    public String videoTitle;
}
