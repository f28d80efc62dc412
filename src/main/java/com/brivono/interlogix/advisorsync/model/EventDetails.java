/*
 * Holds one panel event as plain text fields for display, each with a getter and setter, plus one
 * formatting helper. Every field except deviceName and deviceType starts as an empty string, so a
 * getter returns "" until its setter runs. Those two start null and have only setters. Setters
 * store whatever they are given, null included, so a getter can return null after a null was set.
 * formatSummary is the only method that combines fields: it joins the event group name and the
 * summary into one bracketed label.
 */
package com.brivono.interlogix.advisorsync.model;

/**
 * Class for event details.
 *
 */
public class EventDetails
{
    /**
     * Each of these starts as "" rather than null, so callers can concatenate or compare them
     * before any setter has run. dateText and timeText are plain strings with no parsing or
     * validation here.
     */
    String summary = "", dateText = "", timeText = "", userName = "", userCode = "", sourceName="", sourceId="", zoneNumber = "", zoneName = "";
    /**
     * Number-like values such as eventCode, eventId and partitionNumber are kept as strings, so no
     * numeric parsing or range check happens in this class.
     */
    String partitionNumber = "", partitionName="", eventCode = "", eventType = "", eventId = "", eventGroup = "", eventGroupName = "";
    String subject="", subjectName="", unitNumber = "", unitName = "", accessCode = "", keypad  ="", keypadName="", channel = "";
    String region="", regionName="", status = "", statusText = "", comment="", detail="", note="";
    /**
     * Unlike the fields above, these two start null and are only written through their setters.
     * Nothing in this class reads them.
     */
    String deviceName, deviceType;


    /**
     * Leaves every field at its default. Values arrive only through the setters, which can be
     * called in any order.
     */
    public EventDetails()
    {

    }

    public String getStatus()
    {
        return status;
    }

    public void setRegion(String region)
    {
        this.region = region;
    }

    public String getStatusText()
    {
        return statusText;
    }

    public void setRegionName(String regionName)
    {
        this.regionName = regionName;
    }

    public String getComment()
    {
        return comment;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getDetail()
    {
        return detail;
    }

    public void setStatusText(String statusText)
    {
        this.statusText = statusText;
    }

    public String getNote()
    {
        return note;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    /**
     * Builds the label from getEventGroupName() and the summary field. For example, group name
     * "Alarm" and summary "Front door open" give "[Alarm | Front door open]". With both unset the
     * result is "[ | ]". A null set into either appears as the text "null" through string
     * concatenation.
     */
    public String formatSummary()
    {
        return "[" + getEventGroupName() + " | " + summary + "]";
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    /**
     * Returns the raw summary. formatSummary is the variant that adds the group name and brackets.
     */
    public String getSummary()
    {
        return summary;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public String getDateText()
    {
        return dateText;
    }

    public void setDeviceType(String deviceType)
    {
        this.deviceType = deviceType;
    }

    public String getTimeText()
    {
        return timeText;
    }

    /**
     * Stores the value as given. It is the text formatSummary places after the " | " separator.
     */
    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setDateText(String dateText)
    {
        this.dateText = dateText;
    }

    public String getUserCode()
    {
        return userCode;
    }

    public void setTimeText(String timeText)
    {
        this.timeText = timeText;
    }

    public String getSourceName()
    {
        return sourceName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getSourceId()
    {
        return sourceId;
    }

    public void setUserCode(String userCode)
    {
        this.userCode = userCode;
    }

    public String getZoneNumber()
    {
        return zoneNumber;
    }

    public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }

    public String getZoneName()
    {
        return zoneName;
    }

    public void setSourceId(String sourceId)
    {
        this.sourceId = sourceId;
    }

    public String getPartitionNumber()
    {

        return partitionNumber;
    }

    public void setZoneNumber(String zoneNumber)
    {
        this.zoneNumber = zoneNumber;
    }

    public String getPartitionName()
    {
        return partitionName;
    }

    public void setZoneName(String zoneName)
    {
        this.zoneName = zoneName;
    }

    public String getEventCode()
    {
        return eventCode;
    }

    public void setPartitionNumber(String partitionNumber)
    {
        this.partitionNumber = partitionNumber;
    }

    public String getEventType()
    {
        return eventType;
    }

    public void setPartitionName(String partitionName)
    {
        this.partitionName = partitionName;
    }

    public String getEventId()
    {
        return eventId;
    }

    public void setEventCode(String eventCode)
    {
        this.eventCode = eventCode;
    }

    public String getEventGroup()
    {
        return eventGroup;
    }

    public void setEventType(String eventType)
    {
        this.eventType = eventType;
    }

    public String getEventGroupName()
    {
        return eventGroupName;
    }

    public void setEventId(String eventId)
    {
        this.eventId = eventId;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setEventGroup(String eventGroup)
    {
        this.eventGroup = eventGroup;
    }

    public String getSubjectName()
    {
        return subjectName;
    }

    /**
     * Supplies the left part of formatSummary's label, so changing it changes that label as well.
     */
    public void setEventGroupName(String eventGroupName)
    {
        this.eventGroupName = eventGroupName;
    }

    public String getUnitNumber()
    {
        return unitNumber;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getUnitName()
    {
        return unitName;
    }

    public void setSubjectName(String subjectName)
    {
        this.subjectName = subjectName;
    }

    public String getAccessCode()
    {
        return accessCode;
    }

    public void setUnitNumber(String unitNumber)
    {
        this.unitNumber = unitNumber;
    }

    public String getKeypad()
    {
        return keypad;
    }

    public void setUnitName(String unitName)
    {
        this.unitName = unitName;
    }

    public String getKeypadName()
    {
        return keypadName;
    }

    public void setAccessCode(String accessCode)
    {
        this.accessCode = accessCode;
    }

    public String getChannel()
    {
        return channel;
    }

    public void setKeypad(String keypad)
    {
        this.keypad = keypad;
    }

    public String getRegion()
    {
        return region;
    }

    public void setKeypadName(String keypadName)
    {
        this.keypadName = keypadName;
    }

    public String getRegionName()
    {
        return regionName;
    }

    public void setChannel(String channel)
    {
        this.channel = channel;
    }
}
