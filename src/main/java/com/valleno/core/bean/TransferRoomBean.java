/*
 * TransferRoomActivity reads the roomList reply into this bean with Gson; getRoomList may return
 * null when the reply has no list, while result falls back to "".
 */
package com.valleno.core.bean;

import java.util.List;

/**
 * Reply of the room list proxy call: the rooms a user may be moved to.
 */
public class TransferRoomBean {
    private String result;
    private List<RoomListBean> roomList;

    public String getResult() {
        return result == null ? "" : result;
    }

    public List<RoomListBean> getRoomList() {
        return roomList;
    }

    public static class RoomListBean {
        private int id;
        private String name;
        /**
         * transient keeps Gson from reading or writing select, so it starts false on every parsed
         * room and changes only through setSelect.
         */
        private transient boolean select;

        public int getId() {
            return id;
        }

        public String getName() {
            return name == null ? "" : name;
        }

        public boolean isSelect() {
            return select;
        }

        public void setSelect(boolean select) {
            this.select = select;
        }
    }
}
