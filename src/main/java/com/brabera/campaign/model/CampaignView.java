/*
 * Describes how a campaign is presented: a layout type, an action with an optional url, colours,
 * an alpha percentage and HTML content.
 */
package com.brabera.campaign.model;

import java.io.Serializable;

public class CampaignView implements Serializable {

    private static final long serialVersionUID = 1L;

    public Type type;

    public enum Type {FULL_SCREEN, PARTIAL_SCREEN, NOTIFICATION}

    public Action action;

    public enum Action {REGISTER, SHARE, ADD_CARD, CREATE_PIN, RATE_APP, URL}

    public String url;
    public String bgColor;
    public String topBorderColor;
    public int bgAlphaPct;
    public String textColor;
    public String html;
    
    public String detailHtml;
    public String detailUrlText;
    @Override
    public String toString() {
        // detailHtml and detailUrlText are left out of this text, so two views that differ only in
        // those fields print the same.
        return "CampaignView [type=" + type + ", action="
                + action + ", url=" + url + ", bgColor=" + bgColor
                + ", topBorderColor=" + topBorderColor + ", bgAlphaPct=" + bgAlphaPct
                + ", textColor=" + textColor + ", html=" + html + "]";
    }

}
