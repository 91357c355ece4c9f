package com.velveza.aisecure.event;

/**
 * One row of an event list: an event read from eventlist.cgi, or a header row (type HEADER).
 */
public class EventItem {

    public enum EventType {
        MOTION, ALARM, DISCONNECT, RECORDINGFAIL, HEADER
    }

    private String time;
    private String cameraName;
    private EventType type;
    /**
     * The event's clip for PbMkvStream.cgi; "" means the event has no clip.
     */
    private String PBLink = "";
    private int ID;
    private String headerTitle;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public String getPBLink() {
        return PBLink;
    }

    public void setPBLink(String PBLink) {
        this.PBLink = PBLink;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }
}
