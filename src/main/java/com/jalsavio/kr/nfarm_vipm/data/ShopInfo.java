/*
 * Holds one stored push with the values given to its constructor.
 */
package com.jalsavio.kr.nfarm_vipm.data;

/**
 * One stored push as MainActivity reads it: its row id, title, text, key and link.
 */
public class ShopInfo {
    public int messageId;
    public String body;
    public String title;
    public String pushId;
    public String linkUrl;

    /**
     * imageUrl, regDate and checkYn are accepted but not stored, so this object does not keep
     * them.
     */
    public ShopInfo(int messageId, String body, String title, String imageUrl, String regDate, String pushId,
            String linkUrl, String checkYn) {
        this.messageId = messageId;
        this.body = body;
        this.title = title;
        this.pushId = pushId;
        this.linkUrl = linkUrl;
    }
}
