/*
 * Holds one campaign as a plain record: an id, three long time values, three optional Operation
 * expressions, a priority and the CampaignView to show.
 */
package com.brabera.campaign.model;

import java.io.Serializable;

public class Campaign implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public long ts;
    public long from;
    public long to;
    public Operation condition;
    public Operation hideOn;
    public Operation deleteOn;
    public int priority;
    public CampaignView view;

    @Override
    public String toString() {
        // Each Operation prints through its own toString, and a null one prints as null.
        return "\nCampaign [id=" + id + ", ts=" + ts + ", from=" + from + ", to="
                + to + ", priority=" + priority + ", view=" + view
                + ",\n condition=" + condition + ",\n hideOn=" + hideOn + ",\n deleteOn="
                + deleteOn + "]";
    }

}
