/*
 * Holds one scanned page's record as public fields and is Serializable. ScandockPublic reads
 * contentCreateDate as yyyyMMdd text to file the page's group by day.
 */
package com.braletra.scandock.data;

import java.io.Serializable;

public class Content implements Serializable{

    public int contentId;
    public String contentName;
    public String contentImageName;
    public String contentPath;
    public String contentViewPath;
    public String contentProcessPath;
    public String contentCropPosition;
    public int contentEnhancement;
    public String contentThumbnailPath;
    public int contentGroupId;
    public String contentGroupName;
    public int contentType;
    public String contentCreateDate;

    public Boolean contentHasImageIq;
    public IQData contentIqData;
}
