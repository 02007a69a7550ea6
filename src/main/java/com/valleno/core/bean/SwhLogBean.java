/*
 * Holds the saveSWHLog reply and its nested log. Every string getter returns "" for null, so
 * fields absent from the reply read as empty text. getSwhLog, unlike them, returns the nested
 * object as it is, which is null when the reply has none.
 */
package com.valleno.core.bean;

/**
 * Reply of the saveSWHLog proxy call: the saved meeting log.
 */
public class SwhLogBean {
    private String result;
    /**
     * Returned unguarded by getSwhLog, unlike the string fields around it.
     */
    private SwhLog swhLog;

    public String getResult() {
        return result == null ? "" : result;
    }

    public SwhLog getSwhLog() {
        return swhLog;
    }

    /**
     * A review-meeting log: when and where, who held, attended and reported, the issue, the
     * members and the written record and opinions.
     */
    public static class SwhLog {
        /**
         * The log's id is kept as a string, not a number.
         */
        private String id;
        /**
         * Both times are kept as the text the reply gives; nothing here parses them or checks
         * their order.
         */
        private String startTime;
        private String endTime;
        private String location;
        private String hostName;
        private String attendName;
        private String reportName;
        private String issue;
        private String roomMember;
        private String record;
        private String swhYj;
        private String swhYzyj;

        public String getId() {
            return id == null ? "" : id;
        }

        public String getStartTime() {
            return startTime == null ? "" : startTime;
        }

        public String getEndTime() {
            return endTime == null ? "" : endTime;
        }

        public String getLocation() {
            return location == null ? "" : location;
        }

        public String getHostName() {
            return hostName == null ? "" : hostName;
        }

        public String getAttendName() {
            return attendName == null ? "" : attendName;
        }

        public String getReportName() {
            return reportName == null ? "" : reportName;
        }

        public String getIssue() {
            return issue == null ? "" : issue;
        }

        public String getRoomMember() {
            return roomMember == null ? "" : roomMember;
        }

        public String getRecord() {
            return record == null ? "" : record;
        }

        public String getSwhYj() {
            return swhYj == null ? "" : swhYj;
        }

        public String getSwhYzyj() {
            return swhYzyj == null ? "" : swhYzyj;
        }
    }
}
