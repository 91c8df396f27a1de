// Stand-in for the xyzlf share library (com.xyzlf.share.library), not served by any registry; own code written from the app's callers.
package com.xyzlf.share.library.bean;

/** What one share carries: title, text, link and image (a local file path or a URL). */
public class ShareEntity {
    private final String title, content;
    private String url, imgUrl;
    private boolean shareBigImg;

    public ShareEntity(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public void setUrl(String url) { this.url = url; }
    public void setImgUrl(String imgUrl) { this.imgUrl = imgUrl; }
    public void setShareBigImg(boolean shareBigImg) { this.shareBigImg = shareBigImg; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public String getUrl() { return url; }
    public String getImgUrl() { return imgUrl; }
    public boolean isShareBigImg() { return shareBigImg; }
}
